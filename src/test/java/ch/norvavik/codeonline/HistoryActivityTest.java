/*
 * Robolectric tests for the history list and the about screen. Rows are inserted through the
 * content resolver so they pass the provider's created_at stamping and change notification, and
 * they are read back by asking the list's adapter to build a fresh row view. Values that arrive
 * later, after a re-query or a background resolve, are awaited with waitUntil instead of read at
 * once.
 */
package ch.norvavik.codeonline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.norvavik.codeonline.activities.AboutActivity;
import ch.norvavik.codeonline.activities.HistoryActivity;
import ch.norvavik.codeonline.entities.DbObjectsDefinition.Codes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static ch.norvavik.codeonline.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Goes through the provider so created_at is set; returns the codes/<id> URI of the new row.
	 */
	private Uri insert(String code, int type, String page, String title) {
		ContentValues values = new ContentValues();
		values.put(Codes.COL_CODE, code);
		values.put(Codes.COL_TYPE, type);
		values.put(Codes.COL_PAGE, page);
		values.put(Codes.COL_TITLE, title);
		return resolver.insert(Codes.CONTENT_URI, values);
	}

	private static String text(ListView list, int position, int id) {
		// No recycled view is passed, so the row is built from the adapter's current cursor.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsCodesNewestFirstAndFollowsChanges() throws Exception {
		insert("4006381333931", 8192, "https://codes.example/pages/pencil.html", "Pencil HB, box of 12");
		// Inserted second, so newest, and expected at position 0.
		Uri newest = insert("HELLO-QR-42", 524288, "https://codes.example/pages/hello.html", null);
		HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);

		assertEquals("HELLO-QR-42", text(list, 0, R.id.history_textview_code));
		// With no title the page view shows the page; the next row, which has a title, shows the
		// title in that same view.
		assertEquals("https://codes.example/pages/hello.html", text(list, 0, R.id.history_textview_page));
		assertEquals("Pencil HB, box of 12", text(list, 1, R.id.history_textview_page));

		ContentValues title = new ContentValues();
		title.put(Codes.COL_TITLE, "Hello from the poster");
		// The update goes to the single row's URI and must still reach the list, which observes
		// the whole table; the re-query can lag, hence waitUntil.
		resolver.update(newest, title, null, null);
		waitUntil(() -> "Hello from the poster".equals(text(list, 0, R.id.history_textview_page)));
	}

	@Test
	public void tappingACodeResolvesItAgainAndOpensThePage() throws Exception {
		// Stored with no page, so the page seen below can only come from resolving the code again.
		insert("4006381333931", 8192, null, null);
		HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(0);

		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals("https://codes.example/pages/pencil.html", shadowOf(screen).getNextStartedActivity().getDataString());
		// The first line logged under ResolveAsyncTask must carry the code type and the history
		// input that the tap passed.
		assertTrue(ShadowLog.getLogsForTag("ResolveAsyncTask").get(0).msg.endsWith("code_type=ean13&input=history"));
	}

	@Test
	public void aboutShowsTheVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// App name and version line, joined by the newline the about screen inserts.
		assertEquals("Code Online\nVersion 1.0", text.getText().toString());
	}
}
