/*
 * Shows every row of the codes provider in a ListView and resolves a tapped row through
 * ProgressFragment, which reports back through OnResolverListener. With FLAG_AUTO_REQUERY the
 * adapter re-queries when the provider notifies a change, so new codes and updated titles appear
 * without reloading. On success the resolved page opens in a viewer activity; otherwise an error
 * dialog tells whether the resolve failed outright or found no service.
 */
package ch.norvavik.codeonline.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.norvavik.codeonline.activities.elements.HistoryCursorAdapter;
import ch.norvavik.codeonline.activities.elements.OnResolverListener;
import ch.norvavik.codeonline.activities.elements.ProgressFragment;
import ch.norvavik.codeonline.entities.DbObjectsDefinition.Codes;
import ch.norvavik.codeonline.R;
import ch.norvavik.codeonline.utils.Utils;

/**
 * Lists the stored codes, newest first, and follows changes to them. A tap resolves the code again
 * and opens its page.
 */
public class HistoryActivity extends ActionBarActivity implements OnResolverListener {

    private static final String F_PROGRESS = "fragment_progress";

    private HistoryCursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Cursor cursor = getContentResolver().query(Codes.CONTENT_URI, null, null, null, Codes.DEFAULT_SORT_ORDER);
        mAdapter = new HistoryCursorAdapter(this, cursor, CursorAdapter.FLAG_AUTO_REQUERY);
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its Cursor, already moved to the tapped position.
                Cursor c = (Cursor) mAdapter.getItem(position);
                // The stored code and type are resolved again, marked as HISTORY input, under the
                // F_PROGRESS tag so onResolveSuccess can dismiss the fragment.
                ProgressFragment.newInstance(c.getString(c.getColumnIndex(Codes.COL_CODE)),
                        c.getInt(c.getColumnIndex(Codes.COL_TYPE)), Utils.InputType.HISTORY)
                        .show(getSupportFragmentManager(), F_PROGRESS);
            }
        });
        setContentView(list);
    }

    @Override
    public void onDestroy() {
        // Swapping in null closes the list's cursor and ends its change observation when the
        // screen goes away.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Cancelling leaves the list as it was.
     */
    @Override
    public void onResolveCanceled() {
    }

    @Override
    public void onResolveSuccess(Pair<String, Exception> output, long id) {
        Utils.dismissFragment(this, F_PROGRESS);
        // A null output means the resolve failed and gives the general message; an output with no
        // or empty page means no service answered.
        if (output != null && output.first != null && !output.first.equals("")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(output.first)));
        } else {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title)
                    .setMessage(getString(output == null ? R.string.error_rs_generalmessage : R.string.error_rs_noservice))
                    .create().show();
        }
    }
}
