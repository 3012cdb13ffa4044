package ch.norvavik.codeonline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import ch.norvavik.codeonline.activities.HomeActivity;

import com.google.zxing.BarcodeFormat;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.Start;

import static ch.norvavik.codeonline.TestSupport.frame;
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
		((AlertDialog) nextDialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle() != null);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.error_rs_generalmessage), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> Device.frame(qr));
	}
}
