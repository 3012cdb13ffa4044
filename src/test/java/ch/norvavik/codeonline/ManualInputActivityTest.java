/*
 * Robolectric tests of typing a code by hand. JUnit builds a new test object for each test, so the
 * field initialisers give every test its own freshly set up activity and field. They cover the
 * check-digit mark, empty input, a code that resolves to a page whose title is stored later, and a
 * code for which no service answers.
 */
package ch.norvavik.codeonline;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ch.norvavik.codeonline.activities.ManualInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static ch.norvavik.codeonline.TestSupport.nextAlert;
import static ch.norvavik.codeonline.TestSupport.nextDialog;
import static ch.norvavik.codeonline.TestSupport.rows;
import static ch.norvavik.codeonline.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualInputActivityTest {

	private ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
	private EditText field = (EditText) screen.findViewById(R.id.manualinput_edittext_code);

	@Test
	public void checkMarkShowsWhileTheCheckDigitIsValid() {
		field.setText("4006381333931");
		// Index 2 of getCompoundDrawables is the right-hand drawable, where the check mark shows;
		// changing the last digit must remove it.
		assertNotNull(field.getCompoundDrawables()[2]);
		field.setText("4006381333932");
		assertNull(field.getCompoundDrawables()[2]);
	}

	@Test
	public void emptyInputShakesAndStoresNothing() {
		// The keyboard's search action submits the field.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty submit starts an animation on the field and stores no row.
		assertNotNull(field.getAnimation());
		assertEquals(0, rows(screen).getCount());
	}

	@Test
	public void registeredCodeOpensItsPageAndTheTitleArrives() throws Exception {
		field.setText("4006381333931");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Cursor row = rows(screen);
		assertEquals("4006381333931", row.getString(row.getColumnIndex("code")));
		// A typed code is stored right away, before the resolve, with the type the manual screen
		// assigns.
		assertEquals(1, row.getInt(row.getColumnIndex("code_type")));
		nextDialog(null);
		// The progress dialog stays up while the code resolves.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		String page = "https://codes.example/pages/pencil.html";
		assertEquals(page, shadowOf(screen).getNextStartedActivity().getDataString());
		// The page is saved on the row once resolved, while the title is written later and so is
		// awaited.
		assertEquals(page, rows(screen).getString(row.getColumnIndex("page")));
		waitUntil(() -> "Pencil HB, box of 12".equals(rows(screen).getString(row.getColumnIndex("title"))));
	}

	@Test
	public void unknownCodeFindsNoService() throws Exception {
		field.setText("96385074");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A code with no registered service ends in an alert carrying the no-service message.
		AlertDialog error = nextAlert(null);
		assertEquals(screen.getString(R.string.error_rs_noservice), shadowOf(error).getMessage().toString());
	}
}
