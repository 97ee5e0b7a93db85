/*
 * Drives GameView through FunTimerDisplay screens opened from rows of the timer list, with taps,
 * held fingers and the looper clock. getTimerValue gives the remaining milliseconds, negated while
 * the timer is not running, so -10000 is a stopped 10 s timer. Tests cover start, pause,
 * double-tap reset, alarm and warning sounds, the tick toggle, time editing, the alarm set when a
 * running timer is left, the rate prompt count and how time spent away is deducted.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.elralin.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;

public class ClockTest extends AppCase {

	FunTimerList list;

	/** Taps a row of the timer list (launched once) and follows to its clock screen. */
	FunTimerDisplay open(int row) {
		// The list is launched once per test and shared, so later calls reuse it and its lifecycle
		// controller.
		if (list == null) {
			list = launch();
		}
		idle();
		ListView rows = list.getListView();
		// The row must be on screen, since its child view is taken by position.
		rows.performItemClick(rows.getChildAt(row), row, 0);
		return follow(list);
	}

	static GameView view(FunTimerDisplay display) {
		return display.findViewById(R.id.game);
	}

	static void clock(GameView v) {
		tap(v, v.gCollisionClock.centerX(), v.gCollisionClock.centerY());
	}

	/** Taps the middle of the rect GameView laid out under that name. */
	static void at(GameView v, String rect) {
		RectF r = field(v, rect);
		tap(v, r.centerX(), r.centerY());
	}

	/** Holds a finger on the clock for ms, then lifts it. */
	static void hold(GameView v, long ms) {
		float x = v.gCollisionClock.centerX(), y = v.gCollisionClock.centerY();
		// The down time is kept for the up event, so its duration equals the hold.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		run(v, ms);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	static String digits(GameView v) {
		// The four edit digits as one string; "0101" means 01:01.
		return "" + field(v, "g10MinValue") + field(v, "g1MinValue") + field(v, "g10SecValue") + field(v, "g1SecValue");
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void job3TapStartsPausesDoubleTapResetsRingsAtZeroAndReloads() {
		GameView v = show(view(open(0)));
		assertEquals(-10000f, v.getTimerValue(), 0f);
		// Trace: a tap runs the timer, 3 s later 7000 is left; a tap pauses, and it holds at
		// -7000; another tap resumes it, and after 1 s 6000 is left; two quick taps reset it to
		// -10000.
		clock(v);
		run(v, 3000);
		assertEquals(7000f, v.getTimerValue(), 0f);
		clock(v);
		run(v, 2000);
		assertEquals(-7000f, v.getTimerValue(), 0f);
		clock(v);
		run(v, 1000);
		assertEquals(6000f, v.getTimerValue(), 0f);
		clock(v);
		clock(v);
		run(v, 1000);
		assertEquals(-10000f, v.getTimerValue(), 0f);

		MediaPlayer alarm = v.gTransient.sound_alarm;
		clock(v);
		// 9500 ms leaves 500 with no alarm; the next second crosses zero and the alarm plays.
		run(v, 9500);
		assertFalse(alarm.isPlaying());
		run(v, 1000);
		assertTrue(alarm.isPlaying());
		run(v, 9000);
		assertEquals(-9500f, v.gTimerValue, 0f);
		run(v, 1000);
		// By then the value has returned to a stopped -10000, and it stays there.
		assertEquals(-10000f, v.getTimerValue(), 0f);
		run(v, 1000);
		assertEquals(-10000f, v.getTimerValue(), 0f);
	}

	@Test
	public void job3ToothbrushWarnsAt91And61And31SecondsLeft() {
		GameView v = show(view(open(3)));
		MediaPlayer warning = v.gTransient.sound_warning;
		clock(v);
		for (int i = 0; i < 3; i++) {
			// The first step is 28500 + 1000, leaving 90500; each later step is 29000 + 1000 = 30
			// s, giving warnings below 91, 61 and 31 s left.
			run(v, i == 0 ? 28500 : 29000);
			assertFalse(warning.isPlaying());
			run(v, 1000);
			assertTrue("warning at " + v.gTimerValue, warning.isPlaying());
		}
		run(v, 29000);
		// 1500 left and no fourth warning.
		assertEquals(1500f, v.gTimerValue, 0f);
		assertFalse(warning.isPlaying());
		run(v, 1000);
		assertFalse(warning.isPlaying());
	}

	@Test
	public void job4TickIconTogglesTheTickAndTheChoiceIsKept() {
		FunTimerDisplay display = open(1);
		GameView v = show(view(display));
		clock(v);
		// The tick is checked on each of 13 whole seconds while running.
		for (int s = 0; s <= 12; s++) {
			assertTrue("tick at +" + s + " s", v.gTransient.sound_tick.isPlaying());
			run(v, 1000);
		}
		at(v, "gTickOnOffRect");
		assertFalse(v.gTransient.sound_tick.isPlaying());
		at(v, "gTickOnOffRect");
		assertTrue(v.gTransient.sound_tick.isPlaying());
		// A third tap leaves the tick off, and closing the screen stores tickonoff as false.
		at(v, "gTickOnOffRect");
		Host.hideSurface(v);
		close(display);
		assertFalse(display.getPreferences(Context.MODE_PRIVATE).getBoolean("tickonoff", true));

		GameView again = show(view(open(0)));
		clock(again);
		run(again, 1000);
		assertEquals(9000f, again.getTimerValue(), 0f);
		// A fresh screen for another row reads the stored choice, so it starts with the tick off.
		assertFalse(again.gTransient.sound_tick.isPlaying());
	}

	@Test
	public void job5EditTimeStepsWrapsSavesUndoesAndIsNotOfferedForToothbrush() {
		FunTimerDisplay display = open(0);
		// The list is stopped here so the later restart reloads its rows from the saved timers.
		screen(list).pause().stop();
		GameView v = show(view(display));
		at(v, "gEditTimeRect");
		assertTrue(v.IsEditTimeMode());
		// Trace from 0010: the tens of minutes wrap 0 to 9, the minutes 0 to 9, the tens of
		// seconds 1 to 0 to 5, and the seconds 0 to 9, giving 9959.
		for (String r : new String[] {"gTenMinMinusRect", "gMinsMinusRect", "gTenSecMinusRect", "gTenSecMinusRect", "gSecMinusRect"}) {
			at(v, r);
		}
		assertEquals("9959", digits(v));
		// Trace: 9 to 0 on the tens of minutes, minutes 9 to 0 to 1, tens of seconds 5 to 0,
		// seconds 9 to 0 to 1, giving 0101.
		for (String r : new String[] {"gTenMinPlusRect", "gMinsPlusRect", "gMinsPlusRect", "gTenSecPlusRect", "gSecPlusRect", "gSecPlusRect"}) {
			at(v, r);
		}
		assertEquals("0101", digits(v));
		at(v, "gDoneRect");
		assertFalse(v.IsEditTimeMode());
		// Done saves 61000 ms to the timer file and leaves the timer stopped there.
		assertEquals(61000, new TimerFileHandler().LoadTimer(0).time_line);
		assertEquals(-61000f, v.getTimerValue(), 0f);

		menu(display, Const.kMENU_EDIT_TIME);
		assertTrue(v.IsEditTimeMode());
		at(v, "gMinsPlusRect");
		// Cancel drops the extra minute, so edit mode reopens on 0101.
		at(v, "gCancelRect");
		assertFalse(v.IsEditTimeMode());
		at(v, "gEditTimeRect");
		assertEquals("0101", digits(v));
		at(v, "gSecPlusRect");
		// Back only leaves edit mode: the screen stays open and the pending second is not saved.
		display.onBackPressed();
		assertFalse(v.IsEditTimeMode());
		assertFalse(display.isFinishing());
		assertEquals(61000, new TimerFileHandler().LoadTimer(0).time_line);
		// The spot is kept so the same place can be tapped on the toothbrush screen, where editing
		// is not offered.
		RectF edit = field(v, "gEditTimeRect");
		Host.hideSurface(v);
		close(display);

		screen(list).restart().start().resume();
		idle();
		TextView time = list.getListView().getChildAt(0).findViewById(R.id.timeLine);
		assertEquals("01:01", time.getText().toString());

		FunTimerDisplay brush = open(3);
		RoboMenu menu = new RoboMenu(brush);
		brush.onCreateOptionsMenu(menu);
		brush.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(Const.kMENU_EDIT_TIME).isEnabled());
		GameView b = show(view(brush));
		tap(b, edit.centerX(), edit.centerY());
		assertFalse(b.IsEditTimeMode());
	}

	@Test
	public void job6LeavingARunningTimerSetsAnAlarmThatRingsAndClearsTheTimer() {
		FunTimerDisplay display = open(0);
		GameView v = show(view(display));
		clock(v);
		run(v, 3000);
		screen(display).pause();
		Host.hideSurface(v);
		// Pausing with 7000 left schedules one exact wake-up alarm at now + 7000, aimed at
		// SoundAlarm with the timer's image name as data.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(ShadowSystem.currentTimeMillis() + 7000, alarm.triggerAtTime);
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		Intent ring = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SoundAlarm.class.getName(), ring.getComponent().getClassName());
		assertEquals("sheep", ring.getDataString());
		screen(display).resume();
		// Resuming cancels that alarm.
		assertNull(alarms().peekNextScheduledAlarm());

		screen(display).pause();
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		// The fired alarm starts SoundAlarm through the application, and that screen is started
		// here.
		start(SoundAlarm.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertTrue(prefs("alarmsettings").getBoolean("alarmplay", false));

		screen(display).resume();
		show(v);
		run(v, 1000);
		// Back on the clock, the rung timer is cleared to 0 and stopped, and the alarmplay flag is
		// reset.
		assertEquals(0f, v.getTimerValue(), 0f);
		assertNotEquals(GameView.STATE_RUNNING, v.gTimerState);
		assertFalse(v.gTransient.sound_alarm.isPlaying());
		assertFalse(prefs("alarmsettings").getBoolean("alarmplay", false));

		clock(v);
		run(v, 1000);
		assertEquals(9000f, v.getTimerValue(), 0f);
		Host.hideSurface(v);
		close(display);
		// After closing, no alarm is left scheduled, even though the timer was running.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	/** Opens and closes a clock screen; returns the screen it started, if any. */
	Intent closedRun() {
		FunTimerDisplay display = open(0);
		close(display);
		return shadowOf(display).getNextStartedActivity();
	}

	@Test
	public void job7ClosingCountsRunsAndPromptsPastTheThreshold() {
		// The count goes 0 to 1 and 14 to 15 without a prompt; the run that makes 16 starts
		// RateApp.
		assertNull(closedRun());
		assertEquals(1, prefs("RateApp").getInt("apprun", 0));
		prefs("RateApp").edit().putInt("apprun", 14).commit();
		assertNull(closedRun());
		assertEquals(15, prefs("RateApp").getInt("apprun", 0));
		assertEquals(RateApp.class.getName(), closedRun().getComponent().getClassName());
		assertEquals(16, prefs("RateApp").getInt("apprun", 0));

		prefs("RateApp").edit().putInt("apprun", -1).commit();
		assertNull(closedRun());
		// A count of -1 is neither raised nor prompted.
		assertEquals(-1, prefs("RateApp").getInt("apprun", 0));
	}

	@Test
	public void tapsPairWithin400msLongPressesAreIgnoredAndATapPastZeroRestarts() {
		GameView v = show(view(open(0)));
		hold(v, 4100);
		// A 4100 ms hold is ignored; a 3900 ms hold still counts as a tap and starts the timer.
		assertEquals(-10000f, v.getTimerValue(), 0f);
		hold(v, 3900);
		run(v, 1000);
		assertEquals(9000f, v.getTimerValue(), 0f);
		clock(v);
		pass(350);
		clock(v);
		// Two taps 350 ms apart reset the timer to a stopped -10000.
		assertEquals(-10000f, v.getTimerValue(), 0f);
		run(v, 500);
		clock(v);
		run(v, 500);
		clock(v);
		// Taps 500 ms apart act singly: one starts, 500 ms run, and the next pauses at 9500 left.
		assertEquals(-9500f, v.getTimerValue(), 0f);

		MediaPlayer alarm = v.gTransient.sound_alarm;
		run(v, 500);
		clock(v);
		run(v, 10000);
		assertTrue(alarm.isPlaying());
		run(v, 2500);
		// Resumed with 9500 left, the timer crosses zero and rings; 2500 ms later the value is
		// -3000 and the alarm has stopped.
		assertEquals(-3000f, v.gTimerValue, 0f);
		assertFalse(alarm.isPlaying());
		clock(v);
		run(v, 1000);
		// A tap then restarts the full 10 s, and 9000 is left after a second.
		assertEquals(9000f, v.getTimerValue(), 0f);

		// A finger on the clock lifts first while one on the tick icon stays down: each taps where it was.
		RectF tick = field(v, "gTickOnOffRect");
		float x = v.gCollisionClock.centerX(), y = v.gCollisionClock.centerY();
		v.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 0, x, y));
		v.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, x, y, tick.centerX(), tick.centerY()));
		v.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 0, x, y, tick.centerX(), tick.centerY()));
		// Lifting the clock finger first neither starts the clock nor turns the tick off yet.
		assertNotEquals(GameView.STATE_RUNNING, v.gTimerState);
		assertTrue((Boolean) field(v, "gTickSoundOn"));
		v.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1, tick.centerX(), tick.centerY()));
		assertFalse((Boolean) field(v, "gTickSoundOn"));
		assertNotEquals(GameView.STATE_RUNNING, v.gTimerState);
	}

	@Test
	public void timeAwayIsDeductedOnceAndAStalledFrameCountsAtMost5s() {
		FunTimerDisplay display = open(2);
		GameView v = show(view(display));
		at(v, "gTickOnOffRect");
		clock(v);
		run(v, 2000);
		screen(display).pause();
		Host.hideSurface(v);
		// Two seconds of a 60 s timer have run before the screen is left.
		assertEquals(58000f, v.getTimerValue(), 0f);
		pass(30000);
		screen(display).resume();
		show(v);
		run(v, 3000);
		// 58000 minus 30000 away minus 3000 run is 25000, so the time away is taken off only once.
		assertEquals(25000f, v.getTimerValue(), 0f);
		pass(20000);
		Host.awaitFrames(v, 3);
		// 20000 ms pass with no frame drawn, but the next frame deducts only 5000.
		assertEquals(20000f, v.getTimerValue(), 0f);
	}

	@Test
	public void editDigitsRoundUpToWholeSecondsAndCapTensOfMinutes() {
		GameView v = view(open(0));
		GameView.GameThread thread = v.getThread();
		// 61001 ms rounds up to 62 s, shown as 01:02.
		thread.SetTimeString(61001);
		assertEquals("0102", digits(v));
		thread.SetTimeString(0);
		assertEquals("0000", digits(v));
		thread.SetTimeString(125 * 60000 + 1000);
		// 125 minutes and 1 second would need 12 tens of minutes; that digit is capped at 9,
		// giving 9501.
		assertEquals("9501", digits(v));
	}
}
