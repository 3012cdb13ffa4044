/*
 * Serves the codes table through two URI shapes, the whole table and codes/<id>, with where and
 * whereArgs turning the id form into an extra condition so query and update share one path. Each
 * write notifies the content resolver so observing cursors re-query, and each query cursor watches
 * the URI it was read from. Rows are only inserted and updated; delete always throws.
 */
package ch.norvavik.codeonline.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import ch.norvavik.codeonline.entities.DbObjectsDefinition;
import ch.norvavik.codeonline.entities.DbObjectsDefinition.Codes;

/**
 * The history of codes, stored in SQLite. Insert sets created_at (epoch milliseconds) and returns
 * CONTENT_ID_URI_BASE with the new id; lists come newest first.
 */
public class HistoryProvider extends ContentProvider {

    /**
     * Match codes for the two URI shapes; any other URI ends in IllegalArgumentException.
     */
    private static final int CODES = 1;
    private static final int CODE_ID = 2;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(DbObjectsDefinition.AUTHORITY, "codes", CODES);
        sUriMatcher.addURI(DbObjectsDefinition.AUTHORITY, "codes/#", CODE_ID);
    }

    private SQLiteOpenHelper mHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Raising the version would call the empty onUpgrade, which leaves the table
            // unchanged.
            super(context, "codeonline.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids rising and never reuses them, so the id in a codes/<id> URI
            // always names the same row.
            db.execSQL("CREATE TABLE " + Codes.TABLE + " (" + Codes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Codes.COL_CODE + " TEXT, " + Codes.COL_TYPE + " INTEGER, " + Codes.COL_PAGE + " TEXT, "
                    + Codes.COL_TITLE + " TEXT, " + Codes.COL_CREATEDAT + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CODES:
                return Codes.CONTENT_TYPE;
            case CODE_ID:
                return Codes.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * For codes/<id>, narrows the selection to that row.
     */
    private static String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case CODES:
                return selection;
            case CODE_ID:
                // concatenateWhere wraps both parts in parentheses and joins them with AND, or
                // returns only the id clause when the selection is empty. Example: codes/7 with
                // selection "code = ?" becomes "(code = ?) AND (_id = ?)".
                return DatabaseUtils.concatenateWhere(selection, Codes._ID + " = ?");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == CODE_ID) {
            // The id is appended last so it binds to the id clause added at the end; args ["X"] on
            // codes/7 become ["X", "7"].
            return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(Codes.TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder == null ? Codes.DEFAULT_SORT_ORDER : sortOrder);
        // Lets the cursor observe the URI it came from; the observer also hears changes to paths
        // under it, so a list of all codes sees an update sent to codes/<id>.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != CODES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A copy is filled, so the caller's ContentValues are left untouched and any created_at
        // they carry is overwritten.
        ContentValues values = new ContentValues(initialValues);
        values.put(Codes.COL_CREATEDAT, System.currentTimeMillis());
        // insertOrThrow raises SQLException on failure instead of returning -1.
        long id = mHelper.getWritableDatabase().insertOrThrow(Codes.TABLE, null, values);
        Uri codeUri = ContentUris.withAppendedId(Codes.CONTENT_ID_URI_BASE, id);
        // Only the new row's URI is notified.
        getContext().getContentResolver().notifyChange(codeUri, null);
        return codeUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(Codes.TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // The requested URI is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("History rows are not deleted");
    }
}
