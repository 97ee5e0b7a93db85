package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TimerListTest extends AppCase {

	@Test
	public void plusMakesAnOwnTimerFromImageSoundAndTitle() {
		FunTimerList list = launch();
		menu(list, 9);
		ImagePicker images = follow(list);
		LinearLayout strip = images.findViewById(R.id.scrollimages);
		strip.findViewWithTag("icon_duck").performClick();
		images.findViewById(R.id.button_ok).performClick();
		giveResult(list, images);

		SoundPicker sounds = follow(list);
		LinearLayout soundStrip = sounds.findViewById(R.id.scrollimages);
		soundStrip.findViewWithTag("cow").performClick();
		sounds.findViewById(R.id.button_ok).performClick();
		giveResult(list, sounds);

		AlertDialog title = dialog();
		((EditText) shadowOf(title).getView()).setText("my cow");
		press(title, DialogInterface.BUTTON_POSITIVE);

		TimerObject saved = new TimerFileHandler().LoadTimer(1000);
		assertEquals("icon_duck;cow", saved.icon_line);
		assertEquals("my cow", saved.text_line);
		assertEquals(30000, saved.time_line);
		ListView rows = list.getListView();
		idle();
		assertEquals("my cow", ((TextView) rows.getChildAt(0).findViewById(R.id.textLine)).getText().toString());

		longPress(rows, 0, "Delete");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(!timerFile(1000).exists());
	}
}
