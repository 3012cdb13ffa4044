/*
 * Provides helpers for the Robolectric tests. They run the main looper until a condition holds,
 * wait for a newly shown dialog or alert, build NV21 preview frames with a code drawn in the
 * middle, and open the history rows. The frame helper depends on a camera already opened through
 * Device, so it needs a launched activity first.
 */
package ch.norvavik.codeonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;

import ch.norvavik.codeonline.entities.DbObjectsDefinition.Codes;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import device.Device;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public final class TestSupport {

	/** Runs the main looper, where background work reports, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition gets 20 seconds before the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs the tasks posted to the main looper, so results that background threads
			// post are handled before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met on the last pass
			// still succeeds; fail throws, ending the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The pause gives background threads time to post their work.
			Thread.sleep(20);
		}
	}

	/** Waits for a dialog shown after the one given. */
	public static Dialog nextDialog(Dialog before) throws InterruptedException {
		// The dialogs are compared by reference, so a dialog counts only if it is a different
		// object from "before".
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for an alert, not a progress dialog, shown after the one given. */
	public static AlertDialog nextAlert(Dialog before) throws InterruptedException {
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * An NV21 frame of the open camera's preview size, the code in its middle turned so that the
	 * portrait screen (display turned 90 degrees) shows it upright; null text gives a blank frame.
	 */
	public static byte[] frame(BarcodeFormat format, String text, int width, int height) throws Exception {
		Camera.Size size = Device.camera().getParameters().getPreviewSize();
		// NV21 holds width*height luminance bytes followed by half as many chroma bytes. For a
		// 1280x720 preview that is 921600 + 460800 = 1382400.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		// Luminance 255 is white, and chroma 128 carries no colour, giving a blank white frame.
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		if (text != null) {
			BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
			// The code is drawn a quarter turn round, so its height spans frame columns and its
			// width spans rows. A 250x250 code in 1280x720 gets left 515 and top 235.
			int left = (size.width - code.getHeight()) / 2, top = (size.height - code.getWidth()) / 2;
			for (int y = 0; y < code.getHeight(); y++) {
				for (int x = 0; x < code.getWidth(); x++) {
					if (code.get(x, y)) {
						// Code pixel (x, y) goes to column left+y and row top+width-1-x. For
						// example (0, 0) lands at row top+249, column left.
						nv21[(top + code.getWidth() - 1 - x) * size.width + left + y] = 0;
					}
				}
			}
		}
		return nv21;
	}

	/** The history rows, newest first. */
	public static Cursor rows(Context context) {
		Cursor c = context.getContentResolver().query(Codes.CONTENT_URI, null, null, null, null);
		// The cursor is left on the newest row; the caller closes it.
		c.moveToFirst();
		return c;
	}
}
