/*
 * Tests the ad consent form, the ad notice and AdHandler's retry rules, using AppCase to launch
 * FunTimerList and answer its dialogs. Stored consent lives in the "consent" preferences under
 * "status". The banner's text, read from the adView as a TextView, shows which kind of ad was
 * asked for.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class AdsTest extends AppCase {

	@Test
	public void unknownConsentShowsTheFormWhoseChoiceSwitchesTheBanner() {
		// No consent is stored yet, so launching shows the form.
		FunTimerList list = launch();
		AlertDialog form = dialog();
		press(form, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Ad: non-personalized", banner(list));

		// The menu item with id 12 opens the form again as a new dialog, and its answer replaces
		// the earlier one.
		menu(list, 12);
		AlertDialog again = dialog();
		assertNotSame(form, again);
		press(again, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ad: personalized", banner(list));
	}

	@Test
	public void adNoticeShowsOnEveryStartUntilOkIsPressed() {
		FunTimerList first = launch();
		// notices() counts every notice shown since the test began. That is 1 after the first
		// launch and 2 after the second; after OK, the third launch adds none and the count stays
		// 2.
		assertEquals(1, notices().size());
		close(first);
		FunTimerList second = launch();
		List<AlertDialog> shown = notices();
		assertEquals(2, shown.size());
		Button ok = shown.get(1).getButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("OK, Got it!", ok.getText().toString());
		ok.performClick();
		close(second);
		launch();
		assertEquals(2, notices().size());
	}

	@Test
	public void storedConsentIsUsedWithoutTheForm() {
		// isFirstRun is set to false and a status is stored, and each launch is then expected to
		// show no dialog at all.
		prefs("localPreferences").edit().putBoolean("isFirstRun", false).commit();
		String[][] cases = {{"NON_PERSONALIZED", "Ad: non-personalized"}, {"PERSONALIZED", "Ad: personalized"}};
		for (String[] c : cases) {
			prefs("consent").edit().putString("status", c[0]).commit();
			FunTimerList list = launch();
			idle();
			assertNull(c[0], ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(c[0], c[1], banner(list));
		}
	}

	@Test
	public void failedLoadRetriesThreeTimesUntilDisplayAdAndNotAfterDestroy() {
		Application app = RuntimeEnvironment.getApplication();
		prefs("consent").edit().putString("status", "PERSONALIZED").commit();
		FailingAdView view = new FailingAdView(app);
		AdHandler ads = new AdHandler(app, view);
		// idle lets any retries posted to the main looper run before the count is read.
		idle();
		assertEquals("the first load and three retries", 4, view.loads);
		ads.DisplayAd();
		assertEquals(8, view.loads);
		ads.Destroy();
		ads.DisplayAd();
		ads.onAdFailedToLoad(0);
		assertEquals(8, view.loads);
	}

	/** An ad view whose every load fails, counting the loads. */
	static class FailingAdView extends AdView {
		/**
		 * Captured so loadAd can report a failure straight back to the AdHandler that registered
		 * it.
		 */
		AdListener listener;
		int loads;

		FailingAdView(Context context) {
			super(context);
		}

		@Override
		public void setAdListener(AdListener listener) {
			this.listener = listener;
		}

		@Override
		public void loadAd(AdRequest request) {
			loads++;
			listener.onAdFailedToLoad(3);
		}
	}

	static String banner(FunTimerList list) {
		// In the test setup the ad view is a TextView, whose text shows the request kind.
		return ((TextView) list.findViewById(R.id.adView)).getText().toString();
	}

	static List<AlertDialog> notices() {
		// Pending dialogs are shown first; only those titled as the ad notice are kept.
		idle();
		List<AlertDialog> found = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& "For your information".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				found.add((AlertDialog) dialog);
			}
		}
		return found;
	}
}
