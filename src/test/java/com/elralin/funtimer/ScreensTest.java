/*
 * Walks the app's screens to check the Help, About, store, rating and web links each one offers.
 * screens() builds the chain the app uses (list, clock, image picker, crop editor, sound picker,
 * recorder) by following each started activity, so a test gets live instances of all six. Rating
 * is driven by the RateApp preferences: with apprun at 15, closing the clock opens the rating
 * screen, and apppromo holds the threshold for the next prompt.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;

public class ScreensTest extends AppCase {

	@Test
	public void helpOpensOnTheCallersPageAndPagesWrap() {
		// Each screen's Help item names its page in the intent data. The clock gives two pages,
		// before and after edit-time mode, so list, clock, clock editing, images, crop, sounds and
		// record read 1 to 7.
		String pages = "";
		Activity[] screens = screens();
		for (Activity screen : screens) {
			pages += help(screen);
			if (screen instanceof FunTimerDisplay) {
				menu(screen, Const.kMENU_EDIT_TIME);
				pages += help(screen);
			}
		}
		assertEquals("1234567", pages);

		// screens[5] is the recorder, on the last page; Next wraps from 7 to 1, and Previous goes
		// back to 7.
		Help help = follow(screens[5]);
		assertPage(help, 7);
		click(help, "Next");
		assertPage(help, 1);
		click(help, "Previous");
		assertPage(help, 7);
		// A page past 7 leaves both the text and the page number empty.
		Help outside = start(Help.class, new Intent(Intent.ACTION_VIEW, Uri.parse("8")));
		assertEquals("", text(outside, R.id.helptext) + text(outside, R.id.helppageno));
	}

	@Test
	public void aboutShowsTheVersionAndItsLogoOpensTheWebPage() {
		FunTimerList list = launch();
		menu(list, 2);
		About about = follow(list);
		assertEquals("Version 1.0 (normal)", text(about, R.id.textVersion));
		// The logo is found as the button that shows the short URL string.
		click(about, about.getString(R.string.appynowsmallurl));
		Intent web = fired(about);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().startsWith("http://"));
	}

	@Test
	public void everyScreensMenuOpensStoreSearchRatingAndWebPage() {
		// With apprun at 15, closing the clock opens RateApp, so screens[1] can be followed there
		// below and its links checked too.
		prefs("RateApp").edit().putInt("apprun", 15).commit();
		Activity[] screens = screens();
		FunTimerList list = (FunTimerList) screens[0];
		menu(list, 3);
		Help help = follow(list);
		menu(list, 2);
		About about = follow(list);
		for (Activity screen : screens) {
			links(screen);
		}
		links(help);
		links(about);
		close(screens[1]);
		links(follow(screens[1]));
	}

	@Test
	public void rateAppDoublesItsThresholdRatesOrClosesAndPromotesOtherApps() {
		SharedPreferences prefs = prefs("RateApp");
		prefs.edit().putInt("apprun", 15).commit();
		FunTimerList list = launch();
		list.getListView().performItemClick(null, 0, 0);
		FunTimerDisplay clock = follow(list);
		close(clock);
		Intent shown = shadowOf(clock).peekNextStartedActivity();
		RateApp rate = follow(clock);
		// Opening the rating screen sets apppromo to 30, double the 15 runs, and shows the
		// promoted app's tile while that package is not installed.
		assertEquals(30, prefs.getInt("apppromo", 0));
		View promo = rate.findViewById(R.id.promoLinearLayout).findViewWithTag("com.elralin.babysoother");
		assertEquals(View.VISIBLE, promo.getVisibility());
		promo.performClick();
		assertEquals("market://details?id=com.elralin.babysoother", fired(rate).getDataString());
		click(rate, "No thanks");
		assertTrue(rate.isFinishing());

		// With apppromo at 600 the next threshold becomes 1000, and the now-installed package's
		// tile is hidden.
		prefs.edit().putInt("apppromo", 600).commit();
		PackageInfo soother = new PackageInfo();
		soother.packageName = "com.elralin.babysoother";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(soother);
		RateApp again = start(RateApp.class, shown);
		assertEquals(1000, prefs.getInt("apppromo", 0));
		assertEquals(View.GONE, again.findViewById(R.id.promoLinearLayout).findViewWithTag("com.elralin.babysoother").getVisibility());
		click(again, "Rate");
		// Rating sets apprun to -1 and opens this app's store page.
		assertEquals(-1, prefs.getInt("apprun", 0));
		assertEquals("market://details?id=com.elralin.funtimer", fired(again).getDataString());
		assertTrue(again.isFinishing());
	}

	/** The screens as the app joins them: list, clock, image picker, crop, sound picker, record. */
	private Activity[] screens() {
		FunTimerList list = launch();
		// Clicking the first list row opens the clock.
		list.getListView().performItemClick(null, 0, 0);
		FunTimerDisplay clock = follow(list);
		menu(list, 9);
		ImagePicker images = follow(list);
		click(images, "Gallery");
		IntentForResult gallery = shadowOf(images).getNextStartedActivityForResult();
		// The gallery result starts the crop editor, which stays open as one of the returned
		// screens.
		shadowOf(images).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		EditImage crop = follow(images);
		shadowOf(images).getNextStartedActivityForResult(); // the crop stays open
		images.findViewById(R.id.button_ok).performClick();
		// Returning the image to the list leads it on to the sound picker.
		giveResult(list, images);
		SoundPicker sounds = follow(list);
		// The mic is granted first, so tile 0 starts the recorder with no permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		((LinearLayout) sounds.findViewById(R.id.scrollimages)).getChildAt(0).performClick();
		Record record = follow(sounds);
		return new Activity[] {list, clock, images, crop, sounds, record};
	}

	/** The Help page the screen's Help item asks for. */
	private String help(Activity screen) {
		menu(screen, Const.kMENU_HELP);
		Intent intent = shadowOf(screen).peekNextStartedActivity();
		assertEquals(Help.class.getName(), intent.getComponent().getClassName());
		return intent.getDataString();
	}

	private void links(Activity screen) {
		String name = screen.getClass().getSimpleName();
		String[] uris = new String[3];
		// The three items must open the publisher search, this app's store page and a web page, in
		// that order.
		int[] ids = {Const.kMENU_ELRALIN, Const.kMENU_RATE, Const.kMENU_WEB_ELRALIN};
		for (int i = 0; i < 3; i++) {
			menu(screen, ids[i]);
			Intent intent = fired(screen);
			assertEquals(name, Intent.ACTION_VIEW, intent.getAction());
			uris[i] = intent.getDataString();
		}
		assertTrue(name + " " + uris[0], uris[0].startsWith("market://search?q=pub:"));
		assertEquals(name, "market://details?id=com.elralin.funtimer", uris[1]);
		assertTrue(name + " " + uris[2], uris[2].startsWith("http://"));

		// On a phone without a store app the store items do nothing, and the screen carries on.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(screen, Const.kMENU_ELRALIN);
		menu(screen, Const.kMENU_RATE);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
	}

	private static void assertPage(Help help, int page) {
		Resources res = help.getResources();
		String title = res.getString(res.getIdentifier("help_t" + page, "string", Const.kPackageName));
		String body = res.getString(res.getIdentifier("help_p" + page, "string", Const.kPackageName));
		// The page is expected to show help_tN, help_pN and "N / 7" in the subtitle, text and page
		// number views.
		assertEquals(title + "|" + body + "|" + page + " / 7",
				text(help, R.id.helpsubtitle) + "|" + text(help, R.id.helptext) + "|" + text(help, R.id.helppageno));
	}

	/** Clicks the button showing that text. */
	static void click(Activity screen, String label) {
		// findViewsWithText matches any view whose text contains the label in any case, so only a
		// Button with exactly that text is clicked. The looper is then idled so the click's
		// effects land, and the test fails when no button matches.
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
				view.performClick();
				idle();
				return;
			}
		}
		fail("no button " + label);
	}
}
