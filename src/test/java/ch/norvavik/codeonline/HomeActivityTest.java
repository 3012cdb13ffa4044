/*
 * Robolectric tests of the scan screen from launch to resolve, driven through test helpers: Start
 * launches the home screen with camera and permission ready, Device hands over camera frames and
 * answers the permission request, and frame builds a frame holding a given barcode. They check the
 * window setup, storing and offering found codes, pausing and resuming decoding, resolving to a
 * page, the missing-camera error and the torch.
 */
package ch.norvavik.codeonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.WindowManager;

import ch.icare.smartscan.SmartScanner;
import ch.norvavik.codeonline.activities.HomeActivity;
import ch.norvavik.codeonline.activities.ManualInputActivity;

import com.google.zxing.BarcodeFormat;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import start.Start;

import static ch.norvavik.codeonline.TestSupport.frame;
import static ch.norvavik.codeonline.TestSupport.nextDialog;
import static ch.norvavik.codeonline.TestSupport.rows;
import static ch.norvavik.codeonline.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startShowsPreviewWithRegionOfInterestAndLogoLink() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch();

		int flags = home.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
		// 90 degrees is what CameraManager sets for orientation 0, its portrait code.
		ShadowCamera camera = Shadow.extract(Device.camera());
		assertTrue(camera.isPreviewing());
		assertEquals(90, camera.getDisplayOrientation());
		// The region of interest is in screen coordinates, centred here on (360, 640).
		assertEquals(new Rect(144, 424, 576, 856), Start.scanner(home).getRegionOfInterest());

		home.findViewById(R.id.powered_by_icare).performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(home.getString(R.string.url_icare), browser.getDataString());
	}

	@Test
	public void refusedCameraPermissionOpensManualInput() {
		Device.install();
		// Built without Start so the permission answer can be given by hand.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Refusing the camera sends the user to typed input and closes the scan screen.
		Device.answerPermission(home, false);

		assertEquals(ManualInputActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void scannedCodesAreStoredAndOfferedForConnection() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch();
		// A frame with no barcode in it, used to drive a failed decode.
		byte[] blank = frame(null, null, 0, 0);
		byte[] qr = frame(BarcodeFormat.QR_CODE, "HELLO-QR-42", 250, 250);

		// The found code is stored at once and announced with a dialog and a vibration before any
		// connection.
		assertTrue(Device.frame(frame(BarcodeFormat.EAN_13, "4006381333931", 300, 150)));
		AlertDialog found = (AlertDialog) nextDialog(null);
		assertEquals(home.getString(R.string.scan_dialog_connection, "4006381333931"),
				shadowOf(found).getMessage().toString());
		Cursor row = rows(home);
		assertEquals("4006381333931", row.getString(row.getColumnIndex("code")));
		assertEquals(8192, row.getInt(row.getColumnIndex("code_type")));
		assertTrue(shadowOf((Vibrator) home.getSystemService(Vibrator.class)).isVibrating());
		// After a found code DecodeThreadHandler asks for no new frame until decoding resumes, so
		// this frame is refused.
		assertFalse("decoding stops while the dialog asks", Device.frame(qr));

		// Cancel resumes decoding; a frame with no code leads to the next frame.
		found.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The blank frame fails to decode, and DecodeThreadHandler then asks for the next frame,
		// which takes the QR frame.
		waitUntil(() -> Device.frame(blank));
		waitUntil(() -> Device.frame(qr));
		nextDialog(found);
		row = rows(home);
		// Both codes are kept, and the first row read is the newer QR code.
		assertEquals(2, row.getCount());
		assertEquals("HELLO-QR-42", row.getString(row.getColumnIndex("code")));
		assertEquals(524288, row.getInt(row.getColumnIndex("code_type")));
	}

	@Test
	public void scannerPausesRestartsAndDecodesContinuously() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch();
		SmartScanner scanner = Start.scanner(home);
		byte[] qr = frame(BarcodeFormat.QR_CODE, "HELLO-QR-42", 250, 250);
		scanner.adjustRegionOfInterest(100, 50);
		// The start region (144, 424, 576, 856) grows by 50 on each side horizontally and 25
		// vertically, keeping its centre.
		assertEquals(new Rect(94, 399, 626, 881), scanner.getRegionOfInterest());

		scanner.pauseDecoding();
		// Pausing only sets a flag, so the frame request made before it is still pending and the
		// frame is accepted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Device.frame(qr));
		shadowOf(Looper.getMainLooper()).idle();
		// The ID_DECODE branch dropped that frame because paused was set, so nothing was stored.
		assertEquals(0, rows(home).getCount());

		// With continuous decoding a second frame of the same code is decoded and stored too,
		// giving two rows while the first dialog is still open.
		scanner.setContinuousDecoding(true);
		scanner.restartDecoding();
		waitUntil(() -> Device.frame(qr));
		nextDialog(null);
		waitUntil(() -> Device.frame(qr));
		waitUntil(() -> rows(home).getCount() == 2);
	}

	@Test
	public void scannedCodeResolvesToItsPage() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch();
		// The scan is followed by the positive button of the found-code dialog, which starts
		// resolving the code.
		Device.frame(frame(BarcodeFormat.EAN_13, "4006381333931", 300, 150));
		((AlertDialog) nextDialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		String page = "https://codes.example/pages/pencil.html";
		assertEquals(page, shadowOf(home).getNextStartedActivity().getDataString());
		// The resolved page is also written back into the stored row.
		assertEquals(page, rows(home).getString(rows(home).getColumnIndex("page")));
	}

	@Test
	public void cancellingTheResolveResumesDecoding() throws Exception {
		// Tasks handed to this executor never run, so the resolve stays pending and its progress
		// dialog stays up until cancelled.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		HomeActivity home = (HomeActivity) Start.launch();
		byte[] qr = frame(BarcodeFormat.QR_CODE, "HELLO-QR-42", 250, 250);
		Device.frame(qr);
		AlertDialog found = (AlertDialog) nextDialog(null);
		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog progress = nextDialog(found);

		// Cancelling the progress resumes decoding, so the next QR frame is taken and shows a new
		// dialog.
		progress.cancel();
		waitUntil(() -> Device.frame(qr));
		nextDialog(progress);
	}

	@Test
	public void noCameraShowsTheErrorAndNoLight() throws Exception {
		// With no camera info registered no camera can be opened; permission and surface are then
		// given by hand, and idle runs the queued main-thread work.
		ShadowCamera.clearCameraInfo();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Device.answerPermission(home, true);
		Device.createSurface(home, R.id.surfaceview);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.camera_bug), shadowOf(error).getMessage().toString());
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		// The light item is hidden, consistent with isTorchAvailable returning false while no
		// camera is open.
		assertFalse(menu.findItem(R.id.item_light).isVisible());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the error closes the screen.
		assertTrue(home.isFinishing());
	}

	@Test
	public void lightItemTogglesTheTorch() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch();
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		MenuItem light = menu.findItem(R.id.item_light);
		assertTrue(light.isVisible());

		home.onOptionsItemSelected(light);
		// Each selection flips the torch; the mode is read back from the camera parameters.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera().getParameters().getFlashMode());
		home.onOptionsItemSelected(light);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.camera().getParameters().getFlashMode());
	}
}
