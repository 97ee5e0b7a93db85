/*
 * Lets the user choose a timer image from a horizontal strip of tiles: the app's own JPEGs, then
 * built-in drawables, then "noimage". Each tile's tag is the value it stands for. A tap shows that
 * value in the large preview and stores it in gSelectedFilename, which Next returns as the result
 * data. A camera or gallery pick goes first to EditImage, which is told to save at the path
 * EditItem puts in gFilename. When EditImage returns, onActivityResult reads gFilename again, puts
 * that file's tile first in the strip and selects it.
 */
package com.elralin.funtimer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Lets the user pick a timer image from own images, the built-in timer images and no image. It
 * returns the choice as the result intent's data: an icon_ drawable name for built-ins, the JPEG's
 * path for own images, "noimage" for none.
 */
public class ImagePicker extends Activity
{
	ImageView gImageViewMainSelected;
	LinearLayout gImageLinearLayout;
	HorizontalScrollView gScrollViewImages;

	AdHandler gAdHandler;

	String gFilename;		// JPEG that EditImage writes
	/**
	 * Tag of the current choice. It stays null until a tile is tapped, unless an edit intent
	 * supplied a value. Next sends it back, and null sends no data.
	 */
	String gSelectedFilename;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView below, because the
		// framework refuses feature requests once content is set.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		// This is set before LoadMainImageView runs in the last step of onCreate, so the value
		// given by the caller is the one previewed and kept.
		if(Intent.ACTION_EDIT.equals(intent.getAction()) && intent.getData() != null){
			// An edit request carries the current image so it starts selected.
			gSelectedFilename = intent.getData().toString();
		}

		setContentView(R.layout.image_picker);

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			ActionBar iactionBar = getActionBar();
			if(iactionBar != null){
				iactionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
				// A mask with value 0 clears both the up arrow and the title, leaving a bare bar
				// with the custom background.
				iactionBar.setDisplayOptions(0,ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
			}
		}

		// The ad view and the three views below can be looked up only after setContentView.
		gAdHandler = new AdHandler(this,(AdView)this.findViewById(R.id.adView));

		gImageLinearLayout = (LinearLayout)findViewById(R.id.scrollimages);
		gScrollViewImages = (HorizontalScrollView)findViewById(R.id.scrollviewimages);
		gImageViewMainSelected = (ImageView)findViewById(R.id.imageViewSelected);

		// Own images first, then the built-in images, then no image.
		GetImagesFromFile();
		LoadInternalImages();
		// With no edit data this receives null, and the preview falls back to the noimage
		// drawable.
		LoadMainImageView(gSelectedFilename);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The handler is set to null in onDestroy, so these calls skip it after it has been
		// released.
		if(gAdHandler != null){
			gAdHandler.DisplayAd();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(gAdHandler != null){
			gAdHandler.PauseAd();
		}
	}

	@Override
	protected void onDestroy()
	{
		if(gAdHandler != null){
			gAdHandler.Destroy();
			gAdHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, Const.kMENU_HELP, 0, R.string.helptitle).setIcon(R.drawable.but_questionmark);
		menu.add(0, Const.kMENU_ELRALIN, 0, R.string.elralin).setIcon(R.drawable.but_elralin);
		menu.add(0, Const.kMENU_RATE, 0, R.string.rate_app).setIcon(R.drawable.but_rate);
		menu.add(0, Const.kMENU_WEB_ELRALIN, 0, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case Const.kMENU_HELP:
			ShowHelp();
			return true;
		case Const.kMENU_ELRALIN:
			LaunchWebPage("market://search?q=pub:timer-studio");
			return true;
		case Const.kMENU_RATE:
			LaunchWebPage("market://details?id=" + Const.kPackageName);
			return true;
		case Const.kMENU_WEB_ELRALIN:
			LaunchWebPage("http://www.timer-studio.example/android/?funtimer");
			return true;
		}
		// Any other id is reported as not handled.
		return false;
	}

