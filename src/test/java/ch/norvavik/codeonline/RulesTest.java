/*
 * Checks rules that the scanner library and the app's utilities keep, each test on its own. It
 * covers the region of interest for combined code types, for each orientation and in preview
 * coordinates, the choice of a platform implementation, check digit validation, and how the
 * history content provider stamps, numbers and updates rows.
 */
package ch.norvavik.codeonline;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import ch.icare.icaredecoders.IcareDecoders;
import ch.icare.icaredecoders.RegionRatios;
import ch.icare.smartscan.SmartScanner;
import ch.icare.smartscan.camera.CameraManager;
import ch.icare.smartscan.camera.common.PlatformManager;
import ch.icare.smartscan.camera.common.executor.AsyncTaskExecManager;
import ch.icare.smartscan.camera.common.executor.HoneycombAsyncTaskExecInterface;
import ch.icare.smartscan.camera.open.GingerbreadOpenCameraInterface;
import ch.icare.smartscan.camera.open.OpenCameraManager;
import ch.norvavik.codeonline.activities.HomeActivity;
import ch.norvavik.codeonline.entities.DbObjectsDefinition.Codes;
import ch.norvavik.codeonline.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Ratios are doubles, so each of the four fields is compared within 1e-9 rather than exactly.
	 */
	private static void assertRatios(double left, double top, double width, double height, RegionRatios r) {
		assertEquals(left, r.left, 1e-9);
		assertEquals(top, r.top, 1e-9);
		assertEquals(width, r.width, 1e-9);
		assertEquals(height, r.height, 1e-9);
	}

	/**
	 * Combining takes the smallest left and top and the largest width and height of the types'
	 * regions: left 0.1 from min(0.1, 0.15), top 0.15 from min(0.25, 0.15), width 0.8 and height
	 * 0.7.
	 */
	@Test
	public void combinedCodeTypesTakeTheWidestAndTallestRegion() {
		// the home screen's types: barcodes (0.1, 0.25, 0.8, 0.5) with QR (0.15, 0.15, 0.7, 0.7)
		assertRatios(0.1, 0.15, 0.8, 0.7, IcareDecoders.getPreferredRegionOfInterestRatios(716800));
		assertRatios(0.05, 0.15, 0.9, 0.7, IcareDecoders.getPreferredRegionOfInterestRatios(
				IcareDecoders.CODE_OCR_B_SWISS_IDS | IcareDecoders.CODE_QR_CODES));
		// With no code type set, the region is the whole frame.
		assertRatios(0.0, 0.0, 1.0, 1.0, IcareDecoders.getPreferredRegionOfInterestRatios(0));
	}

	@Test
	public void preferredRegionFollowsTheOrientation() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SmartScanner scanner = new SmartScanner(activity);
		scanner.setDecodingType(IcareDecoders.CODE_DOT_1_CODES);
		scanner.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Both rectangles are 640x360. Portrait centres this one on (360, 640) and landscape on
		// (640, 360), so only the position follows the orientation, not the size.
		assertEquals(new Rect(40, 460, 680, 820), scanner.getPreferredRegionOfInterest());
		scanner.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(new Rect(320, 180, 960, 540), scanner.getPreferredRegionOfInterest());
	}

	@Test
	public void regionOfInterestInPreviewFollowsTheDisplayTurn() throws Exception {
		// 720x1280 portrait screen, 1280x720 preview
		CameraManager camera = Start.scanner((HomeActivity) Start.launch()).getCameraManager();
		camera.setRegionOfInterest(new Rect(100, 200, 300, 600));
		// With the display turned 90 degrees, preview x is screen y (200..600), and preview y is
		// 720 minus screen x: 720-300=420 to 720-100=620.
		assertEquals(new Rect(200, 420, 600, 620), camera.getRegionOfInterestInPreview());
		camera.setOrientation(2);
		// Here preview x is 1280 minus screen y (1280-600=680 to 1280-200=1080), and preview y is
		// screen x (100..300).
		assertEquals(new Rect(680, 100, 1080, 300), camera.getRegionOfInterestInPreview());
		camera.setOrientation(0);
	}

	@Test
	public void platformManagerPicksTheNewestImplementationThatLoads() {
		// These are the implementations picked under the SDK level that Robolectric runs here.
		assertTrue(new OpenCameraManager().createInstance() instanceof GingerbreadOpenCameraInterface);
		assertTrue(new AsyncTaskExecManager().createInstance() instanceof HoneycombAsyncTaskExecInterface);

		Runnable fallback = () -> { };
		PlatformManager manager = new PlatformManager(Runnable.class, fallback) {
			{
				// An implementation needing an SDK level above the running one is skipped, and a
				// class name that does not load is skipped as well. That leaves no candidate, so
				// the fallback instance itself is returned.
				addImplementation(Build.VERSION.SDK_INT + 1, "java.lang.Thread");
				addImplementation(1, "no.such.Implementation");
			}
		};
		assertSame(fallback, manager.createInstance());
		// Thread.class as the type makes the constructor throw IllegalArgumentException, even with
		// a Thread as the fallback.
		assertThrows(IllegalArgumentException.class, () -> new PlatformManager(Thread.class, new Thread()) { });
	}

	@Test
	public void checkDigitsOfEachAcceptedLength() {
		// EAN-13 with weights 1 and 3 from the left: the first twelve digits sum to 89, and 10 - 9
		// = 1 matches the last digit.
		assertTrue(Utils.checkDigitCalculation("4006381333931"));
		assertFalse(Utils.checkDigitCalculation("4006381333932"));
		assertTrue(Utils.checkDigitCalculation("036000291452"));
		// EAN-8 with weights 3 and 1: the first seven digits sum to 86, giving check digit 4.
		assertTrue(Utils.checkDigitCalculation("96385074"));
		assertFalse(Utils.checkDigitCalculation("96385075"));
		// UPC-E, expanded before the check; with 7 digits the number system 0 is assumed
		assertTrue(Utils.checkDigitCalculation("04252614"));
		assertFalse(Utils.checkDigitCalculation("04252615"));
		assertTrue(Utils.checkDigitCalculation("1234565"));
		// A five-digit string gives false rather than being checked.
		assertFalse(Utils.checkDigitCalculation("12345"));
	}

	@Test
	public void providerStampsInsertsAndAddressesRowsById() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Codes.COL_CODE, "96385074");
		values.put(Codes.COL_TYPE, 1);
		long before = System.currentTimeMillis();
		// The same values go in twice. The first row takes id 1 in the test's fresh database, so
		// the second insert's URI ends in 2.
		resolver.insert(Codes.CONTENT_URI, values);
		Uri uri = resolver.insert(Codes.CONTENT_URI, values);

		assertEquals(Codes.CONTENT_ID_URI_BASE + "2", uri.toString());
		// Path segment 1 of an item URI is the row id.
		assertEquals("2", uri.getPathSegments().get(1));
		assertEquals(Codes.CONTENT_ITEM_TYPE, resolver.getType(uri));
		assertEquals(Codes.CONTENT_TYPE, resolver.getType(Codes.CONTENT_URI));
		ContentValues page = new ContentValues();
		page.put(Codes.COL_PAGE, "https://codes.example/pages/x.html");
		// Update through an item URI touches just that row, so it reports one row changed.
		assertEquals(1, resolver.update(uri, page, null, null));

		// With no sort order given, rows come newest first: row 2 with the page, then row 1 with a
		// null page.
		Cursor c = resolver.query(Codes.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals(2, c.getLong(c.getColumnIndex(Codes._ID)));
		assertEquals("https://codes.example/pages/x.html", c.getString(c.getColumnIndex(Codes.COL_PAGE)));
		long created = c.getLong(c.getColumnIndex(Codes.COL_CREATEDAT));
		// The values carried no creation time, so the provider stamped it with the time of the
		// insert.
		assertTrue(created >= before && created <= System.currentTimeMillis());
		c.moveToNext();
		assertTrue(c.isNull(c.getColumnIndex(Codes.COL_PAGE)));
		c.close();
	}
}
