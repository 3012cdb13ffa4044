/*
 * Manual entry screen: the user types a code, sees a checkmark while the check-digit calculation
 * passes, and submits with the search action or Enter. Submission stores the code as a new row and
 * shows a ProgressFragment for it. Results come back through onResolveSuccess, which mirrors
 * HomeActivity's handling but has no scanner to restart. The Up button returns to HomeActivity.
 */
package ch.norvavik.codeonline.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ch.icare.icaredecoders.IcareDecoders;
import ch.norvavik.codeonline.R;
import ch.norvavik.codeonline.activities.elements.OnResolverListener;
import ch.norvavik.codeonline.activities.elements.ProgressFragment;
import ch.norvavik.codeonline.entities.DbObjectsDefinition;
import ch.norvavik.codeonline.utils.Utils;

/**
 * Lets the user type a code and resolve it the way a scan is resolved. The code is recorded with
 * code type CODE_NOTHING and input type MANUAL.
 */
public class ManualInputActivity extends ActionBarActivity implements
		OnResolverListener {

    /**
     * Same tag value that HomeActivity uses, under which the progress fragment is shown and
     * dismissed.
     */
    private static final String F_PROGRESS = "fragment_progress";
	

	/**
	 * Last submitted code, set when the editor action fires.
	 */
	private String mCode;
    private EditText codeEditText;
	private ProgressFragment mProgressFragment;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manualinput_activity);
        setTitle(R.string.manualinput_title);
        // Shows the Up arrow, handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.codeEditText = (EditText) findViewById(R.id.manualinput_edittext_code);
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checked on every edit: a passing check-digit calculation puts the checkmark
                // at the right end of the field, and a failing one clears all compound drawables.
                if (Utils.checkDigitCalculation(editable.toString())) {
                    codeEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.checkmark), null);
                } else {
                    codeEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });
		this.codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// event is null when the call comes from an IME action, hence the null check
				// before reading its key code; matching only ACTION_DOWN submits once per Enter
				// press, not again on key up.
				boolean ret = false;
				// search action or enter key pressed
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					mCode = codeEditText.getText().toString();
                    // An empty field stores nothing and shakes the field instead.
                    if (mCode.length() > 0) {
						ContentValues values = new ContentValues();
                        values.put("code", mCode);
                        // Manual codes are always saved with type CODE_NOTHING, the same value
                        // passed to ProgressFragment below.
                        values.put("code_type", IcareDecoders.CODE_NOTHING);
                        // The row is inserted before resolution so it exists for the page and
                        // title updates; its id is the second path segment of the returned URI.
                        Uri uri = getContentResolver().insert(DbObjectsDefinition.Codes.CONTENT_URI, values);
						final long id = Long.parseLong(uri.getPathSegments().get(1));
                        mProgressFragment = ProgressFragment.newInstance(mCode, IcareDecoders.CODE_NOTHING, Utils.InputType.MANUAL, id);
                        // Shown under F_PROGRESS so that onResolveSuccess can dismiss it by that
                        // tag.
                        mProgressFragment.show(getSupportFragmentManager(), F_PROGRESS);
					} else {
						Animation shake = AnimationUtils.loadAnimation(ManualInputActivity.this, R.anim.shake);
                        codeEditText.startAnimation(shake);
					}
					// true is returned for every matched action, empty or not, so the key or
					// action is consumed; other actions return false and keep default handling.
					ret = true;
				}
				return ret;
			}
		});
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigates to HomeActivity rather than relying on the back stack.
			NavUtils.navigateUpTo(this, new Intent(this, HomeActivity.class));
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /* (non-Javadoc)
     * @see ch.norvavik.codeonline.activities.elements.OnResolverListener#onResolveCanceled()
     */
	@Override
	public void onResolveCanceled() {
        // not used
    }

	/* (non-Javadoc)
     * @see ch.norvavik.codeonline.activities.elements.OnResolverListener#onResolveSuccess(android.support.v4.util.Pair, long)
     */
	@Override
	public void onResolveSuccess(Pair<String, Exception> output, long id) {
		// dismiss fragment progress
		Utils.dismissFragment(this, F_PROGRESS);
		// Same row URI derivation as in HomeActivity: CONTENT_URI with the id appended.
		Uri addedCodeUri = Uri.withAppendedPath(
				DbObjectsDefinition.Codes.CONTENT_URI, "" + id);
		if (output == null) {
            // Error dialogs here have no buttons and are closed by cancelling them; with no
            // scanner there is nothing to restart.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title)
                    .setMessage(getString(R.string.error_rs_generalmessage)).create().show();
        } else {
            if (output.first != null && !output.first.equals("")) {
                String url = output.first;
                // Reuses HomeActivity's title task, which holds this activity only weakly; the
                // page column is written at once, and the title when the fetch finishes.
                HomeActivity.TitleAsyncTask titleAsyncTask = new HomeActivity.TitleAsyncTask(this, addedCodeUri);
                titleAsyncTask.execute(url);

                ContentValues values = new ContentValues();
                values.put("page", url);
                this.getContentResolver().update(addedCodeUri, values, null, null);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                errorDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error_title)
                        .setMessage(getString(R.string.error_rs_noservice)).create().show();
            }
        }
	}

}
