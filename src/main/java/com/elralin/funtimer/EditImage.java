/*
 * An Android activity that lets the user drag, pinch-zoom and rotate a picture behind a fixed
 * square crop frame, then writes the framed part as a JPEG to a filename given by the launching
 * intent. onCreate reads the source URI, filename and any earlier placement from the intent, then
 * lets a recognised EXIF orientation set the starting rotation. surfaceChanged decodes a
 * downsampled bitmap and, on its first accepted call, builds the crop region and the grey bands
 * around it. Touch and button handlers change the shared position, scale and rotation fields and
 * call Draw, which renders through a matrix and clamps the position so the image covers the crop
 * region. clickOK runs save_bitmap, which applies the same transform to the bitmap, crops it and
 * falls back to save_bitmap_optimised when memory runs out.
 */
package com.elralin.funtimer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EditImage extends Activity 
			implements 
				SurfaceHolder.Callback
{
	/**
	 * Decoded, downsampled picture; null until surfaceChanged decodes it and again after
	 * surfaceDestroyed recycles it, and Draw does nothing while it is null.
	 */
	Bitmap gBitmap;
	/**
	 * Source picture taken from an ACTION_EDIT intent; getFileName rewrites it to a file URI when
	 * it has no scheme.
	 */
	Uri gUri;
	int gBitmapH=0;
	int gBitmapW=0;
	/**
	 * Surface coordinates where Draw places the image centre; a value of 0 from the intent is
	 * treated as unset and replaced by the surface centre in surfaceChanged.
	 */
	int gBitmapX=0;
	int gBitmapY=0;
	
	String gFilename;
	
	/**
	 * One-shot flag so placement defaults, minimum zoom and crop geometry are computed only on the
	 * first accepted surfaceChanged.
	 */
	boolean gInitialiseXY=true;
	
	private SurfaceHolder gSurfaceHolder;
	private SurfaceView gSurfaceView;
	
	/**
	 * Re-entry guard: a Draw call made while another is running returns at once.
	 */
	boolean gDrawInProgress = false;
	
	TextView gTextViewScale;
	TextView gTextViewRotation;
	TextView gTextViewInfo;
	
	
	/**
	 * clickToggleZoomRotate flips both flags together, so a two-finger move either rotates or
	 * zooms, never both.
	 */
	boolean gFreeRotate = false;
	boolean gZoomEnabled = true;
	
	//Crop region
	Rect gRectCropRegion;
	/**
	 * Four translucent bands covering the surface outside the crop region: top, bottom, left and
	 * right.
	 */
	Rect gRectGrey1;
	Rect gRectGrey2;
	Rect gRectGrey3;
	Rect gRectGrey4;
	Paint gPaintCropRegion;
	Paint gPaintRectGrey;
	
	/**
	 * Last accepted surface size, used by ResetImage to centre the picture.
	 */
	int gSurfaceWidth;
	int gSurfaceHeight;
	
	/**
	 * Set by clickOK and clickBack; once true, Draw no longer touches the surface.
	 */
	boolean gFinishing=false;
	
	AdHandler gAdHandler;
	
	/**
	 * Builds the UI and reads the editing request; window features are requested before
	 * setContentView because they cannot be added after the content is set.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		   getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		else
			 requestWindowFeature(Window.FEATURE_NO_TITLE);
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Intent intent = getIntent();
		// Only an edit intent supplies a source and a previous placement; rotation defaults to 0,
		// offsets to 0 (meaning centred) and scale to 1.
		if (Intent.ACTION_EDIT.equals(intent.getAction())) 
		{
			gUri = intent.getData();
			
			gFilename = intent.getStringExtra(Const.kKEY_SAVE_FILENAME);
			
			gAppliedRot = intent.getFloatExtra(Const.kKEY_ROT,0);
			gBitmapX = intent.getIntExtra(Const.kKEY_DX,0);
			gBitmapY = intent.getIntExtra(Const.kKEY_DY,0);
			gAppliedScale = intent.getFloatExtra(Const.kKEY_SCALE,1);
		}
		
	    setContentView(R.layout.edit_image);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			final ActionBar actionBar = getActionBar();
			if (actionBar != null)
			{
				actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
				actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
			}
		}
		gAdHandler = new AdHandler(this,(AdView)findViewById(R.id.adView));
		           
	    gTextViewScale = (TextView) findViewById(R.id.textViewScale);
	    gTextViewRotation = (TextView) findViewById(R.id.textViewRotation);
	    gTextViewInfo = (TextView) findViewById(R.id.textViewInfo);
	    
	    gPaintRectGrey = new Paint();
	    gPaintRectGrey.setColor(Color.LTGRAY);
	    gPaintRectGrey.setAlpha(136);
	    
	    gPaintCropRegion = new Paint();
	    gPaintCropRegion.setColor(Color.RED);
	    gPaintCropRegion.setStrokeWidth(1);
	    gPaintCropRegion.setStyle(Paint.Style.STROKE);
	    
	    gSurfaceView = (SurfaceView) findViewById(R.id.surfaceViewImage);
		gSurfaceHolder = gSurfaceView.getHolder();
		gSurfaceHolder.addCallback(this);
		
		gFrameInfo = (FrameLayout)findViewById(R.id.imageinfo);
		
		// Runs after the rotation extra is read, so a recognised EXIF orientation replaces it, and
		// the value it leaves becomes the rotation ResetImage returns to.
		autorotate_image();
	   
		display_imageinfo();
		display_scale();
		display_rotation();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (gAdHandler != null)	gAdHandler.DisplayAd();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if (gAdHandler != null)	gAdHandler.PauseAd();
	}
	
	@Override
	protected void onDestroy()
	{
		// The handler is cleared so lifecycle calls arriving after destruction skip it.
		if (gAdHandler != null)
		{
			gAdHandler.Destroy();
			gAdHandler = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		menu.add(Menu.NONE, Const.kMENU_HELP, Menu.NONE, R.string.helptitle).setIcon(R.drawable.but_questionmark);		
		menu.add(Menu.NONE, Const.kMENU_SHOW_INFO, Menu.NONE, R.string.menu_showinfo).setIcon(R.drawable.but_i);
		menu.add(Menu.NONE, Const.kMENU_RESET_IMAGE, Menu.NONE, R.string.menu_reset).setIcon(R.drawable.but_warning);
		menu.add(Menu.NONE, Const.kMENU_ELRALIN, Menu.NONE, R.string.elralin).setIcon(R.drawable.but_elralin);
		
		menu.add(Menu.NONE, Const.kMENU_RATE, Menu.NONE, R.string.rate_app).setIcon(R.drawable.but_rate);
		menu.add(Menu.NONE, Const.kMENU_WEB_ELRALIN, Menu.NONE, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) 
		{
				case Const.kMENU_ELRALIN:
					ShowElraLin();
					return true;
				case Const.kMENU_RATE:
					RateApp();
					return true;
				case Const.kMENU_HELP:
					ShowHelp();
					return true;	
				case Const.kMENU_WEB_ELRALIN:
					LaunchWebPage("http://www.maker.example/android/?funtimer");
					return true;
				case Const.kMENU_EXIT:
					ShutDown();
					return true;
				case Const.kMENU_SHOW_INFO:
					// Toggles the info frame between GONE and VISIBLE; display_imageinfo applies
					// the new state.
					if (gShowImageInfo == View.GONE)
						gShowImageInfo = View.VISIBLE;
					else
						gShowImageInfo = View.GONE;
					display_imageinfo();
					return true;
				case Const.kMENU_RESET_IMAGE:
					ResetImage();
					return true;
		}
		return false;
	}
	
	public void ShutDown()
	{
		finish();
	}
	
	public void ShowHelp()
	{
		Intent intent = new Intent(this, Help.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("5"));
        startActivity(intent);
	}

	public void ShowElraLin()
	{
		LaunchWebPage("market://search?q=pub:example-publisher");
	}

	public void RateApp()
	{
		LaunchWebPage("market://details?id=" + Const.kPackageName);
	}

	/**
	 * Opens the address with any matching app; when no app can handle it the request is dropped
	 * without feedback.
	 */
	public void LaunchWebPage(String inAddress) 
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(inAddress));
		try
		{
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Finds the power-of-two sample size by halving both dimensions first and doubling while both
	 * halved sizes, divided by the sample, still exceed the request. An image no larger than the
	 * request on either side gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Example: 4000x3000 with a 720x720 request gives ratios 2000 and 1500; sample 2 keeps
	    // 1000 and 750 above 720, sample 4 gives 500 and 375, so 4 is returned and the decode is
	    // about 1000x750.
	    if (height > reqHeight || width > reqWidth) {
	    	final int heightRatio = height / 2;
	        final int widthRatio = width / 2;
	        // Largest power of two that keeps both dimensions larger than the
	        // requested height and width.
	        while (heightRatio/inSampleSize > reqHeight && widthRatio/inSampleSize > reqWidth)
	        	inSampleSize *= 2;
	    }

	    return inSampleSize;
	}
	
	/**
	 * Decodes a picture no smaller than the requested size on both sides, by a bounds-only pass
	 * followed by a sampled pass; returns null when nothing could be decoded, which surfaceChanged
	 * answers by retrying smaller.
	 */
	public Bitmap decodeSampledBitmapFromUri(Uri uri, Rect selectionRect, int reqWidth, int reqHeight) 
	{
		Bitmap bm = null;
		InputStream inStream = null;
		
		try 
		{
			inStream = getContentResolver().openInputStream(uri);
			
		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    // The Rect argument goes to decodeStream as its padding output; every caller here
		    // passes null. This pass decodes no pixels and fills only outWidth and outHeight.
		    BitmapFactory.decodeStream(inStream, selectionRect, options);
		    
		    try 
			{
		    	if (inStream != null)
		    	{
		    		inStream.close();
		    	}
			} catch (IOException e) {}
			
			// The first pass consumed the stream, so a fresh stream is opened for the real decode.
			inStream = getContentResolver().openInputStream(uri);
			
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		    
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    bm = BitmapFactory.decodeStream(inStream,selectionRect, options);
		} 
		catch (FileNotFoundException fnfe) 
		{
			// fall back to a plain decode below
		}
		finally 
		{
		    // When the sampled decode produced no bitmap, one more decode without options is tried
		    // on the current stream; the stream is closed in every case.
		    if (bm == null)
		    	bm = BitmapFactory.decodeStream(inStream);
		    
			if (inStream != null) 
			{
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
		return bm;
	}

	
	
	/**
	 * Gesture states: DRAG follows one finger, ZOOM starts only when a second finger lands far
	 * enough from the first.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	
	/**
	 * Minimum finger spacing in pixels before a two-finger gesture starts or a spacing change is
	 * applied.
	 */
	private static final float MOVEMENT_THRESHOLD = 10f;
		
	private int gMode = MODE_NONE;
	
	PointF gStart = new PointF();
	PointF gMid = new PointF();
	float gOldDist = 1f;
	
	/**
	 * Finger-line angle captured when the second finger lands; rotation moves are measured from
	 * it.
	 */
	float gStartRot = 0f;
	float gAppliedRot = 0f;
	/**
	 * Rotation used by the last Draw, compared with gAppliedRot to limit redraws during free
	 * rotation.
	 */
	float gDrawnRot = 0f;
	float gAppliedScale = 1f;
	
	/**
	 * Placement captured at the start of each gesture; moves apply their total change to these
	 * values so rounding does not accumulate across events.
	 */
	float gBaselineDx=0;
	float gBaselineDy=0;
	float gBaselineAppliedRot = 0f;
	float gBaselineAppliedScale = 1f;
	
	private static final float SCALING_MAX_LIMIT = 3f; //Allow scaling up to 3x only
	private static final boolean LIMIT_MIN_ZOOM = true;
	/**
	 * Set in surfaceChanged to crop width divided by the shorter bitmap side, so at minimum pinch
	 * zoom the shorter side just spans the crop frame.
	 */
	float gMinZoom = 0.0f;
	
	private static final float ROTATION_DISPLAY_THRESHOLD = 1.0f;
	
	private static final boolean SNAP_ROTATE = true;
	
    float[] gLastEvent = null;
    
	/**
	 * Consumes every touch event and turns gestures into placement changes, redrawing as they
	 * happen.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) 
	{
       switch (event.getAction() & MotionEvent.ACTION_MASK) 
       {
             case MotionEvent.ACTION_DOWN:
            	 // A new gesture snapshots the current placement so a drag moves by finger
            	 // displacement from this point.
            	 gBaselineAppliedScale = gAppliedScale;
            	 gBaselineAppliedRot = gAppliedRot;
            	 
            	 gBaselineDx = gBitmapX;
            	 gBaselineDy = gBitmapY;
            	 
            	 gStart.set(event.getX(), event.getY());
                 gMode = MODE_DRAG;
                 break;
             
             // Lifting either of two fingers ends the gesture; the remaining finger does nothing
             // until a new first touch.
             case MotionEvent.ACTION_POINTER_UP:
                 gMode = MODE_NONE;
                 break;
                 
             case MotionEvent.ACTION_POINTER_DOWN:
            	 gOldDist = spacing(event);
                 // Fingers closer than the threshold leave the mode at DRAG, so the move keeps
                 // dragging with the first finger.
                 if (gOldDist > MOVEMENT_THRESHOLD) 
                 {
                	 gBaselineAppliedScale = gAppliedScale;
                	 gBaselineAppliedRot = gAppliedRot;
                	 
                	 gBaselineDx = gBitmapX;
                	 gBaselineDy = gBitmapY;
                	 
                	 midPoint(gMid, event);
                	 gMode = MODE_ZOOM;
                 }
                 
                 // Finger positions and angle are recorded even when zoom did not start; a
                 // non-null array enables free rotation on later moves.
                 gLastEvent = new float[4];
                 gLastEvent[0] = event.getX(0);
                 gLastEvent[1] = event.getX(1);
                 gLastEvent[2] = event.getY(0);
                 gLastEvent[3] = event.getY(1);
                 gStartRot = rotation(event);
                 break;

             case MotionEvent.ACTION_UP:
                 gMode = MODE_NONE;
                 break;

             case MotionEvent.ACTION_MOVE:
                 if (gMode == MODE_DRAG) 
                 {
                	// Position is baseline plus total finger movement; Draw may then clamp it to
                	// keep the crop region covered.
                	float dx = event.getX() - gStart.x;
                	float dy = event.getY() - gStart.y;
                	gBitmapX = (int) (gBaselineDx + dx);
                    gBitmapY = (int) (gBaselineDy + dy);
                    
                    Draw();
                 }
                 else if (gMode == MODE_ZOOM && event.getPointerCount() == 2) 
                 {
                	if (gZoomEnabled)
                	{
                		float newDist = spacing(event);
                		if (newDist > MOVEMENT_THRESHOLD) 
                		{
                			float scale = 1;
                			if (gOldDist > 0f)
                				scale = newDist / gOldDist;
                			
                			// Scale is the baseline times the spacing ratio: fingers going from
                			// 200 to 300 pixels at baseline 1 give 1.5, and 200 to 800 gives 4,
                			// clamped to 3.
                			gAppliedScale = gBaselineAppliedScale*scale;
                        
                			if (gAppliedScale > SCALING_MAX_LIMIT)
                				gAppliedScale = SCALING_MAX_LIMIT;
                			else if (LIMIT_MIN_ZOOM && gAppliedScale < gMinZoom)
                				gAppliedScale = gMinZoom;
                			
                			Draw();
                			
                			display_scale();
                		}
                	}
                	
                	if (gFreeRotate && gLastEvent != null)
                	{
                		// Rotation is the baseline plus the change in finger-line angle, then
                		// wrapped once into the 0 to 360 range.
                		float newRot = rotation(event);
                	
                		float delta = (newRot - gStartRot);
                		gAppliedRot = gBaselineAppliedRot + delta;
                		if (gAppliedRot > 360) gAppliedRot -= 360f;
                		if (gAppliedRot < 0) gAppliedRot += 360f;
                		     
                		// Redraw happens only when the angle is more than 1 degree from the one last
                		// drawn, while the text is updated on every move.
                		if (Math.abs(gDrawnRot - gAppliedRot) > ROTATION_DISPLAY_THRESHOLD)
                		{
                			Draw();
                		}
            
                		display_rotation();
                	}                	
            	}
                break;
       }
       return true;
    }

	/**
	 * Angle in degrees of the line from the second finger to the first, as returned by atan2 (from
	 * -180 to 180); with y pointing down, a growing angle turns clockwise on screen, matching
	 * canvas rotation.
	 */
	private float rotation(MotionEvent event) 
	{
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
	
	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) 
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) 
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);  
	}
	
	private static final boolean MEMORY_OPTIMIZED_DRAW = true;
	
	/**
	 * Clamps the centre on both axes, using half of the displayed size given in pixels.
	 */
	private void limitXYTranslation(int wSize, int hSize)
	{
		gBitmapX = limitTranslation(gBitmapX, wSize/2, gRectCropRegion.left, gRectCropRegion.right);
		gBitmapY = limitTranslation(gBitmapY, hSize/2, gRectCropRegion.top, gRectCropRegion.bottom);
	}
	
	//Keep the image covering the crop region; centre it when it is smaller than the region
	private int limitTranslation(int pos, int halfSize, int crop1, int crop2)
	{
		// Example with the crop between 120 and 600: half size 300 at 500 leaves a gap on the
		// left, so it moves to 420; half size 100 at 300 sits inside both edges and is centred at
		// 360; half size 100 at 150 moves to 500, against the far edge.
		int newPos = pos;
	   	if (pos-halfSize > crop1)
    	{
	   		if (pos+halfSize < crop2)
	   			newPos = (crop1+crop2)/2;
	   		else
	   			newPos = crop1 + halfSize;
    	}
    	else if (pos+halfSize < crop2)
    	{
    		newPos = crop2 - halfSize;
    	}
	   	return newPos;
	}
	
	private int gShowImageInfo = View.GONE;
	FrameLayout gFrameInfo;
	
	/**
	 * Normalises rotation into 0 to 360 and moves up to the next multiple of 90; an exact multiple
	 * advances a full step, so 30 becomes 90, 90 becomes 180 and 300 wraps to 0.
	 */
	public void clickPlus90(View view)
	{
		//find next 90 degree multiple rotation
		float delta = 0f;
		while (gAppliedRot >= 360f)
			gAppliedRot -= 360f;
		while (gAppliedRot < 0f)
			gAppliedRot += 360f;
		
		if (gAppliedRot < 90f)
			delta = 90f - gAppliedRot;
		else if (gAppliedRot < 180f)
			delta = 180f - gAppliedRot;
		else if (gAppliedRot < 270f)
			delta = 270f - gAppliedRot;
		else if (gAppliedRot < 360f)
			delta = 360f - gAppliedRot;
		 
		gAppliedRot += delta;
		
		if (gAppliedRot >= 360)
			gAppliedRot = gAppliedRot - 360;
		
		Draw();
		
		display_rotation();
	}
	
	/**
	 * Moves down to the previous multiple of 90 after normalising: 100 becomes 90, 90 becomes 0,
	 * and 0 becomes -90, which wraps to 270.
	 */
	public void clickMinus90(View view)
	{
		//find previous 90 degree multiple rotation
		float delta = 0f;
		while (gAppliedRot >= 360f)
			gAppliedRot -= 360f;
		while (gAppliedRot < 0f)
			gAppliedRot += 360f;
		
		if (gAppliedRot == 0)
			delta = -90;
		else if (gAppliedRot <= 90)
			delta = -gAppliedRot;
		else if (gAppliedRot <= 180)
			delta = 90 - gAppliedRot;
		else if (gAppliedRot <= 270)
			delta = 180 - gAppliedRot;
		else if (gAppliedRot <= 360)
			delta = 270 - gAppliedRot;
	
		gAppliedRot += delta;
		
		if (gAppliedRot < 0)
			gAppliedRot += 360;
		
		Draw();
		
		display_rotation();
	}
	
	/**
	 * Centres the picture, restores the EXIF-derived starting rotation and 100% scale; Draw then
	 * clamps the centre against the crop region.
	 */
	public void ResetImage()
	{
		gBitmapX=gSurfaceWidth/2;
		gBitmapY=gSurfaceHeight/2;
		
		gBaselineDx=0;
		gBaselineDy=0;
		
		gAppliedRot = gInitialRot;
		gBaselineAppliedRot = 0f;
		
		gAppliedScale = 1f;
		gBaselineAppliedScale = 1f;
		
		Draw();
		
		display_scale();
		display_rotation();
	}
	
	/**
	 * Swaps between pinch zoom and free rotation and shows the icon of the newly active mode.
	 */
	public void clickToggleZoomRotate(View view)
	{
		ImageButton image = (ImageButton)view;
		
		if (gFreeRotate)
		{
			gFreeRotate = false;
			gZoomEnabled = true;
		      
			image.setImageDrawable(getResources().getDrawable(R.drawable.zoom));
		}
		else
		{
			gFreeRotate = true;
			gZoomEnabled = false;
		      
			image.setImageDrawable(getResources().getDrawable(R.drawable.rotfree));
		}
	}
	
	/**
	 * gFinishing is set first so no Draw can use the bitmap while saving; a failed save finishes
	 * without setting a result.
	 */
	public void clickOK(View view)
	{
		gFinishing=true;
        //Process and save bitmap file then exit activity with "OK" result, or with none when it could not be saved
		if (!save_bitmap(gFilename))
		{
			finish();
			return;
		}

		// When the activity is embedded in a parent, the result is set on the parent.
		if (this.getParent() == null) 
			this.setResult(Activity.RESULT_OK);
		else
			this.getParent().setResult(Activity.RESULT_OK);
		
        finish();
	}
	
	/**
	 * Each tap lowers the scale by 10 points, with no min or max clamp; at zero or below it jumps
	 * to 200%.
	 */
	public void clickTextZoom(View view)
	{
		gAppliedScale -= 0.1f;
		
		if (gAppliedScale <= 0)
			gAppliedScale = 2;
		
		Draw();
		
        display_scale();
	}
	
	/**
	 * Each tap turns back 10 degrees; at 0 or below it jumps to 350.
	 */
	public void clickTextRotation(View view)
	{
		gAppliedRot -= 10;
		
		if (gAppliedRot <= 0)
			gAppliedRot = 350;
		
		Draw();
		
        display_rotation();
	}
    
	/**
	 * Leaves without saving and without setting a result.
	 */
	public void clickBack(View view)
	{
		gFinishing=true;
		finish();
	}
	
	/**
	 * Rotation ResetImage returns to; stays 0 when the source has no resolvable file path or its
	 * EXIF cannot be read.
	 */
	float gInitialRot = 0;
	/**
	 * Maps EXIF orientation values 1, 6, 3 and 8 to 0, 90, 180 and 270 degrees; mirrored
	 * orientations and a missing tag (-1) keep the rotation from the intent.
	 */
	public void autorotate_image() 
	{
	    try 
	    {
	        String imagePath = getFileName(gUri);
	        if (imagePath == null)
	        	return;

	        ExifInterface exif = new ExifInterface(imagePath);
	        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	        
	        //Use the numeric EXIF orientation values; other values keep the current rotation
	        if (rotation == 1) gAppliedRot = 0;
	        else if (rotation == 6) gAppliedRot = 90;
	        else if (rotation == 3) gAppliedRot = 180;
	        else if (rotation == 8) gAppliedRot = 270;
	        
	        gInitialRot = gAppliedRot;
	        
	    } 
	    catch (IOException e) 
	    {
	    }
	}
	
	/**
	 * Returns a file path for the URI: its path when it has no scheme, the MediaStore DATA column
	 * for content URIs, and null for other schemes or when the query finds no row.
	 */
	public String getFileName(Uri photoUri)
	{
		        if (photoUri == null)
		            return null;
		 
		        Cursor cursor = null;
		        String columnName = MediaStore.Images.ImageColumns.DATA;
		        String[] projection = {columnName};
		        String fullPath = null;

		        // Side effect: a schemeless URI replaces gUri with its file form, which later
		        // decodes open.
		        if (photoUri.getScheme() == null) 
		        {
		        	fullPath = photoUri.getPath();
	        		gUri = Uri.parse("file://" + fullPath);
		        }
		        else if (photoUri.getScheme().equals("content")) 
		        {
			        	// Ask the content provider for the image's DATA column (its file path)
			        	cursor = getContentResolver().query(photoUri, projection, null,null, null);
			        	if (cursor != null)
			        	{
			        		try 
			        		{
				                if (cursor.moveToFirst()) 
				                {
				        			int idx = cursor.getColumnIndex(columnName);
				        			fullPath = cursor.getString(idx);
				                }
			        		} 
			        		finally
			        		{		        		
			        			cursor.close();
			        		}
			        	}
		        } 
		        
		        return fullPath;
		    
	}
	
	private void display_rotation()
	{
		if (gTextViewRotation != null)
		{
			// Rounds to whole degrees, so 89.6 shows as "90 degrees".
			String formatted=String.format("%.0f", gAppliedRot);
			gTextViewRotation.setText(formatted+" degrees");
		}
	}
	
	private void display_scale()
	{
		if (gTextViewScale != null)
		{
			// Shows the scale as a percentage: 1.5 shows as "150%".
			String formatted=String.format("%.0f", 100f*gAppliedScale);
			gTextViewScale.setText(formatted+"%");
		}
	}
	
	private void display_imageinfo()
	{
		if (gFrameInfo != null)
			gFrameInfo.setVisibility(gShowImageInfo);
	}
	
	/**
	 * Lower-memory save used after an OutOfMemoryError: it rotates without scaling and frees
	 * gBitmap early. It then maps the crop frame into the rotated bitmap by dividing by the scale,
	 * and upscales the clipped crop to the crop frame's pixel size.
	 */
	private boolean save_bitmap_optimised(String inFilename)
	{
		Bitmap rotated;
		Bitmap cropped;
		Matrix m;
		FileOutputStream fos = null;

		File newFile = new File(inFilename);
		
		try 
		{	
	    	newFile.createNewFile();
	    	
            fos = new FileOutputStream(newFile);
             
            m = new Matrix();
			m.preTranslate(gRotX, gRotY);
            m.preRotate(gAppliedRot,gRotX,gRotY);
            rotated = Bitmap.createBitmap(gBitmap,0,0,gBitmapW,gBitmapH,m,true);
      		int hM = rotated.getHeight();
      		int wM = rotated.getWidth();
      		
      		// The source is freed once the rotated copy exists; gFinishing keeps Draw from needing
      		// it afterwards.
      		gBitmap.recycle();
      		gBitmap = null;
      		
      		float dX = gBitmapX - wM/2f;
      		float dY = gBitmapY - hM/2f;
      		
      		int wCr = (int)(gRectCropRegion.width()/gAppliedScale);
      		int hCr = (int)(gRectCropRegion.height()/gAppliedScale);
      		
      		// Distance from the image centre to the crop centre in unscaled pixels; the steps
      		// below reduce to the crop left edge = wM/2 + fCrX - wCr/2. Example: crop 480 wide
      		// centred at 360, centre at 400, scale 2 and wM 1000 give wCr 240, fCrX -20 and left
      		// edge 360.
      		float fCrX = (gRectCropRegion.centerX()-gBitmapX)/gAppliedScale;
      		float fCrY = (gRectCropRegion.centerY()-gBitmapY)/gAppliedScale;
      		
      		float offsetX = gBitmapX+fCrX;
      		float offsetY = gBitmapY+fCrY;
      		
      		int iX = (int)offsetX-wCr/2;
      		int iY = (int)offsetY-hCr/2;
      		
      		int xUse = iX - (int)dX;
      		int yUse = iY - (int)dY;
      		
      		// The crop is clipped in the rotated bitmap's own coordinates.
      		iX = xUse;
      		iY = yUse;
      		
      		// Clips the crop to the rotated bitmap, shrinking width or height by any overhang; a
      		// size clipped to zero makes createBitmap throw, which the catch below reports as
      		// false.
      		if (iX < 0)
      		{
      			wCr += iX;
      			iX = 0;
      			if (wCr < 0)
      				wCr = 0;
      		}
      		if (iY < 0)
      		{
      			hCr += iY;
      			iY = 0;
      			if (hCr < 0)
      				hCr = 0;
      		}
      		
      		if (iX+wCr > wM)
      		{
      			wCr = wM - iX;
      			if (wCr < 0)
      				wCr = 0;
      		}
      		if (iY+hCr > hM)
      		{
      			hCr = hM - iY;
      			if (hCr < 0)
      				hCr = 0;
      		}
      		
      		cropped = Bitmap.createBitmap(rotated, iX, iY, wCr, hCr);
      		
      		hCr = cropped.getHeight();
      		wCr = cropped.getWidth();
      		
      		rotated.recycle();
      		
      		// Output is always crop-frame sized, whatever the clipped crop measured.
      		Bitmap.createScaledBitmap(cropped, gRectCropRegion.width(), gRectCropRegion.height(), true)
      				.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      		
            fos.flush();
            fos.close();
            
            cropped.recycle();
		} 
		catch (OutOfMemoryError e)
		{
			//Unable to process bitmap in memory or on sdcard!
			return false;
		}
		catch (Exception e) 
		{ 
			return false;
		}
		finally
		{
			TimerFileHandler.close(fos);
		}
		
        saveImageInfo();
		return true;
	}
	
	/**
	 * Centre of the decoded bitmap, set in surfaceChanged; both rotation paths turn about it.
	 */
	float gRotX;
	float gRotY;
	
	/**
	 * Main save: builds the on-screen image (rotation about the centre, then scale) as a bitmap,
	 * copies out the part under the crop frame, and writes it as quality-100 JPEG. Returns true
	 * only after the image info is recorded.
	 */
	private boolean save_bitmap(String inFilename)
	{
		Bitmap rotated;
		Bitmap cropped;
		Matrix m;
		FileOutputStream fos = null;

		File newFile = new File(inFilename);
		
		try 
		{	
	    	newFile.createNewFile();
	    	
            fos = new FileOutputStream(newFile);
             
            m = new Matrix();
            m.preRotate(gAppliedRot,gRotX,gRotY);
            m.postScale(gAppliedScale, gAppliedScale);
            
            rotated = Bitmap.createBitmap(gBitmap,0,0,gBitmapW,gBitmapH,m,true);
      		
            int hM = rotated.getHeight();
      		int wM = rotated.getWidth();
      		
      		// Clamps the centre with the real rotated size so the crop maps to the pixels the user
      		// last saw; the clamped values are also what saveImageInfo stores.
      		limitXYTranslation(wM,hM);
      		
      		float dX = gBitmapX - wM/2f;
      		float dY = gBitmapY - hM/2f;
      		
      		// dX and dY are the screen position of the rotated image's top-left corner, so X1 and
      		// Y1 give the crop's offset inside it. Example: crop left 120, wM 800 and centre 360
      		// give dX -40 and X1 160.
      		int X1 = gRectCropRegion.left - (int)dX;
      		int Y1 = gRectCropRegion.top - (int)dY;
      		
      		int wSize = gRectCropRegion.width();
      		int hSize = gRectCropRegion.height();
      		
      		if (X1 < 0)
      		{
      			wSize += X1;
      			X1 = 0;
      			if (wSize < 0)
      				wSize = 0;
      		}
      		if (Y1 < 0)
      		{
      			hSize += Y1;
      			Y1 = 0;
      			if (hSize < 0)
      				hSize = 0;
      		}
      		
      		if (X1+wSize > wM)
      		{
      			wSize = wM - X1;
      			if (wSize < 0)
      				wSize = 0;
      		}
      		if (Y1+hSize > hM)
      		{
      			hSize = hM - Y1;
      			if (hSize < 0)
      				hSize = 0;
      		}

      		// Output size equals the crop frame unless clipping above shrank it.
      		cropped = Bitmap.createBitmap(rotated, X1, Y1, wSize, hSize);
      		
      		cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      		
      		hM = cropped.getHeight();
      		wM = cropped.getWidth();
      		
            fos.flush();
            fos.close();
            
            rotated.recycle();
            cropped.recycle();
		} 
		
		catch (OutOfMemoryError e)
		{
			// On running out of memory, the save is retried with the unscaled variant, on a
			// stream of its own. Other exceptions return without recording image info.
			TimerFileHandler.close(fos);
			if (MEMORY_OPTIMIZED_DRAW)
				return save_bitmap_optimised(inFilename);
			return false;
		}
		catch (Exception e) 
		{ 
			return false;
		}
		finally
		{
			// Also runs after the fallback in the catch returns, closing this method's stream
			// again once the fallback has written its own.
			TimerFileHandler.close(fos);
		}
		
        saveImageInfo();
		return true;
	}
	
    TimerFileHandler gFileHandler = new TimerFileHandler();
    
	/**
	 * Records the output filename, the source path (file path when resolvable, otherwise the URI
	 * path) and the current placement through TimerFileHandler.
	 */
	public void saveImageInfo()
	{
		String image_path = getFileName(gUri);
        if (image_path == null)
        	image_path = gUri.getPath();
        
		gFileHandler.saveImageInfo(gFilename, image_path, gBitmapX, gBitmapY, gAppliedScale, gAppliedRot);
	}
	
	public void capture_pressed(View view)
	{
		return;
	}
	

	public void existing_pressed(View view) 
	{
		return;
	}
	
	/**
	 * Renders the picture with the current placement, then the grey bands and the circular mask
	 * over the crop frame. It returns quietly without a surface or bitmap, during another draw, or
	 * after finishing.
	 */
	public void Draw()
	{
		if (gSurfaceHolder == null) return;
		if (gBitmap == null) return;
		if (gDrawInProgress) return;
		if (gFinishing) return;
		
		gDrawInProgress = true;
		// Recorded before drawing so free rotation compares later angles with this one.
		gDrawnRot = gAppliedRot;
		
		Canvas c = null;
	    try 
	    {
	    	c = gSurfaceHolder.lockCanvas();
	    	synchronized (gSurfaceHolder) 
	    	{
	    		if (c == null)
	    		{
	    			gDrawInProgress = false;
	    			return;
	    		}
	    		
	    		// The matrix turns the image about its centre first, moves that centre to the
	    		// origin, scales about the origin and finally puts the centre at gBitmapX,
	    		// gBitmapY.
	    		Matrix m = new Matrix();
	    		
				// 1) move image centre into position
	          	m.preTranslate(-gRotX, -gRotY);
	          			
	          	// 2) Rotate around central point
	          	m.preRotate(gAppliedRot,gRotX,gRotY);
	      			
	          	// 3) Then scale to required amount
	          	m.postScale(gAppliedScale, gAppliedScale);
	      			
	      		// 4) Then shift to correct x,y position in view
	      		// These dimensions will be different depending on rotation and zoom factor
	      		
	      		double rads = Math.toRadians(gAppliedRot);
	      		// Bounding box of the rotated image: 1000x750 at 90 degrees gives 750x1000, and at
	      		// 45 degrees about 1237 on each side; times the scale, it is the on-screen size
	      		// used for clamping.
	      		float rotW = Math.abs(gBitmapW*(float)Math.cos(rads)) + Math.abs(gBitmapH*(float)Math.sin(rads));
	      		float rotH = Math.abs(gBitmapH*(float)Math.cos(rads)) + Math.abs(gBitmapW*(float)Math.sin(rads));
	      			
	      		float sfW = rotW*gAppliedScale;
	      		float sfH = rotH*gAppliedScale;
	      			
	      		limitXYTranslation((int)sfW,(int)sfH);
	      			
	      		m.postTranslate(gBitmapX, gBitmapY);
	    		
	    		c.drawColor(Color.BLACK);
	    		
	    		// draw the image bitmap, using the matrix
	    		c.drawBitmap(gBitmap, m, null);
	    		
	    		// The bands and the mask are drawn after the image so they cover it outside and
	    		// around the crop frame.
	    		c.drawRect(gRectGrey1, gPaintRectGrey);
	    		c.drawRect(gRectGrey2, gPaintRectGrey);
	    		c.drawRect(gRectGrey3, gPaintRectGrey);
	    		c.drawRect(gRectGrey4, gPaintRectGrey);
	    		
	    		// The mask is decoded each frame and recycled right after being stretched into the
	    		// crop region.
	    		Bitmap bmMask = BitmapFactory.decodeResource(getResources(), R.drawable.circle_mask_grey);
	    		if (bmMask != null)
	    		{
	    			c.drawBitmap(bmMask, null, gRectCropRegion,gPaintRectGrey);
	    			bmMask.recycle();
	    		}
	    	}
	    }
		catch (OutOfMemoryError e)
		{
			//Unable to draw - out of memory
		}
		catch (IllegalArgumentException e)
		{
			//Unable to draw - lockCanvas() failed even though surfaceView is loaded
		}
	    
	        finally 
	        {
          	   // do this in a finally so that if an exception is thrown
          	   // during the above, we don't leave the Surface in an
          	   // inconsistent state
	        	if (c != null)
	        	{
	        		// Posting in finally returns any locked canvas even when drawing threw an
	        		// error that was caught.
	        		gSurfaceHolder.unlockCanvasAndPost(c);
	        	}
	        }
	        
	    gDrawInProgress = false;
	}

	/**
	 * Loads the bitmap when none is held, sets up the crop geometry once and redraws.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// Surfaces more than 100 pixels wider than tall are ignored: 1280x720 is skipped, while
		// 720x1280 and 800x750 are used.
		if (width > height+100) return; //Ignore landscape surfaces
		
		gSurfaceWidth = width;
		gSurfaceHeight = height;
		
		if (gUri != null && gBitmap == null)
		{
			// Targets the shorter surface side and retries at one half and then one quarter of it
			// when a decode returns null; a 720x1280 surface tries 720, 360 and 180.
			int startSize = Math.min(gSurfaceWidth, gSurfaceHeight);
			gBitmap = decodeSampledBitmapFromUri(gUri,null,startSize,startSize);
			if (gBitmap == null)
			{
				int newSize = startSize/2;
				gBitmap = decodeSampledBitmapFromUri(gUri,null,newSize,newSize);
				if (gBitmap == null)
				{
					newSize = newSize/2;
					gBitmap = decodeSampledBitmapFromUri(gUri,null,newSize,newSize);
				}
			}
			// A picture that cannot be decoded at any size leaves the editor as Back does.
			if (gBitmap == null)
			{
				clickBack(null);
				return;
			}
			//Fetch height, width from bitmap
			gBitmapH = gBitmap.getHeight();
    		gBitmapW = gBitmap.getWidth();
    		
    		gRotX=gBitmapW/2f;
    		gRotY=gBitmapH/2f;
		}
		
		// Shows the decoded size, not the size of the source file.
		gTextViewInfo.setText(String.format("%d x %d",gBitmapW,gBitmapH));
		
		if (gInitialiseXY)
		{
			gInitialiseXY = false;
			
			// A zero offset from the intent cannot be told apart from an unset one, so it is
			// centred.
			if (gBitmapX == 0)
				gBitmapX = gSurfaceWidth/2;
			if (gBitmapY == 0)
				gBitmapY = gSurfaceHeight/2;
			
			// The crop frame is a square two thirds of the surface width, centred vertically.
			// Example: 720x1280 gives offsetX 120, crop width 480, offsetY 400 and crop rect
			// 120,400 to 600,880.
			int offsetX = gSurfaceWidth/6;
			int offsetY = offsetX;
			int cropW = gSurfaceWidth-2*offsetX;
			int cropH = cropW;
			offsetY = (gSurfaceHeight - cropH)/2;
			
		    //Calculate min zoom to reach full size in crop region
		    int minDim = Math.min(gBitmapW, gBitmapH);
		    // Example: crop width 480 and a 1000x750 bitmap give a minimum zoom of 0.64, so the
		    // 750 side spans 480 pixels.
		    if (minDim > 0)
		    	gMinZoom = (float)cropW/minDim;
		    else
		    	gMinZoom = 0f;
		    	
		    
		    //Grey out the area around the crop region
		    if (gRectGrey1 == null)
		    	gRectGrey1 = new Rect(0,0,gSurfaceWidth,offsetY);
		    // Rectangles are built only when missing, so later surfaces keep the first geometry.
		    if (gRectGrey2 == null)
		    	gRectGrey2 = new Rect(0,gSurfaceHeight-offsetY,gSurfaceWidth,gSurfaceHeight);
		    if (gRectGrey3 == null)
		    	gRectGrey3 = new Rect(0,offsetY,offsetX,gSurfaceHeight-offsetY);
		    if (gRectGrey4 == null)
		    	gRectGrey4 = new Rect(gSurfaceWidth-offsetX,offsetY,gSurfaceWidth,gSurfaceHeight-offsetY);
		    
		    if (gRectCropRegion == null)
		    	gRectCropRegion = new Rect(offsetX,offsetY,gSurfaceWidth-offsetX,gSurfaceHeight-offsetY);
		}
		
		// Draw needs the crop and band rectangles, which exist from this point.
		Draw();
	}
	
	/**
	 * Stores the holder so Draw can lock its canvas.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		gSurfaceHolder = holder;
	}
	
	/**
	 * Clearing the holder stops Draw; recycling the bitmap makes the next surfaceChanged decode it
	 * again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		gSurfaceHolder = null;
		if (gBitmap != null)
		{
			gBitmap.recycle();
			gBitmap = null;
		}
	}
	
}
