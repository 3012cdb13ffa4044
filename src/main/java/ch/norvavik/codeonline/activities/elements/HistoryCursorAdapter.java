/*
 * Shows saved codes in a list, reading its rows from a cursor over the Codes columns. newView
 * inflates a row once and caches its four child views in a ViewHolder set as the row's tag.
 * bindView then reuses that holder to show the code type icon, the creation time, the code text,
 * and the title or else the page. CursorAdapter calls newView only when it has no row to recycle,
 * so bindView depends on the tag set there.
 */
package ch.norvavik.codeonline.activities.elements;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.norvavik.codeonline.R;
import ch.norvavik.codeonline.entities.DbObjectsDefinition.Codes;
import ch.norvavik.codeonline.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

public class HistoryCursorAdapter extends CursorAdapter {
    private final DateFormat mDf;

    public HistoryCursorAdapter(Context ctx, Cursor c, int flags) {
        super(ctx, c, flags);
        // Built once per adapter and reused for every row: short date style, medium time style, in
        // the default locale.
        mDf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    }

    @Override
    public View newView(Context ctx, Cursor c, ViewGroup vg) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.history_listitem, null);

        ViewHolder h = new ViewHolder();
        h.typeView = (ImageView) row.findViewById(R.id.history_imageview_codetype);
        h.codeView = (TextView) row.findViewById(R.id.history_textview_code);
        h.pageView = (TextView) row.findViewById(R.id.history_textview_page);
        h.dateView = (TextView) row.findViewById(R.id.history_textview_date);
        row.setTag(h);
        return row;
    }

    @Override
    public void bindView(View view, Context ctx, Cursor c) {
        // A row never passes through newView again once it is reused, so the holder tag is the
        // only link to its child views.
        ViewHolder h = (ViewHolder) view.getTag();

        int codeType = c.getInt(c.getColumnIndex(Codes.COL_TYPE));
        h.typeView.setImageResource(Utils.getImageResource(codeType));

        // Read as milliseconds since the epoch, since that is what the Date(long) constructor
        // takes.
        long date = c.getLong(c.getColumnIndex(Codes.COL_CREATEDAT));
        h.dateView.setText(mDf.format(new Date(date)));

        h.codeView.setText(c.getString(c.getColumnIndex(Codes.COL_CODE)));

        String title = c.getString(c.getColumnIndex(Codes.COL_TITLE));

        // A null or empty title falls back to the page column, so the second line of a row is
        // never left blank when a page is stored.
        if (title == null || title.equals("")) {
            h.pageView.setText(c.getString(c.getColumnIndex(Codes.COL_PAGE)));
        }
        else {
            h.pageView.setText(title);
        }
    }

    static class ViewHolder {
        ImageView typeView;
        TextView codeView;
        TextView dateView;
        TextView pageView;
    }
}
