/*
 * One test drives the sound picker through Robolectric from start to finish. It places one
 * recording and its description file in the app's Recordings folder and opens the picker with a
 * view intent. It then checks the order of the tile strip, plays, renames and deletes the
 * recording, and confirms that choosing no sound needs a dialog answer before the activity returns
 * it. A second picker, started with an edit intent on "cow", shows that built-in sound already
 * chosen and returns it unchanged on OK.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class SoundPickerTest extends AppCase {

	@Test
	public void recordingsComeFirstAndArePlayedRenamedAndDeletedSilenceAsksAndNextReturnsTheChoice() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Recordings");
		dir.mkdirs();
		File sound = new File(dir, "Alarm001.3gp");
		try (FileOutputStream out = new FileOutputStream(sound)) {
			// 2048 zero bytes, so the size line later reads "2.00 KB" (2048 / 1024).
			out.write(new byte[2048]);
		}
		// The description shares the recording's base name with a .txt ending; its trailing
		// newline must not reach the tile text.
		File name = new File(dir, "Alarm001.txt");
		Files.write(name.toPath(), "my song\n".getBytes());

		SoundPicker picker = start(SoundPicker.class, picker(new Intent(Intent.ACTION_VIEW)));
		LinearLayout strip = picker.findViewById(R.id.scrollimages);
		// 19 children: an untagged tile at 0, the recording at 1, then tagged built-in sounds from
		// "sheep" at 2 to "nosound" at 18.
		assertEquals(19, strip.getChildCount());
		assertNull(strip.getChildAt(0).getTag());
		// A recording's tile is tagged with its full file path, while built-in tiles carry a plain
		// name.
		assertEquals(sound.getPath(), strip.getChildAt(1).getTag());
		assertEquals("sheep", strip.getChildAt(2).getTag());
		assertEquals("nosound", strip.getChildAt(18).getTag());
		View tile = strip.getChildAt(1);
		assertEquals("my song", ((Button) tile).getText().toString());

		tile.performClick();
		assertEquals("Alarm001.3gp", text(picker, R.id.textViewFile));
		assertEquals("my song", text(picker, R.id.textViewDescription));
		// "2.0 secs" matches Host.SOUND_MS, the 2000 ms that Host.install makes every media source
		// report.
		assertEquals("2.0 secs", text(picker, R.id.textViewDuration));
		assertEquals("2.00 KB", text(picker, R.id.textViewSize));
		View play = picker.findViewById(R.id.imageButtonPlay);
		assertEquals(View.VISIBLE, play.getVisibility());
		// Play toggles: the first click starts the player and the second stops it.
		play.performClick();
		assertTrue(picker.gSoundPlayer.isPlaying());
		play.performClick();
		assertFalse(picker.gSoundPlayer.isPlaying());

		tile.performLongClick();
		// The long-press opens a menu, and its edit entry is picked by its resource string.
		choose(picker.getString(R.string.menu_edit_sound));
		AlertDialog rename = dialog();
		((EditText) shadowOf(rename).getView()).setText("lullaby");
		press(rename, DialogInterface.BUTTON_POSITIVE);
		// Renaming rewrites the .txt file, keeping a trailing newline, and updates both the tile
		// and the description view.
		assertEquals("lullaby\n", new String(Files.readAllBytes(name.toPath())));
		assertEquals("lullaby", ((Button) tile).getText().toString());
		assertEquals("lullaby", text(picker, R.id.textViewDescription));

		// Delete asks first; the positive answer removes the sound, its .txt file and its tile.
		picker.findViewById(R.id.button_delete).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(sound.exists());
		assertFalse(name.exists());
		assertNull(strip.findViewWithTag(sound.getPath()));

		strip.findViewWithTag("nosound").performClick();
		picker.findViewById(R.id.button_ok).performClick();
		// Choosing silence asks for confirmation: the negative answer leaves the picker open, and
		// the positive one finishes it with RESULT_OK and data "nosound".
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(picker.isFinishing());
		picker.findViewById(R.id.button_ok).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("nosound", shadowOf(picker).getResultIntent().getDataString());

		// With an edit intent the given built-in sound is already chosen; it has no file, so the
		// size text stays empty.
		SoundPicker edit = start(SoundPicker.class, picker(new Intent(Intent.ACTION_EDIT, Uri.parse("cow"))));
		assertEquals("moooo", text(edit, R.id.textViewDescription));
		assertEquals("2.0 secs", text(edit, R.id.textViewDuration));
		assertEquals("", text(edit, R.id.textViewSize));
		// Unlike "nosound", OK on a built-in sound returns at once without a dialog.
		edit.findViewById(R.id.button_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("cow", shadowOf(edit).getResultIntent().getDataString());
	}

	/** The intent FunTimerList starts the sound picker with. */
	private static Intent picker(Intent intent) {
		// setClass keeps the caller's action and data, so the picker still sees view or edit and
		// the sound to preselect.
		return intent.setClass(RuntimeEnvironment.getApplication(), SoundPicker.class);
	}
}