	public void ShowHelp()
	{
		Intent intent = new Intent(this, Help.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("4"));
		startActivity(intent);
	}

	public void LaunchWebPage(String uri)
	{
		try{
			// If no app can open the link, the exception is dropped and nothing happens.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		}
		catch(ActivityNotFoundException e){
		}
	}

	public void capture_pressed(View v)
	{
		// No output Uri is passed, so the picture returns in the result under kCAMERA_CAPTURE.
		StartForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Const.kCAMERA_CAPTURE);
	}

	public void existing_pressed(View v)
	{
		// Any app that supplies images can answer, and its Uri comes back under
		// kSELECT_IMAGE_GALLERY.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		StartForResult(intent, Const.kSELECT_IMAGE_GALLERY);
	}

	private void StartForResult(Intent intent, int requestCode)
	{
		// Shared by both pickers, so a device with no camera or gallery app simply ignores the
		// button.
		try{
			startActivityForResult(intent, requestCode);
		}
		catch(ActivityNotFoundException e){
		}
	}

	public void next_pressed(View v)
	{
		v.setBackgroundResource(R.drawable.button_selected);
		Intent intent = new Intent();
		if(gSelectedFilename != null){
			intent.setData(Uri.parse(gSelectedFilename));
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void cancel_pressed(View v)
	{
		v.setBackgroundResource(R.drawable.button_selected);
		// No setResult is called, so the caller gets RESULT_CANCELED and keeps its image.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a cancelled edit ends here, so no tile is added and the selection
		// stays the same.
		if(resultCode != RESULT_OK)
			return;

		switch (requestCode)
		{
		case Const.kSELECT_IMAGE_GALLERY:
			if(data != null)
				EditItem(data.getData());
			break;
		case Const.kCAMERA_CAPTURE:
			// Without an output Uri the camera hands back its picture as the "data" extra.
			if(data != null && data.getExtras() != null){
				Bitmap photo = (Bitmap)data.getExtras().get("data");
				// The file name never changes, so each capture overwrites the previous one before
				// it is handed to the editor.
				File file = new File(getCacheDir(), "camera" + Const.kSaveImageType);
				try{
					FileOutputStream fos = new FileOutputStream(file);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					// The stream is closed before EditItem so the file is complete when EditImage
					// reads it. An IOException means no editor is opened.
					fos.close();
					EditItem(Uri.fromFile(file));
				}
				catch(IOException e){
				}
			}
			break;
		case Const.kEDITED_IMAGE:
			// The new image goes first in the strip and is chosen.
			LoadImageViewFile(new File(gFilename), 0);
			LoadMainImageView(gFilename);
			// Index 0 put the new tile at the far left, so scrolling to 0 brings it into view.
			gScrollViewImages.smoothScrollTo(0, 0);
			break;
		}
	}

	public void EditItem(Uri data)
	{
		Intent i = new Intent(this, EditImage.class);
		i.setAction(Intent.ACTION_EDIT);
		// The target path is kept in a field because onActivityResult needs it once EditImage
		// finishes.
		gFilename = GetNextFreeFile();
		i.setData(data);
		i.putExtra(Const.kKEY_TYPE_OF_IMAGE, Const.kIMAGE_FROM_URI);
		i.putExtra(Const.kKEY_SAVE_FILENAME, gFilename);
		startActivityForResult(i, Const.kEDITED_IMAGE);
	}

	String getImageDir()
	{
		// Absolute path of a folder inside the app's private files directory.
		return getApplicationContext().getFilesDir().getPath() + "/" + Const.kSaveImageFolder;
	}

	/**
	 * Returns the first img_N.jpg that does not exist, creating the folder if needed.
	 */
	public String GetNextFreeFile()
	{
		File folder = new File(getImageDir());
		if(!folder.exists())
		{
			folder.mkdirs();
		}
		// The search starts at 1 and takes the first missing number, not the highest plus one.
		// With _1 and _3 present it returns _2, so a deleted number is used again.
		int i = 1;
		while(new File(folder, Const.kSaveImagePrefix + "_" + i + Const.kSaveImageType).exists())
		{
			i++;
		}
		return getImageDir() + "/" + Const.kSaveImagePrefix + "_" + i + Const.kSaveImageType;
	}

	public void GetImagesFromFile()
	{
		// The filter keeps only names of the form prefix_ and suffix that GetNextFreeFile
		// produces. listFiles returns null when the folder does not exist yet.
		File[] imagefiles = new File(getImageDir()).listFiles(new FilenameFilter()
		{
			public boolean accept(File f, String name)
			{
				return name.startsWith(Const.kSaveImagePrefix + "_") && name.endsWith(Const.kSaveImageType);
			}
		});
		if(imagefiles == null)
			return;		// no images or directory yet
		// Tiles follow whatever order the file system lists the files in, and index -1 appends
		// each one.
		for (int x=0; x < imagefiles.length; x++)
		{
			LoadImageViewFile(imagefiles[x], -1);
		}
	}

	/**
	 * Call order is display order after the own images: the default timers' images, then no image.
	 */
	private void LoadInternalImages()
	{
		// Each name is both the tile tag and the drawable looked up by name. "noimage" comes last,
		// so the empty choice is the final tile.
		String[] names = {"icon_sheep", "icon_duck", "icon_tractor", "icon_toothbrush", "icon_dog",
				"icon_rocket", "icon_teddy2", "icon_clock", "icon_frog", "icon_airplane", "icon_egg",
				"icon_car", "icon_flower", "icon_boat", "icon_cow", "icon_teddy", "icon_reindeer",
				"icon_snowman", "icon_santa", "noimage"};
		for (int x=0; x < names.length; x++)
		{
			ImageButton image = NewTile(names[x]);
			image.setBackgroundResource(getResources().getIdentifier(names[x], "drawable", Const.kPackageName));
			gImageLinearLayout.addView(image);
		}
	}

	private void LoadImageViewFile(File imageFile, int index)
	{
		ImageButton image = NewTile(imageFile.getPath());
		image.setImageBitmap(DecodeImageFile(imageFile.getPath()));
		// Index -1 appends; 0 inserts before all existing tiles.
		gImageLinearLayout.addView(image, index);
	}

	/**
	 * The tag holds what is returned when the tile is chosen.
	 */
	private ImageButton NewTile(String tag)
	{
		ImageButton image = new ImageButton(this);
		// Layout params are in pixels. For example, an image_size of 80 gives 120 x 120 tiles,
		// with any fraction truncated.
		int size = (int)(this.getResources().getInteger(R.integer.image_size)*1.5);
		image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setTag(tag);
		// The listener reads the tag from the clicked view, so one handler serves both drawable
		// tiles and file tiles.
		image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				LoadMainImageView((String)view.getTag());
			}
		});
		return image;
	}

	private Bitmap DecodeImageFile(String path)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 halves each side, so a 640x480 JPEG decodes to 320x240 and needs a
		// quarter of the memory. decodeFile gives null for a file it cannot decode.
		opts.inSampleSize = 2;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * A drawable name shows that drawable, a path its JPEG; anything else shows no image.
	 */
	private void LoadMainImageView(String imageFilename)
	{
		// The value is stored before any check, so one that matches neither a drawable nor a file
		// is still returned by Next while the preview shows noimage.
		gSelectedFilename = imageFilename;
		int image_id = 0;
		if(imageFilename != null)
			image_id = getResources().getIdentifier(imageFilename, "drawable", Const.kPackageName);
		if(image_id != 0)
			gImageViewMainSelected.setImageResource(image_id);
		else if(imageFilename != null && new File(imageFilename).exists())
			gImageViewMainSelected.setImageBitmap(DecodeImageFile(imageFilename));
		else
			gImageViewMainSelected.setImageResource(R.drawable.noimage);
	}
}
