/*
 * Builds the about screen in code, with a single centred TextView holding the app name and a
 * version line below it, and shows the up arrow in the action bar.
 */
package ch.norvavik.codeonline.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.TextView;

import ch.norvavik.codeonline.R;
import ch.norvavik.codeonline.utils.Utils;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, Utils.getAppVersion(this)));
        setContentView(text);
    }
}
