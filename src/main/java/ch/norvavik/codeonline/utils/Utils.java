/*
 * Static helpers for a barcode app: a GTIN check-digit test, fragment removal, mapping decoder
 * format constants to thumbnails, and reading the app version. getUUID lazily creates a random
 * install identifier and keeps it in default shared preferences. It is synchronized, so concurrent
 * first calls in this process share one generated value.
 */
package ch.norvavik.codeonline.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ch.icare.icaredecoders.IcareDecoders;
import ch.norvavik.codeonline.R;

import java.util.UUID;

public class Utils {

	/**
	 * Turns 7/8-digit UPC-E, 12-digit and 13-digit codes into 14 digits so one weighting fits all;
	 * other lengths return false. An 8-digit token not starting with 0 skips expansion and is
	 * summed unchanged. Non-digit characters make parseInt throw.
	 */
	public static boolean checkDigitCalculation(String token) {

		String expandedUPC;

		switch(token.length()){
			case 8:
			case 7:
				if (token.length() != 7 && !token.startsWith("0")) break;
				// Adds the implied leading 0 so a 7-digit token has the same positions as the
				// 8-digit form.
				if (token.length() == 7) token = "0" + token;
				expandedUPC = "" + token.charAt(0);	// Number System Digit
				// The digit at index 6 decides how the six middle digits spread into ten. For
				// example, "01234565" has '6', giving "0"+"12345"+"0000"+"6" plus check digit "5",
				// which is "012345000065".
				switch(token.charAt(6)){
					case '0':
					case '1':
					case '2':
						expandedUPC+="" + token.charAt(1)	// 1st. two digits of manufacturers no.
								+token.charAt(2)
								+token.charAt(6)		// pattern repition 3rd digit, offset 3
								+"0000"					// zeros
								+token.charAt(3)
								+token.charAt(4)		// last 3 digits of article no.
								+token.charAt(5);
						break;
					case '3':
						expandedUPC+="" + token.charAt(1)	// 1st. two digits of manufacturers no.
								+token.charAt(2)
								+token.charAt(3)
								+"00000"				// zeros
								+token.charAt(4)
								+token.charAt(5);		// last 2 digits of article no.
						break;
					case '4':
						expandedUPC+="" + token.charAt(1)	// 1st. two digits of manufacturers no.
								+token.charAt(2)
								+token.charAt(3)
								+token.charAt(4)
								+"00000"				// zeros
								+token.charAt(5);		// last digit of article no.
						break;
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						expandedUPC+="" + token.charAt(1)	// 1st. two digits of manufacturers no.
								+token.charAt(2)
								+token.charAt(3)
								+token.charAt(4)
								+token.charAt(5)
								+"0000"	// zeros
								+token.charAt(6);		// last digit of article no.
						break;
				}
				expandedUPC+=token.charAt(7);			// check digit

				// Left padding to 14 digits keeps the weights aligned from the right, with weight
				// 1 always on the check digit.
				token = "00" + expandedUPC;
				break;
			case 12:
				token = "00"+token;
				break;
			case 13:
				token = "0"+token;
				break;
			default:
				return false;
		}

		// Even indices weigh 3 and odd ones 1, the check digit included. For "00012345000065", the
		// even digits sum to 12, times 3 is 36, and the odd digits add 14, so the total is 50.
		int mult = 0;
		int crc = 0;
		for(int i = 0; i < token.length(); i ++) {
			int thisDigit = Integer.parseInt(token.substring(i, i + 1));
			if ((i % 2) == 0) mult = thisDigit * 3;
			else mult = thisDigit * 1;
			crc += mult;
		}

		// A total divisible by 10 means the check digit matches, so 50 passes.
		return (crc % 10) == 0;
	}

	public static void dismissFragment(FragmentActivity activity, String tag) {
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		// Skipped while finishing. commitAllowingStateLoss avoids the exception after
		// onSaveInstanceState, but the removal can be lost if state is restored.
		if (fragment != null && !activity.isFinishing()) {
			// Remove Dialog
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}
	}

	public static final String APP_NAME = "codeonline";
	public static final String APP_PACKAGE = "ch.norvavik.codeonline";

	public static final String ARG_URL = "ARG_URL";

	public enum InputType {
		MANUAL("manual"),
		CAMERA("camera"),
		HISTORY("history");

		public final String  key;
		InputType(String key) {
			this.key=key;
		}
	}

	public static final String PREF_UUID = "PREF_UUID";

	public static int getImageResource(int format) {
		// Any format not listed below falls back to the EAN-13 thumbnail.
		int thumb = R.drawable.code_ean13_inversed;
		switch (format) {
			case IcareDecoders.CODE_1D2D_DATA_MATRICES:
				thumb = R.drawable.code_datamatrix_inversed;
				break;
			case IcareDecoders.CODE_1D2D_BARCODES_CODE_39:
				thumb = R.drawable.code_code39_inversed;
				break;
			case IcareDecoders.CODE_QR_CODES:
				thumb = R.drawable.code_qrcode_inversed;
				break;
			default:
				break;
		}
		return thumb;
	}

	synchronized public static String getUUID(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = prefs.getString(PREF_UUID, "");
		// A stored empty string also counts as missing, so it is replaced. commit writes
		// synchronously before the value is returned.
		if(uuid == null || uuid.equals("")) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_UUID, uuid);
			editor.commit();
		}
		return uuid;
	}

	public static String getAppVersion(Context context) {
		// Stays "NaN" if the package lookup fails; versionName itself may be null.
		String appVersion = "NaN";
		PackageManager manager = context.getPackageManager();
		String pck = context.getPackageName();
		try {
			PackageInfo info = manager.getPackageInfo(pck, 0);
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}
}
