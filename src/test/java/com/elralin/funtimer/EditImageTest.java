/*
 * Drives the crop editor with touches, buttons and menu items on a 400x300 green JPEG. It checks
 * the bitmap centre, the scale and rotation labels, and what OK or Back leave in the result and on
 * disk. Each editor is started with the picture's URI and a save path, and its surface is shown
 * before any gesture. The second test writes gAppliedRot and gAppliedScale directly to reach the
 * wrap-around cases and the limits on dragging.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class EditImageTest extends AppCase {

	@Test
	public void dragPinchTurnStepResetInfoThenOkSavesTheCropAndBackSavesNothing() throws Exception {
		File picture = picture();
		File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images/img_1.jpg");
		EditImage edit = editor(picture, out);
		show((SurfaceView) edit.findViewById(R.id.surfaceViewImage));
		// The bitmap starts centred at (160, 200), as the reset below shows, so a 30/10 drag moves
		// its centre to (190, 210).
		drag(edit, 30, 10);
		assertEquals(190, edit.gBitmapX);
		assertEquals(210, edit.gBitmapY);

		touch(edit, MotionEvent.ACTION_DOWN, 110, 200, 0, 0, 1);
		// The second finger goes down with pointer index 1 packed into the action, so the fingers
		// start 100 pixels apart (110 to 210).
		touch(edit, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200, 2);
		// Spreading them to 85 and 235 makes the gap 150, a ratio of 1.5 to the starting 100, so
		// the label reads 150%.
		touch(edit, MotionEvent.ACTION_MOVE, 85, 200, 235, 200, 2);
		assertEquals("150%", text(edit, R.id.textViewScale));
		touch(edit, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 85, 200, 235, 200, 2);
		touch(edit, MotionEvent.ACTION_UP, 85, 200, 0, 0, 1);

		button(edit, "+90").performClick();
		assertEquals("90 degrees", text(edit, R.id.textViewRotation));
		// Tapping the rotation label turns back 10 degrees, so 90 becomes 80.
		edit.findViewById(R.id.textViewRotation).performClick();
		assertEquals("80 degrees", text(edit, R.id.textViewRotation));
		// -90 snaps down to the previous multiple of 90, so 80 goes to 0 rather than -10.
		button(edit, "-90").performClick();
		assertEquals("0 degrees", text(edit, R.id.textViewRotation));
		// Tapping the scale label steps it down 10 points, from 150% to 140%.
		edit.findViewById(R.id.textViewScale).performClick();
		assertEquals("140%", text(edit, R.id.textViewScale));

		// Menu.FIRST + 10 undoes the drag, pinch and turns at once and puts the centre back at
		// (160, 200).
		menu(edit, Menu.FIRST + 10);
		assertEquals("100%", text(edit, R.id.textViewScale));
		assertEquals("0 degrees", text(edit, R.id.textViewRotation));
		assertEquals(160, edit.gBitmapX);
		assertEquals(200, edit.gBitmapY);
		assertEquals(View.GONE, edit.findViewById(R.id.imageinfo).getVisibility());
		// Menu.FIRST + 9 reveals the info panel, which shows the source picture's size.
		menu(edit, Menu.FIRST + 9);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.imageinfo).getVisibility());
		assertEquals("400 x 300", text(edit, R.id.textViewInfo));

		drag(edit, 30, 10);
		button(edit, "+90").performClick();
		button(edit, "OK").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(edit.isFinishing());
		// The crop box is a square 214 pixels a side, so the saved JPEG is 214x214; the .txt
		// beside it holds the source path, centre x, centre y, the scale to three decimals and the
		// rotation, one per line.
		Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(out));
		assertEquals(214, saved.getWidth());
		assertEquals(214, saved.getHeight());
		assertArrayEquals(new String[] {picture.getPath(), "190", "210", "1.000", "90"},
				Files.readAllLines(new File(out.getParent(), "img_1.txt").toPath()).toArray());

		// A second editor that saves to img_2 is left with Back after a drag: it must cancel with
		// no result intent and write neither img_2.jpg nor img_2.txt.
		File other = new File(out.getParent(), "img_2.jpg");
		EditImage back = editor(picture, other);
		show((SurfaceView) back.findViewById(R.id.surfaceViewImage));
		drag(back, 30, 10);
		button(back, "Back").performClick();
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertNull(shadowOf(back).getResultIntent());
		assertFalse(other.exists());
		assertFalse(new File(out.getParent(), "img_2.txt").exists());

		// A picture deleted before the editor shows it leaves the editor as Back does.
		EditImage gone = editor(new File(picture.getParent(), "deleted.jpg"), other);
		show((SurfaceView) gone.findViewById(R.id.surfaceViewImage));
		assertTrue(gone.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gone).getResultCode());
	}

	@Test
	public void sampleSizeTurnAndStepWrapsAndDragIsPulledBackToCoverTheCrop() throws Exception {
		// For a 4000x3000 source and a 720x720 target calculateInSampleSize gives 4; a 400x300
		// source already fits, so it gives 1.
		BitmapFactory.Options big = new BitmapFactory.Options();
		big.outWidth = 4000;
		big.outHeight = 3000;
		assertEquals(4, EditImage.calculateInSampleSize(big, 720, 720));
		big.outWidth = 400;
		big.outHeight = 300;
		assertEquals(1, EditImage.calculateInSampleSize(big, 720, 720));

		EditImage edit = editor(picture(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "img.jpg"));
		show((SurfaceView) edit.findViewById(R.id.surfaceViewImage));
		// Each pair is the rotation set before +90 and the one expected after: +90 rounds up to
		// the next multiple of 90 and wraps 360 to 0, so 37 gives 90 and 300 gives 0.
		float[][] turns = {{37, 90}, {300, 0}};
		for (float[] turn : turns) {
			edit.gAppliedRot = turn[0];
			button(edit, "+90").performClick();
			assertEquals(turn[1], edit.gAppliedRot, 0f);
		}
		// -90 rounds down to the previous multiple of 90 and wraps below 0, so 37 gives 0 and 0
		// gives 270.
		turns = new float[][] {{37, 0}, {0, 270}};
		for (float[] turn : turns) {
			edit.gAppliedRot = turn[0];
			button(edit, "-90").performClick();
			assertEquals(turn[1], edit.gAppliedRot, 0f);
		}
		// A label tap wraps at the low end: 10 degrees turns to 350, and 10% scale jumps to 200%.
		edit.gAppliedRot = 10;
		edit.findViewById(R.id.textViewRotation).performClick();
		assertEquals("350 degrees", text(edit, R.id.textViewRotation));
		edit.gAppliedScale = 0.1f;
		edit.findViewById(R.id.textViewScale).performClick();
		assertEquals("200%", text(edit, R.id.textViewScale));

		// After a reset the drag is clamped so the 400x300 bitmap still covers the crop box; a
		// huge drag right and down stops with the left edge at 53 and the top at 93, a centre of
		// (253, 243).
		menu(edit, Menu.FIRST + 10);
		drag(edit, 1000, 1000);
		assertEquals(53 + 200, edit.gBitmapX);
		assertEquals(93 + 150, edit.gBitmapY);
		// A huge drag back stops with the right edge at 267 and the bottom at 307, so the crop box
		// spans 53 to 267 across and 93 to 307 down: the 214 square seen in the save.
		drag(edit, -2000, -2000);
		assertEquals(267 - 200, edit.gBitmapX);
		assertEquals(307 - 150, edit.gBitmapY);
	}

	/** A 400x300 photo, as a gallery or camera hands it over. */
	private static File picture() throws Exception {
		// The picture lives in the cache dir, on a different path from the files-dir folders the
		// editor saves into.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Starts the crop editor as ImagePicker.EditItem does. */
	private EditImage editor(File picture, File out) {
		// The output folder is created first so that the save on OK has somewhere to go.
		out.getParentFile().mkdirs();
		// The extras say the image comes from a URI and name the file the crop is written to.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImage.class)
				.setAction(Intent.ACTION_EDIT).setData(Uri.fromFile(picture))
				.putExtra(Const.kKEY_TYPE_OF_IMAGE, Const.kIMAGE_FROM_URI).putExtra(Const.kKEY_SAVE_FILENAME, out.getPath());
		return start(EditImage.class, intent);
	}

	/**
	 * One finger goes down at (100, 100), moves by dx and dy, and lifts.
	 */
	private static void drag(Activity edit, float dx, float dy) {
		touch(edit, MotionEvent.ACTION_DOWN, 100, 100, 0, 0, 1);
		touch(edit, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0, 0, 1);
		touch(edit, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0, 0, 1);
	}

	/** One or two fingers at (x0, y0) and (x1, y1). */
	private static void touch(Activity activity, int action, float x0, float y0, float x1, float y1, int fingers) {
		// A single-finger event carries only the first point, and the second pair is ignored.
		activity.onTouchEvent(fingers == 1 ? fingers(action, 0, x0, y0) : fingers(action, 0, x0, y0, x1, y1));
	}
}
