/*
 * Scanner home screen: onCreate configures a SmartScanner, onResume starts it once camera
 * permission is held, and onPause releases it. A decoded code goes to onResultFound, which stores
 * it as a row and asks the user whether to resolve it. Confirming shows a ProgressFragment, and
 * the outcome arrives in onResolveSuccess or onResolveCanceled. A resolved URL is saved to the row
 * and opened in a browser, and TitleAsyncTask fetches its page title and saves it to the same row.
 * The error dialogs and the declined scan dialog call restartDecoding so scanning continues.
 */
package ch.norvavik.codeonline.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import ch.icare.smartscan.DecodedResult;
import ch.icare.smartscan.OnDecoderLoadedListener;
import ch.icare.smartscan.OnDecoderResultFoundListener;
import ch.icare.smartscan.SmartScanner;
import ch.norvavik.codeonline.R;
import ch.norvavik.codeonline.activities.elements.OnResolverListener;
import ch.norvavik.codeonline.activities.elements.ProgressFragment;
import ch.norvavik.codeonline.entities.DbObjectsDefinition;
import ch.norvavik.codeonline.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;

/**
 * @see OnDecoderResultFoundListener is used to process the end of decoding period
 * @see OnDecoderLoadedListener is used to react when decoder resources are loaded correctly
 *
 */
