/*
 * Checks the image picker, whether reached from menu item 9 of the timer list or started directly.
 * It covers the strip of choices, what OK and Cancel return, and the gallery and camera paths.
 * Both of those paths go through the crop editor, after which the new file comes first in the
 * strip and is selected. Images are plain blue JPEGs, either written to files/images or served
 * through a registered content URI, and each editor's result is handed back to the picker.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImagePickerTest extends AppCase {

	@Test
	public void stripOffersOwnBuiltInAndNoImageAndNextReturnsTheChoice() throws Exception {
		// A saved image in files/images is listed ahead of the built-in icons.
		File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images/img_1.jpg");
		own.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(own)) {
			out.write(jpeg(40, 30));
		}
		FunTimerList list = launch();
		menu(list, 9);
		ImagePicker picker = follow(list);
		LinearLayout strip = picker.findViewById(R.id.scrollimages);
		// There are 21 tiles: the one saved image at index 0, built-in icons from index 1, and
		// "noimage" last at 20.
		assertEquals(21, strip.getChildCount());
		assertEquals(own.getPath(), strip.getChildAt(0).getTag());
		assertEquals("icon_sheep", strip.getChildAt(1).getTag());
		assertEquals("noimage", strip.getChildAt(20).getTag());
		// The last tap wins: after the duck and then the saved image, the saved image is both
		// shown and returned; it is shown 20 pixels wide, half the file's 40.
		strip.findViewWithTag("icon_duck").performClick();
		strip.getChildAt(0).performClick();
		assertEquals(20, selected(picker).getWidth());
		picker.findViewById(R.id.button_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(own.getPath(), shadowOf(picker).getResultIntent().getData().toString());

		// With a VIEW intent the tapped "noimage" tile is returned; with an EDIT intent whose data
		// names icon_sheep, OK returns it with no tap at all.
		assertEquals("noimage", pickAndNext(new Intent(Intent.ACTION_VIEW), "noimage"));
		assertEquals("icon_sheep", pickAndNext(new Intent(Intent.ACTION_EDIT, Uri.parse("icon_sheep")), null));

		// Cancel after a tap returns RESULT_CANCELED and no intent, so the tap is dropped.
		ImagePicker cancelled = start(ImagePicker.class, picker(new Intent(Intent.ACTION_VIEW)));
		strip = cancelled.findViewById(R.id.scrollimages);
		strip.findViewWithTag("icon_cow").performClick();
		button(cancelled, "Cancel").performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent());
	}

	@Test
	public void galleryAndCameraLeadToTheCropEditorAndTheNewImageIsFirstAndChosen() throws Exception {
		FunTimerList list = launch();
		menu(list, 9);
		ImagePicker picker = follow(list);
		button(picker, "Gallery").performClick();
		ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		assertEquals("image/*", asked.intent.getType());
		assertEquals(Const.kSELECT_IMAGE_GALLERY, asked.requestCode);

		Uri photo = Uri.parse("content://media/external/images/media/7");
		byte[] bytes = jpeg(400, 300);
		// The shadow content resolver serves the photo's bytes, because the content URI points at
		// no real provider.
		shadowOf(picker.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
		shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(photo));
		idle();
		String images = RuntimeEnvironment.getApplication().getFilesDir() + "/images/";
		Intent edit = shadowOf(picker).peekNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(photo, edit.getData());
		// The crop editor is told to save as img_1.jpg here; the later camera capture gets
		// img_2.jpg.
		assertEquals(images + "img_1.jpg", edit.getStringExtra("filename"));
		assertEquals(2001, edit.getIntExtra("imagetype", 0));
		EditImage editor = follow(picker);
		show((SurfaceView) editor.findViewById(R.id.surfaceViewImage));
		button(editor, "OK").performClick();
		// Handing the editor's OK result back puts the new file first and selects it; its
		// 214-pixel crop shows 107 wide, again half its width.
		giveResult(picker, editor);

		LinearLayout strip = picker.findViewById(R.id.scrollimages);
		assertEquals(images + "img_1.jpg", strip.getChildAt(0).getTag());
		// The count stays 21 because in this run the built-ins and "noimage" fill the other 20
		// tiles.
		assertEquals(21, strip.getChildCount());
		assertEquals(107, selected(picker).getWidth());

		button(picker, "Camera").performClick();
		asked = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		assertEquals(Const.kCAMERA_CAPTURE, asked.requestCode);
		Bitmap shot = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		// The camera hands back only a bitmap in the "data" extra; the picker writes it to a file
		// and gives the crop editor a file: URI to it, checked here by decoding it back at 160
		// wide.
		shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		idle();
		edit = fired(picker);
		assertEquals(EditImage.class.getName(), edit.getComponent().getClassName());
		assertEquals("file", edit.getData().getScheme());
		assertEquals(160, BitmapFactory.decodeStream(new FileInputStream(edit.getData().getPath())).getWidth());
		assertEquals(images + "img_2.jpg", edit.getStringExtra("filename"));

		// The capture's crop is never finished, so OK still returns img_1.
		picker.findViewById(R.id.button_ok).performClick();
		assertEquals(images + "img_1.jpg", shadowOf(picker).getResultIntent().getData().toString());
	}

	/**
	 * Starts a picker with the given intent and taps the tag if one is given. It checks that the
	 * shown drawable is the resource named by the tag, or by the intent's data when there is data,
	 * and returns what OK sends back.
	 */
	private String pickAndNext(Intent intent, String tag) {
		ImagePicker picker = start(ImagePicker.class, picker(intent));
		if (tag != null) {
			((LinearLayout) picker.findViewById(R.id.scrollimages)).findViewWithTag(tag).performClick();
		}
		int shown = shadowOf(((ImageView) picker.findViewById(R.id.imageViewSelected)).getDrawable()).getCreatedFromResId();
		assertEquals(picker.getResources().getIdentifier(intent.getData() == null ? tag : intent.getDataString(),
				"drawable", Const.kPackageName), shown);
		picker.findViewById(R.id.button_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getDataString();
	}

	private static Intent picker(Intent intent) {
		return intent.setClass(RuntimeEnvironment.getApplication(), ImagePicker.class);
	}

	private static Bitmap selected(Activity picker) {
		return ((BitmapDrawable) ((ImageView) picker.findViewById(R.id.imageViewSelected)).getDrawable()).getBitmap();
	}


	/**
	 * Encodes a solid blue bitmap of the given size as a quality-90 JPEG.
	 */
	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
