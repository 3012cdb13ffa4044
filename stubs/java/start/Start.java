/*
 * The start: Robolectric hosts the app. It launches the manifest's launcher activity with the
 * device's part played by device.Device (camera present, permission granted by the user, preview
 * surface created) and prints what the first screen shows. Run by the README's start command.
 */
package start;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.WindowManager;

import ch.icare.smartscan.SmartScanner;
import ch.norvavik.codeonline.R;
import ch.norvavik.codeonline.activities.HomeActivity;

import device.Device;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Launches the launcher activity as a user does, the camera permission allowed. */
	public static ActionBarActivity launch() throws Exception {
		Device.install();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		ActivityInfo launcher = found.get(0).activityInfo;
		ActionBarActivity activity = (ActionBarActivity) Robolectric
				.buildActivity(Class.forName(launcher.name).asSubclass(ActionBarActivity.class), main).setup().get();
		Device.answerPermission(activity, true);
		Device.createSurface(activity, R.id.surfaceview);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The scanner behind the home screen. */
	public static SmartScanner scanner(HomeActivity home) throws Exception {
		Field field = HomeActivity.class.getDeclaredField("mSmartScanner");
		field.setAccessible(true);
		return (SmartScanner) field.get(home);
	}

	@Test
	public void start() throws Exception {
		HomeActivity home = (HomeActivity) launch();
		System.out.println("Screen: " + home.getClass().getSimpleName() + ", title \"" + home.getTitle() + "\"");
		System.out.println("Fullscreen: " + ((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
				+ ", screen kept on: " + ((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
				+ ", orientation: " + (home.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
		ShadowCamera camera = Shadow.extract(Device.camera());
		System.out.println("Camera preview on the surface: " + (camera.isPreviewing() && camera.getPreviewDisplay() != null));
		Rect roi = scanner(home).getRegionOfInterest();
		System.out.println("Overlay: shaded around the region of interest " + roi.toShortString()
				+ " on " + home.findViewById(R.id.canvasdrawer_view).getClass().getSimpleName());
		System.out.println("Logo: " + (home.findViewById(R.id.powered_by_icare).hasOnClickListeners()
				? "tap opens " + home.getString(R.string.url_icare) : "not clickable"));
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				items.append(items.length() > 0 ? ", " : "").append(item.getTitle());
			}
		}
		System.out.println("Menu: " + items);
	}
}
