/*
 * Table name, column names, MIME types and content URIs for the history table, shared by a content
 * provider and its clients. The cursor adapter reads columns by these COL_ names, so renaming one
 * here changes the keys it looks up.
 */
package ch.norvavik.codeonline.entities;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Database contracts for the application
 */
public final class DbObjectsDefinition {
    public static final String AUTHORITY = "ch.norvavik.codeonline.provider";

/**
 * The private constructor keeps this constants holder from being instantiated.
 */
@SuppressWarnings("unused")
private DbObjectsDefinition() {}

/**
 * Definition of the Codes table and its Uri
 */
public static final class Codes implements BaseColumns {
    /**
     * DEFAULT_SORT_ORDER qualifies _id with this table name and sorts newest id first.
     */
    public static final String TABLE = "history";

    public static final String COL_TYPE = "code_type";
    public static final String COL_CODE = "code";
    public static final String COL_PAGE = "page";
    public static final String COL_CREATEDAT = "created_at";
    public static final String COL_TITLE = "title";

    /** Sort order
     * {@code history._id DESC}
     */
    public static final String DEFAULT_SORT_ORDER = "history._id DESC";

    /**
     * The dir type describes a whole set of codes; the item type describes a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.norvavik.codeicare.codes";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.norvavik.codeicare.codes";

    private static final String SCHEME = "content://";
    private static final String PATH_CODES = "/codes";
    /**
     * The trailing slash lets a row id be appended directly to CONTENT_ID_URI_BASE.
     */
    private static final String PATH_CODE_ID = "/codes/";
    public static final int CODE_ID_PATH_POSITION = 1;

    /**
     * {@code
     * content://ch.norvavik.codeonline.provider/codes
     * }
     */
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_CODES);

    /**
     * {@code
     * content://ch.norvavik.codeonline.provider/codes/
     * }
     */
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_CODE_ID);

    /**
     * {@code
     * content://ch.norvavik.codeonline.provider/codes//#
     * }
     */
    public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_CODE_ID + "/#");
}

}
