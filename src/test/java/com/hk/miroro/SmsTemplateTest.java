/*
 * Robolectric tests of the SmsTemplate screen and of DatabaseHandler's template methods. Each
 * screen test opens the activity on an empty table, which must seed the defaults from
 * R.array.sms_templates. It then drives the add, edit, delete and choose paths through the list
 * rows and the AlertDialogs they open. Both the shown texts and the stored "text;id" rows are
 * checked. The last test works on DatabaseHandler alone, to check that ids are never shared or
 * reused.
 */
package com.hk.miroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTemplateTest {

	private SmsTemplate activity;
	private ListView list;

	private void open() {
		activity = Robolectric.buildActivity(SmsTemplate.class).setup().get();
		list = activity.findViewById(R.id.listSmsTemp);
	}

	private List<String> shownTexts() {
		// Robolectric does no layout, so the ListView has no child rows until populateItems builds
		// them from its adapter.
		shadowOf(list).populateItems();
		String[] texts = new String[list.getChildCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = ((TextView) list.getChildAt(i).findViewById(R.id.txtSms)).getText().toString();
		}
		return Arrays.asList(texts);
	}

	private List<String> stored() {
		// Reads the activity's own DatabaseHandler field, so checks see the same rows the screen
		// wrote.
		return activity.db.getAllSms();
	}

	/** Clicks a button of a row (R.id.btnEdit or R.id.btnDelete) and returns the dialog it opens. */
	private AlertDialog clickRow(int row, int button) {
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(button).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles the main looper so anything the click posted runs before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog typeInto(AlertDialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.editSmsTemp)).setText(text);
		return dialog;
	}

	@Test
	public void opensWithTheDefaultTemplatesStored() {
		open();
		List<String> defaults = Arrays.asList(activity.getResources().getStringArray(R.array.sms_templates));
		assertEquals(defaults, shownTexts());
		// Stored rows are "text;id", so the part before the first ';' is compared with the first
		// default.
		assertEquals(defaults.get(0), stored().get(0).split(";")[0]);
	}

	@Test
	public void choosingATemplateStoresItAndCloses() {
		open();
		shadowOf(list).performItemClick(1);
		// The preference must hold the whole stored row, text and id, not just the text shown.
		assertEquals(stored().get(1), PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("key_sms_template", null));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addStoresTextAndRefusesAnEmptyField() {
		open();
		activity.findViewById(R.id.btnAdd).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Set Template", shadowOf(dialog).getTitle());
		press(typeInto(dialog, "Call me at six"), AlertDialog.BUTTON_POSITIVE);
		// Three defaults come first, so the new template lands at index 3 and the table grows to 4
		// rows.
		assertEquals("Call me at six", shownTexts().get(3));
		assertEquals(4, stored().size());

		activity.findViewById(R.id.btnAdd).performClick();
		// Pressing OK with the field left empty must raise a toast and store nothing.
		press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());
		assertEquals(4, stored().size());
	}

	@Test
	public void editUpdatesThatRow() {
		open();
		String first = shownTexts().get(0);
		AlertDialog dialog = clickRow(1, R.id.btnEdit);
		assertEquals("Edit Template", shadowOf(dialog).getTitle());
		EditText edit = dialog.findViewById(R.id.editSmsTemp);
		assertEquals(shownTexts().get(1), edit.getText().toString());
		press(typeInto(dialog, "Back in ten minutes"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(first, "Back in ten minutes"), shownTexts().subList(0, 2));
		assertTrue(stored().get(1).startsWith("Back in ten minutes;"));
	}

	@Test
	public void deleteAsksFirstAndDefaultsComeBackWhenAllAreGone() {
		open();
		List<String> defaults = shownTexts();
		press(clickRow(1, R.id.btnDelete), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(defaults, shownTexts());
		press(clickRow(1, R.id.btnDelete), AlertDialog.BUTTON_POSITIVE);
		// Cancel leaves every row in place. Confirming removes only row 1, leaving the first and
		// third defaults side by side.
		assertEquals(Arrays.asList(defaults.get(0), defaults.get(2)), shownTexts());

		while (!shownTexts().isEmpty()) {
			press(clickRow(0, R.id.btnDelete), AlertDialog.BUTTON_POSITIVE);
		}
		assertEquals(0, stored().size());
		// Reopening on an empty table must seed the defaults again.
		open();
		assertEquals(defaults, shownTexts());
	}

	@Test
	public void aTemplateHoldingASemicolonIsShownWholeAndCanBeEditedAndDeleted() {
		open();
		activity.findViewById(R.id.btnAdd).performClick();
		press(typeInto((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "Driving; will call back"),
				AlertDialog.BUTTON_POSITIVE);
		// Text and id share the ';' separator, yet the row must show the whole text. Its edit and
		// delete buttons must still reach the right row.
		assertEquals("Driving; will call back", shownTexts().get(3));

		AlertDialog dialog = clickRow(3, R.id.btnEdit);
		assertEquals("Driving; will call back", ((EditText) dialog.findViewById(R.id.editSmsTemp)).getText().toString());
		press(typeInto(dialog, "Driving; back at 5;30"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Driving; back at 5;30", shownTexts().get(3));

		press(clickRow(3, R.id.btnDelete), AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, stored().size());
	}

	@Test
	public void templateIdsStayApartAndUpdateAndDeleteTouchOneRow() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.addAllTemplates(new String[] { "a", "b", "c" });
		List<String> rows = db.getAllSms();
		// Splitting on the first ';' works here only because these texts hold none.
		int idOfB = Integer.parseInt(rows.get(1).split(";")[1]);
		int idOfC = Integer.parseInt(rows.get(2).split(";")[1]);
		db.updateSmsTemplate("B", idOfB);
		db.deleteSms(idOfC);
		db.addSMSTemplate("d");
		rows = db.getAllSms();
		assertEquals(Arrays.asList("a", "B", "d"), Arrays.asList(rows.get(0).split(";")[0],
				rows.get(1).split(";")[0], rows.get(2).split(";")[0]));
		assertEquals(3, rows.size());
		// d is added after c, the highest id, is deleted; AUTOINCREMENT keeps d from taking c's
		// id.
		assertTrue(Integer.parseInt(rows.get(2).split(";")[1]) != idOfC);
	}
}