public class HomeActivity extends ActionBarActivity implements
        OnDecoderResultFoundListener,
        OnDecoderLoadedListener,
        OnResolverListener {
	
	private static final String TAG = "HomeActivity";
	/**
	 * Tag under which the progress fragment is shown and later found again to dismiss it.
	 */
	private static final String F_PROGRESS = "fragment_progress";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int PERM_CAM = 1;

	private SharedPreferences mPreferences;
	/**
	 * False until onDecoderLoaded reads it from the scanner; it controls whether the flash menu
	 * item is visible.
	 */
	private boolean mIsFlashAvailable;
    /**
     * Static, so it outlives the activity instance; onCreate sets it off with the flash light.
     */
    private static boolean sIsFlashEnabled;
    /**
     * Set once init has run; onPause checks it so release is not called on a scanner that was
     * never initialised, e.g. while the permission request is still pending.
     */
    private boolean mIsSmartscanInit = false;
	/**
	 * Code string and type of the last decoded result, kept in fields so the scan dialog's OK
	 * listener can pass them to the progress fragment.
	 */
	private String mCode;
    private int mCodeType;
	private ProgressFragment mProgressFragment;
	private SmartScanner mSmartScanner;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mSmartScanner = new SmartScanner(this);

        Log.i("SmartScanner", SmartScanner.getVersion());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int totalWidth = dm.widthPixels;
        int totalHeight = dm.heightPixels;
        // max area = 640x640
        int width = Math.min(640, (int)(totalWidth * 0.6));
        int height = width;

        // The region is a centred square: e.g. on a 1080x1920 screen, 60% of 1080 is 648, capped
        // to 640, giving left 220, right 860, top 640, bottom 1280.
        int left = (totalWidth - width) / 2;
        int right = left + width;
        int top = (totalHeight - height) / 2;
        int bottom = top + height;

        // set screen orientation
        mSmartScanner.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // set top bar off
        mSmartScanner.setFullscreen();
        // set screen always on
        mSmartScanner.setScreenOn();
        // play beep when code is found
        mSmartScanner.setBeepOn(R.raw.beep);
        // vibrate when code is found
        mSmartScanner.setVibrateOn(true);
        // disable flash light
        sIsFlashEnabled = false;
        // Keeps the scanner's flash in step with sIsFlashEnabled, which the menu toggle flips and
        // pushes again.
        mSmartScanner.setFlashEnabled(sIsFlashEnabled);
        // set the code types to decode
        mSmartScanner.setDecodingType(716800);
        // Passes the centred square computed above as the scanner's region of interest.
        mSmartScanner.setRegionOfInterest(new Rect(left, top, right, bottom));
        // set warning strings to be used in case of camera warnings
        mSmartScanner.setCameraBugResources(R.string.app_name, R.string.camera_bug);

        // set a new content view when decoder view is shown
        mSmartScanner.setContentView(R.layout.scanner_activity);
        // set surface view id used for decoder view
        mSmartScanner.setSurfaceView(R.id.surfaceview);
        // set the canvas drawer
        mSmartScanner.setCanvasDrawer(R.id.canvasdrawer_view);

        // Tapping the logo opens a URL string resource in a browser; the view also fades in from
        // transparent to opaque over 1500 ms.
        ImageView icareImg = (ImageView) findViewById(R.id.powered_by_icare);
        // add click listener to open the scanner library's site
        icareImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_icare))));
            }
        });

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1500);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        icareImg.startAnimation(fadeIn);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
        // Scanner setup runs either here or in onRequestPermissionsResult. The two paths repeat
        // the same init and must stay in step.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult with request code PERM_CAM; until
            // then the scanner stays uninitialised.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERM_CAM);
        } else {
            // The views set in onCreate stay: setting the layout again would drop the logo's
            // click listener and fade-in.
            mSmartScanner.init();
            mIsSmartscanInit = true;
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
        if (mIsSmartscanInit) {
            mSmartScanner.release();
        }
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
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		// The flash item is hidden until onDecoderLoaded sets mIsFlashAvailable and invalidates
		// the menu, which rebuilds it through this method.
		menu.findItem(R.id.item_light).setVisible(mIsFlashAvailable);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the items handled here; unknown items fall through to the superclass
		// result.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.item_history:
			startActivity(new Intent(this, HistoryActivity.class));
			break;
		case R.id.item_manual:
			startActivity(new Intent(this, ManualInputActivity.class));
			break;
		case R.id.item_contact:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.item_light:
			// Flips the static flag and pushes the new value to the scanner, so the flag and the
			// flash stay in step.
			sIsFlashEnabled = !sIsFlashEnabled;
			mSmartScanner.setFlashEnabled(sIsFlashEnabled);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the camera request code is handled; other codes are ignored.
        switch (requestCode) {
            case PERM_CAM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same init as in onResume, with the same flag, so that onPause releases it.
                    mSmartScanner.init();
                    mIsSmartscanInit = true;
                } else {
                    // Without camera permission the user is sent to manual entry and this activity
                    // finishes, so no scanner screen remains behind.
                    startActivity(new Intent(this, ManualInputActivity.class));
                    finish();
                }
            }
        }
    }

	/* (non-Javadoc)
	 * @see ch.icare.smartscan.OnDecoderResultFoundListener#onResultFound(ch.icare.smartscan.DecodedResult)
	 */
	@Override
	public void onResultFound(DecodedResult r) {
		this.mCode = r.getResultString();
        this.mCodeType = r.getCodeType();

		// The row is stored right away, before the user decides, so the scan is recorded even if
		// resolution is declined.
		ContentValues values = new ContentValues();
		values.put("code", mCode);
        values.put("code_type", mCodeType);
		Uri uri = getContentResolver().insert(
				DbObjectsDefinition.Codes.CONTENT_URI, values);
		// The row id is read from the second path segment of the inserted row's URI, e.g. segments
		// [table, 42] give 42; it is passed to the progress fragment along with the code.
		final long id = Long.parseLong(uri.getPathSegments().get(1));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getString(R.string.scan_dialog_connection, mCode))
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming shows a progress fragment for this code, type and row
                                // id under F_PROGRESS, the tag that onResolveSuccess uses to
                                // dismiss it.
                                mProgressFragment = ProgressFragment.newInstance(mCode, mCodeType, Utils.InputType.CAMERA, id);
                                mProgressFragment.show(getSupportFragmentManager(), F_PROGRESS);
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Declining resumes scanning; the cancel listener below does the
                                // same when the dialog is cancelled, e.g. with the back key.
                                mSmartScanner.restartDecoding();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mSmartScanner.restartDecoding();
                    }
                })
                .create();
        dialog.show();
	}

	/* (non-Javadoc)
     * @see ch.norvavik.codeonline.activities.elements.OnResolverListener#onResolveCanceled()
     */
	@Override
	public void onResolveCanceled() {
        // A cancelled resolution goes back to scanning.
        mSmartScanner.restartDecoding();
	}

	/* (non-Javadoc)
     * @see ch.norvavik.codeonline.activities.elements.OnResolverListener#onResolveSuccess(android.support.v4.util.Pair, long)
     */
	@Override
	public void onResolveSuccess(Pair<String, Exception> output, long id) {
		// dismiss fragment progress
		Utils.dismissFragment(this, F_PROGRESS);
		// Rebuilds the row's URI from the id, e.g. id 42 gives CONTENT_URI with 42 appended as a
		// path segment.
		Uri addedCodeUri = Uri.withAppendedPath(
				DbObjectsDefinition.Codes.CONTENT_URI, "" + id);
		// Null output shows the general error, and its OK button restarts scanning.
		if (output == null) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error_title)
                    .setMessage(getString(R.string.error_rs_generalmessage))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mSmartScanner.restartDecoding();
                                }
                            }).create();
            dialog.show();
		} else {
			// A non-null, non-empty first element is taken as the page URL; an empty or null one
			// shows the no-service error instead.
			if (output.first != null && !output.first.equals("")) {
				String url = output.first;
                // The title fetch starts first and runs in the background; its result reaches the
                // row later through onPostExecute, while the page column is written here right
                // away.
                TitleAsyncTask titleAsyncTask = new TitleAsyncTask(this, addedCodeUri);
                titleAsyncTask.execute(url);

				ContentValues values = new ContentValues();
				values.put("page", url);
				getContentResolver().update(addedCodeUri, values, null, null);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.error_title)
                        .setMessage(getString(R.string.error_rs_noservice))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mSmartScanner.restartDecoding();
                                    }
                                }).create();
                dialog.show();
			}
		}
	}

    /**
     * @see OnDecoderLoadedListener
     */
    @Override
    public void onDecoderLoaded() {
        // Runs once the decoder's resources are loaded; flash availability is read here and the
        // menu is rebuilt so the light item appears or stays hidden.
        mIsFlashAvailable = mSmartScanner.isFlashAvailable();
        supportInvalidateOptionsMenu();
    }

    /**
     * Fetches a page's HTML title with Jsoup and writes it to the title column of a given row. It
     * is static and holds the context only through a WeakReference, so a running fetch does not
     * keep an activity alive; ManualInputActivity uses it too.
     */
    public static class TitleAsyncTask extends AsyncTask<String, Integer, String> {

        WeakReference<Context> contextRef;
        Uri mUri;

        public TitleAsyncTask(Context ctx, Uri uri) {
            contextRef = new WeakReference<Context>(ctx);
            mUri = uri;
        }

        @Override
        protected String doInBackground(String... params) {
            String title = null;
            String url = params[0];
            // A blank URL skips the request; that case and any IOException leave the title null,
            // and null is still written in onPostExecute.
            if (!StringUtil.isBlank(url)) {
                try {
                    // get page
                    Document doc = Jsoup.connect(url).get();
                    title = doc.title();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return title;
        }

        @Override
        protected void onPostExecute(String title) {
            // If the context has been collected, e.g. after the activity is gone, the title is not
            // written.
            Context ctx = contextRef.get();
            if (ctx != null) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                ctx.getContentResolver().update(mUri, values, null, null);
            }
        }
    }
}
