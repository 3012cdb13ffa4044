/*
 * Launches the home screen and feeds the camera a QR frame, then confirms the found-code dialog.
 * With no answer to the lookup, it checks that an alert with the general error message follows,
 * and that its OK button gets the scanner to ask for frames again.
 */
package ch.norvavik.codeonline;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ch.norvavik.codeonline.activities.HomeActivity;

import com.google.zxing.BarcodeFormat;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Start;

import static ch.norvavik.codeonline.TestSupport.frame;
import static ch.norvavik.codeonline.TestSupport.nextAlert;
import static ch.norvavik.codeonline.TestSupport.nextDialog;
import static ch.norvavik.codeonline.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Run by its own Surefire execution, where codes.example leads where no server listens.
 */
@RunWith(RobolectricTestRunner.class)
public class ResolverDownTest {

	@Test
	public void noAnswerShowsTheGeneralErrorWhoseOkResumesDecoding() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch();
		byte[] qr = frame(BarcodeFormat.QR_CODE, "HELLO-QR-42", 250, 250);
		Device.frame(qr);
		// A null "before" lets the first dialog shown count.
		AlertDialog found = (AlertDialog) nextDialog(null);
		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// nextAlert passes over any progress dialog shown while the lookup waits.
		AlertDialog error = nextAlert(found);
		assertEquals(home.getString(R.string.error_rs_generalmessage), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Device.frame gives false until the app sets a new one-shot preview callback, so this
		// retries until decoding has resumed, failing after 20 seconds.
		waitUntil(() -> Device.frame(qr));
	}
}
