/*
 * Exercises recording from the sound picker: the record tile's microphone request, the Record
 * screen's record, stop, play, name and OK controls, and where the result lands in the picker's
 * strip. The second test covers the 15-second limit, choosing the lowest free AlarmNNN name, and
 * the keep-recording question that leaving raises only after a take. Takes go to files/Recordings
 * as AlarmNNN.3gp, and OK adds an AlarmNNN.txt holding the typed name.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class RecordTest extends AppCase {

	@Test
	public void recordTileAsksForTheMicThenRecordStopPlayNameAndOkAddTheRecordingFirst() throws Exception {
		SoundPicker picker = start(SoundPicker.class,
				new Intent(RuntimeEnvironment.getApplication(), SoundPicker.class).setAction(Intent.ACTION_VIEW));
		LinearLayout strip = picker.findViewById(R.id.scrollimages);
		// Tile 0 is the record tile; tapping it without the mic permission asks for RECORD_AUDIO.
		strip.getChildAt(0).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
		assertEquals(Const.M_PERMISSIONS_REQUEST_MIC, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
		// The grant is given to the app first and then reported to the picker, which then starts
		// the recorder for a result.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		picker.onRequestPermissionsResult(104, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(Const.kSOUND_RECORDING, shadowOf(picker).peekNextStartedActivityForResult().requestCode);

		Record record = follow(picker);
		RecordView view = show((RecordView) record.findViewById(R.id.recordview));
		View rec = record.findViewById(R.id.buttonRecord);
		View play = record.findViewById(R.id.buttonPlay);
		View stop = record.findViewById(R.id.buttonStop);
		assertFalse(play.isEnabled());
		File sound = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Recordings/Alarm001.3gp");
		rec.performClick();
		stop.performClick();
		// Stopped at once, nothing was captured and the phone's recorder failed; the next take still records.
		sound.delete();
		rec.performClick();
		// While a take runs, record and play are disabled and stop is shown.
		assertFalse(rec.isEnabled());
		assertFalse(play.isEnabled());
		assertEquals(View.VISIBLE, stop.getVisibility());
		run(view, 1000);
		stop.performClick();
		assertEquals(4096, sound.length());
		assertEquals(View.INVISIBLE, stop.getVisibility());
		// Stopping hides stop and enables play, and playing then hides record.
		assertTrue(play.isEnabled());
		play.performClick();
		assertTrue(view.gSound.isPlaying());
		assertEquals(View.INVISIBLE, rec.getVisibility());

		((EditText) record.findViewById(R.id.SoundName)).setText("my tune");
		button(record, "OK").performClick();
		// The screen is paused before Alarm001.txt is read; the file holds the typed name and a
		// newline.
		screen(record).pause();
		assertEquals("my tune\n", new String(Files.readAllBytes(new File(sound.getParent(), "Alarm001.txt").toPath())));
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		assertEquals(sound.getPath(), shadowOf(record).getResultIntent().getDataString());

		giveResult(picker, record);
		// The new recording lands at index 1, right after the record tile, and its name shows as
		// the description.
		assertEquals(sound.getPath(), strip.getChildAt(1).getTag());
		assertEquals("my tune", ((TextView) picker.findViewById(R.id.textViewDescription)).getText().toString());
		picker.findViewById(R.id.button_ok).performClick();
		assertEquals(sound.getPath(), shadowOf(picker).getResultIntent().getDataString());
	}

	@Test
	public void stopsItselfAt15sReusesFreeNamesAndLeavingAsksOnlyWhenSomethingWasRecorded() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Recordings");
		dir.mkdirs();
		// With 001 and 003 taken, the proposed name is the lowest free one, Alarm002.
		new File(dir, "Alarm001.3gp").createNewFile();
		new File(dir, "Alarm003.3gp").createNewFile();
		Record record = start(Record.class, record());
		assertEquals("Alarm002", ((TextView) record.findViewById(R.id.SoundName)).getText().toString());
		RecordView view = show((RecordView) record.findViewById(R.id.recordview));
		View stop = record.findViewById(R.id.buttonStop);
		record.findViewById(R.id.buttonRecord).performClick();
		// At 14000 ms the take is still running; the next 1000 reaches 15 s, and it stops by
		// itself, enabling record and play again.
		run(view, 14000);
		assertEquals(View.VISIBLE, stop.getVisibility());
		run(view, 1000);
		idle();
		assertEquals(View.INVISIBLE, stop.getVisibility());
		assertTrue(record.findViewById(R.id.buttonRecord).isEnabled());
		assertTrue(record.findViewById(R.id.buttonPlay).isEnabled());
		File sound = new File(dir, "Alarm002.3gp");
		assertTrue(sound.exists());

		// The latest dialog is kept so the check below can tell whether Back opened a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		record.onBackPressed();
		AlertDialog ask = dialog();
		assertNotSame(before, ask);
		assertEquals(record.getString(R.string.keep_recording), shadowOf(ask).getMessage().toString());
		// Declining to keep the take cancels the screen and deletes the file.
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(record).getResultCode());
		assertTrue(record.isFinishing());
		assertFalse(sound.exists());

		// With nothing recorded, Cancel finishes at once, and the latest dialog is still the one
		// from before.
		Record empty = start(Record.class, record());
		before = ShadowAlertDialog.getLatestAlertDialog();
		button(empty, "Cancel").performClick();
		idle();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(empty.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
	}

	/** The intent SoundPicker starts the recorder with. */
	private static Intent record() {
		return new Intent(RuntimeEnvironment.getApplication(), Record.class).setAction(Intent.ACTION_VIEW);
	}
}
