package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elralin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the app as a user does, with the phone's part from Host: screens start from the intents
 * the app fires, results go back through onActivityResult, dialogs are answered by their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	final List<SurfaceView> surfaces = new ArrayList<>();
	final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

	@Before
	public void installApp() {
		Host.install();
		FunTimerList.gTimerList = null;
		FunTimerList.gTimerListLength = 0;
	}

	/** Leaves every screen whose surface a test showed, so each drawing thread ends. */
	@After
	public void leaveSurfaces() throws InterruptedException {
		for (SurfaceView view : surfaces) {
			Host.hideSurface(view);
			if (view instanceof RecordView) {
				RecordView.RecordThread thread = ((RecordView) view).getThread();
				thread.setRunning(false);
				thread.interrupt();
				thread.join(10000);
			}
		}
	}

	/** Starts the app as the launcher does. */
	FunTimerList launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(Const.kPackageName);
		return start(FunTimerList.class, intent);
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/** The lifecycle of a screen the test started. */
	ActivityController<? extends Activity> screen(Activity activity) {
		return screens.get(activity);
	}

	/** Leaves a screen for good, as its back or close does. */
	void close(Activity activity) {
		activity.finish();
		screen(activity).pause().stop().destroy();
		idle();
	}

	/** Starts the screen that the last intent fired by this activity names. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T follow(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("no screen was started", intent);
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return start(cls, shadowOf(from).getNextStartedActivity());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The intent last fired by this activity. */
	Intent fired(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		return intent;
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	void giveResult(Activity caller, Activity finished) {
		assertTrue("the screen did not finish", finished.isFinishing());
		ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		ShadowActivity done = shadowOf(finished);
		shadowOf(caller).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
		idle();
	}

	/** Picks an item from the activity's options menu, as shown to the user. */
	void menu(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("no menu item " + id, item);
		assertTrue("menu item " + id + " is not offered", item.isVisible() && item.isEnabled());
		activity.onOptionsItemSelected(item);
		idle();
	}

	/** Long-presses a list row and picks the context menu entry with that title. */
	void longPress(ListView list, int position, String entry) {
		idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		choose(entry);
	}

	/** Picks an entry of the context menu that is showing. */
	void choose(String entry) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(dialog).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(entry)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no context entry " + entry);
	}

	static AlertDialog dialog() {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the phone's clock run on, with the main thread handling what falls due. */
	static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Shows a screen's surface and then gives its window focus, as the phone does once the surface
	 * is drawn; tracks it so the test leaves it.
	 */
	<V extends SurfaceView> V show(V view) {
		Host.showSurface(view, 320, 400);
		if (view instanceof GameView) {
			Host.awaitFrames(view, 1);
		}
		view.onWindowFocusChanged(true);
		surfaces.add(view);
		return view;
	}

	/** Lets the clock run in steps of at most a second, each one drawn by the view's thread. */
	static void run(SurfaceView view, long ms) {
		while (ms > 0) {
			long step = Math.min(ms, 1000);
			pass(step);
			Host.awaitFrames(view, 3);
			ms -= step;
		}
	}

	/** A finger's quick tap at (x, y), now on the phone's clock. */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Fingers with ids first, first + 1, ... at the points x0, y0, x1, y1, ..., now on the phone's clock. */
	static MotionEvent fingers(int action, int first, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = first + i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	/** A private field the test reads to find where the view laid something out. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The one view on the screen that shows this text. */
	static View button(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals("buttons " + text, 1, found.size());
		return found.get(0);
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	static File timerFile(int id) {
		return new File(Host.DATA, "timers_list_" + id + ".xml");
	}
}
