/*
 * Robolectric tests for FunTimerList cover the built-in rows, own timers numbered from 1000, the
 * add wizard through ImagePicker, SoundPicker and a title dialog, and editing, deleting and
 * resetting. They also cover reloading on resume and on return from the clock. Rows are checked by
 * building each position's view from the adapter and comparing its texts, its background colour
 * and its icon bitmap with drawable resources. The expected row count depends on today's month,
 * because the last built-in row appears only in November and December.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elralin.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

public class TimerListTest extends AppCase {

	/** icon, title, mm:ss, colour of the built-in rows; Father Christmas only in November and December. */
	static final String[] BUILT_IN = {"sheep,sheep,00:10,FF008000", "duck,duck,00:30,FF00FFFF",
			"tractor,tractor,01:00,FFFF0000", "toothbrush,brushing,02:00,FFFFFF00", "dog,dog,01:00,FF0000FF",
			"rocket,rocket,02:00,FFFFFFFF", "teddy2,teddy,03:00,FFFFA500", "clock,clock,03:00,FF00FFFF",
			"frog,frog,04:00,FFFF0000", "airplane,airplane,04:00,FF0000FF", "egg,egg,05:00,FF008000",
			"car,car,05:00,FFFF0000", "flower,flower,10:00,FFFF00FF", "boat,boat,10:00,FF0000FF",
			"cow,cow,20:00,FFA52A2A", "teddy,pilot teddy,30:00,FFFFFF00", "reindeer,Rudolph,00:10,FFFFFFFF",
			"snowman,snowman,00:10,FFFF0000", "santa,Father Christmas,00:10,FF0000FF"};

	/**
	 * Calendar.MONTH counts from 0, so this gives 1 to 12.
	 */
	static final int MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;
	/**
	 * From November all 19 BUILT_IN rows are shown; otherwise the last one is left out.
	 */
	static final int DEFAULTS = MONTH >= 11 ? 19 : 18;

	@Test
	public void launchListsBuiltInTimersWithIconColourTitleTimeThenAddRow() {
		FunTimerList list = launch();
		// One more than the built-ins, for the add row at the end.
		assertEquals(DEFAULTS + 1, list.getListView().getAdapter().getCount());
		for (int i = 0; i < DEFAULTS; i++) {
			String[] e = BUILT_IN[i].split(",");
			View row = row(list, i);
			assertEquals(e[1] + " " + e[2], line(row));
			assertTrue(e[0], shows(row, "icon_" + e[0]));
			// The colour goes through a long because "FF008000" is beyond int range; the cast
			// gives the negative ARGB int that ColorDrawable reports.
			assertEquals(e[0], (int) Long.parseLong(e[3], 16), ((ColorDrawable) icon(row).getBackground()).getColor());
		}
		assertEquals("add own timer", line(row(list, DEFAULTS)));
		assertTrue(shows(row(list, DEFAULTS), "but_plus"));
	}

	@Test
	public void rowTapAndSelectOpenTheClockOnTheTimerSavedFirst() {
		// This own timer takes position 0, so the sheep sits at 1.
		save(1000, "icon_duck;cow", "mine", 45000);
		FunTimerList list = launch();
		ListView rows = list.getListView();
		// Tapping the sheep opens FunTimerDisplay with ACTION_VIEW and data "0", the built-in's
		// ID, and file 0 already holds the sheep.
		rows.performItemClick(null, 1, 0);
		Intent open = fired(list);
		assertEquals(FunTimerDisplay.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW + " 0", open.getAction() + " " + open.getDataString());
		assertEquals("sheep", new TimerFileHandler().LoadTimer(0).text_line);

		// Position 3 is the tractor (built-in index 2 below the own timer), so Select opens it
		// with data "2" after saving file 2.
		longPress(rows, 3, "Select");
		assertEquals("2", fired(list).getDataString());
		assertEquals("tractor", new TimerFileHandler().LoadTimer(2).text_line);
	}

	@Test
	public void plusMakesAnOwnTimerOnTopAndTheAddRowStartsTheSameWizard() {
		FunTimerList list = launch();
		// Menu item 9 is the plus, the same item hidden once the list is full.
		menu(list, 9);
		ImagePicker images = follow(list);
		((LinearLayout) images.findViewById(R.id.scrollimages)).findViewWithTag("icon_duck").performClick();
		images.findViewById(R.id.button_ok).performClick();
		// Each picker's result is handed back to the list, which then starts the next step: image,
		// then sound, then the title dialog.
		giveResult(list, images);
		SoundPicker sounds = follow(list);
		((LinearLayout) sounds.findViewById(R.id.scrollimages)).findViewWithTag("cow").performClick();
		sounds.findViewById(R.id.button_ok).performClick();
		giveResult(list, sounds);
		AlertDialog title = dialog();
		((EditText) shadowOf(title).getView()).setText("my cow from the farm");
		press(title, DialogInterface.BUTTON_POSITIVE);

		TimerObject saved = new TimerFileHandler().LoadTimer(1000);
		// The 20-character title is cut to its first 18, "my cow from the fa", and a new timer
		// gets 30000 ms.
		assertEquals("icon_duck;cow|my cow from the fa|30000", saved.icon_line + "|" + saved.text_line + "|" + saved.time_line);
		assertEquals("my cow from the fa 00:30", line(row(list, 0)));
		assertTrue(shows(row(list, 0), "icon_duck"));

		ListView rows = list.getListView();
		// The last row is the add row; it starts the same ImagePicker for a result with request
		// code 1005.
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ImagePicker.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(1005, asked.requestCode);
	}

	@Test
	public void editOwnTimerOpensPickersOnItsImageAndSoundThenSavesIt() {
		save(1000, "icon_duck;cow", "my cow", 45000);
		FunTimerList list = launch();
		// "Edit timer" opens the ImagePicker with ACTION_EDIT on the image part of
		// "icon_duck;cow".
		longPress(list.getListView(), 0, "Edit timer");
		Intent edit = shadowOf(list).peekNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT + " icon_duck", edit.getAction() + " " + edit.getDataString());
		ImagePicker images = follow(list);
		ImageView selected = images.findViewById(R.id.imageViewSelected);
		// The picker shows the timer's current image as the selection.
		assertTrue(((BitmapDrawable) selected.getDrawable()).getBitmap().sameAs(drawable("icon_duck")));
		((LinearLayout) images.findViewById(R.id.scrollimages)).findViewWithTag("icon_frog").performClick();
		images.findViewById(R.id.button_ok).performClick();
		giveResult(list, images);

		// Only after the image result does the sound step start, on the sound part "cow".
		edit = shadowOf(list).peekNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT + " cow", edit.getAction() + " " + edit.getDataString());
		SoundPicker sounds = follow(list);
		assertEquals("moooo", ((TextView) sounds.findViewById(R.id.textViewDescription)).getText().toString());
		sounds.findViewById(R.id.button_ok).performClick();
		giveResult(list, sounds);
		AlertDialog title = dialog();
		EditText input = (EditText) shadowOf(title).getView();
		// The title dialog is filled with the current title, and the saved timer keeps its 45000
		// ms.
		assertEquals("my cow", input.getText().toString());
		input.setText("frog");
		press(title, DialogInterface.BUTTON_POSITIVE);

		TimerObject saved = new TimerFileHandler().LoadTimer(1000);
		assertEquals("icon_frog;cow|frog|45000", saved.icon_line + "|" + saved.text_line + "|" + saved.time_line);
		assertEquals("frog 00:45", line(row(list, 0)));
		assertTrue(shows(row(list, 0), "icon_frog"));
	}

	@Test
	public void deleteAsksThenRemovesThatOwnTimerOnly() {
		save(1000, "icon_duck;cow", "first", 45000);
		save(1001, "icon_cow;duck", "second", 45000);
		FunTimerList list = launch();
		ListView rows = list.getListView();
		idle();
		// In reverse ID order 1001 is at 0 and 1000 at 1, so child 2 is the built-in sheep, whose
		// menu has one entry.
		rows.showContextMenuForChild(rows.getChildAt(2));
		idle();
		assertEquals("built-in timers offer only Select", 1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Position 1 holds timer 1000 ("first"), the only one deleted.
		longPress(rows, 1, "Delete");
		AlertDialog ask = dialog();
		assertEquals(list.getString(R.string.delete_timer), shadowOf(ask).getMessage().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertFalse(timerFile(1000).exists());
		assertTrue(timerFile(1001).exists());
		// After the delete the second timer moves to the top with the sheep under it.
		assertEquals("second 00:45", line(row(list, 0)));
		assertEquals("sheep 00:10", line(row(list, 1)));
	}

	@Test
	public void resetAsksThenRemovesEveryTimerFileAndShowsBuiltIns() {
		save(0, "icon_cow", "lamb", 45000);
		save(1000, "icon_duck;cow", "mine", 45000);
		FunTimerList list = launch();
		// Menu item 6 is reset; after confirmation no file named timers_list_* is left, including
		// the saved override of built-in 0.
		menu(list, 6);
		AlertDialog ask = dialog();
		assertEquals(list.getString(R.string.reset_warning), shadowOf(ask).getMessage().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Host.DATA.list((dir, name) -> name.startsWith("timers_list_")).length);
		assertEquals(DEFAULTS + 1, list.getListView().getAdapter().getCount());
		assertEquals("sheep 00:10", line(row(list, 0)));
	}

	@Test
	public void savedFilesOverrideDefaultsAndOwnTimersLoadOnTopInReverseIdOrder() {
		// File 0 replaces the sheep's row instead of adding one. Own timers 1003, 1001 and 1000
		// load on top in reverse order, skipping the gap at 1002. So the count is DEFAULTS plus
		// three own timers plus the add row.
		save(0, "icon_cow", "lamb", 45000);
		save(1000, "icon_duck;cow", "a", 30000);
		save(1001, "icon_duck;cow", "b", 30000);
		save(1003, "icon_duck;cow", "d", 30000);
		FunTimerList list = launch();
		assertEquals(DEFAULTS + 4, list.getListView().getAdapter().getCount());
		String shown = "";
		for (int i = 0; i < 5; i++) {
			shown += line(row(list, i)) + "|";
		}
		assertEquals("d 00:30|b 00:30|a 00:30|lamb 00:45|duck 00:30|", shown);
		// Row 3 is the overridden built-in, drawn with the file's icon.
		assertTrue(shows(row(list, 3), "icon_cow"));
		assertEquals("add own timer", line(row(list, DEFAULTS + 3)));
	}

	@Test
	public void thirtyOwnTimersFillTheListWithoutAddRowOrPlus() {
		// 30 own timers fill the list: the count has no add row, the last row is the last built-in
		// shown, and plus item 9 is hidden.
		for (int id = 1000; id < 1030; id++) {
			save(id, "icon_duck;cow", "t" + id, 30000);
		}
		FunTimerList list = launch();
		assertEquals(DEFAULTS + 30, list.getListView().getAdapter().getCount());
		assertEquals("t1029 00:30", line(row(list, 0)));
		assertEquals(BUILT_IN[DEFAULTS - 1].split(",")[1] + " 00:10", line(row(list, DEFAULTS + 29)));
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(9).isVisible());
	}

	@Test
	public void displayTimeTextShowsWholeSecondsAndMinutesBeyondAnHour() {
		// Times are cut to whole seconds: under 1000 ms or negative gives "--:--", 1999 gives
		// 00:01, 90500 gives 01:30, and 5400000 gives 90:00, with no hours field.
		FunTimerList.EfficientAdapter adapter = new FunTimerList.EfficientAdapter(RuntimeEnvironment.getApplication());
		assertEquals("--:--", adapter.DisplayTimeText(999));
		assertEquals("--:--", adapter.DisplayTimeText(-5000));
		assertEquals("00:01", adapter.DisplayTimeText(1999));
		assertEquals("01:30", adapter.DisplayTimeText(90500));
		assertEquals("90:00", adapter.DisplayTimeText(5400000));
	}

	@Test
	public void resumeReloadsTheFilesOnlyWhenTheMonthCrossesNovember() {
		FunTimerList list = launch();
		save(0, "icon_sheep", "lamb", 45000);
		// This picks a different month on the same side of November: months 1–10 map to 2–10 or 1,
		// and 11 and 12 swap. So the resume must not reload, and the sheep stays though file 0 now
		// holds the lamb.
		list.gCurrentMonth = MONTH < 11 ? MONTH % 10 + 1 : 23 - MONTH;
		screen(list).pause().resume();
		assertEquals("sheep 00:10", line(row(list, 0)));
		// This month is on the other side of November, so the resume reloads the files and the
		// lamb replaces the sheep.
		list.gCurrentMonth = MONTH < 11 ? 11 : 10;
		screen(list).pause().resume();
		assertEquals("lamb 00:45", line(row(list, 0)));
	}

	@Test
	public void returnFromTheClockReloadsTheTimerItOpened() {
		save(1000, "icon_duck;cow", "mine", 45000);
		FunTimerList list = launch();
		TimerFileHandler files = new TimerFileHandler();
		// The tap on the sheep saves it as file 0; the file is changed while the list is stopped,
		// and on return the row shows 75000 ms as 01:15.
		list.getListView().performItemClick(null, 1, 0);
		screen(list).pause().stop();
		TimerObject sheep = files.LoadTimer(0);
		sheep.time_line = 75000;
		files.SaveTimerToFile(0, sheep, true);
		screen(list).restart().start().resume();
		assertEquals("sheep 01:15", line(row(list, 1)));

		// The same happens for the duck at position 2: an icon changed in its file is shown after
		// the return.
		list.getListView().performItemClick(null, 2, 0);
		screen(list).pause().stop();
		TimerObject duck = files.LoadTimer(1);
		duck.icon_line = "icon_frog";
		files.SaveTimerToFile(1, duck, true);
		screen(list).restart().start().resume();
		assertTrue(shows(row(list, 2), "icon_frog"));
	}

	static void save(int id, String icon, String title, int ms) {
		TimerObject timer = new TimerObject();
		timer.gObjectID = id;
		timer.icon_line = icon;
		timer.text_line = title;
		timer.time_line = ms;
		timer.gColor = 0xFF123456;
		// force true overwrites any file already saved under that ID.
		new TimerFileHandler().SaveTimerToFile(id, timer, true);
	}

	/** The row as the list shows it at that position. */
	static View row(FunTimerList list, int position) {
		ListView rows = list.getListView();
		// A null convertView makes the adapter build a new row, so each call shows the current
		// data.
		return rows.getAdapter().getView(position, null, rows);
	}

	static String line(View row) {
		// trim drops the joining space when one of the two texts is empty.
		return (((TextView) row.findViewById(R.id.textLine)).getText() + " "
				+ ((TextView) row.findViewById(R.id.timeLine)).getText()).trim();
	}

	static ImageView icon(View row) {
		return row.findViewById(R.id.iconLine);
	}

	static boolean shows(View row, String name) {
		// Pixels are compared with sameAs, since the row holds its own bitmap rather than the
		// resource's.
		return ((BitmapDrawable) icon(row).getDrawable()).getBitmap().sameAs(drawable(name));
	}

	static android.graphics.Bitmap drawable(String name) {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		return BitmapFactory.decodeResource(res, res.getIdentifier(name, "drawable", Const.kPackageName));
	}
}
