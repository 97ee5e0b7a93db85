/*
 * Android activity where the user picks a timer sound from a horizontal strip of buttons. The
 * strip holds recordings found in the app's recording folder and a fixed set of bundled sounds.
 * Clicking a button calls LoadMainImageView, which stores the choice in gSelectedFilename,
 * rebuilds gSoundPlayer through LoadAudio and fills the preview panel; play, delete, rename and
 * record all act on that shared selection and on gImageViewSelected. An ACTION_EDIT launch
 * preselects the caller's sound. Pressing next returns the chosen name as the result data, and
 * recording goes through a microphone permission check and the Record activity, whose result adds
 * a new button.
 */
package com.elralin.funtimer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class SoundPicker extends Activity
{	
	private final static boolean FUNCDEBUG = false;
	private final static boolean DEBUG_TO_SD = false;
	
	ImageButton gButtonDelete;
	ImageButton gButtonPlay;
	ImageButton gImageViewMainSelected;
	Button gNextButton;
	TextView gTextViewDuration;
	TextView gTextViewSize;
	TextView gTextViewFile;
	TextView gTextViewDescription;
	/**
	 * Strip button that rename and delete act on. A long-press sets it, as do clicking a
	 * recording's button, LoadImageViewFile with selected=true and FindSelectedView; clicking a
	 * bundled sound clears it to null.
	 */
	View gImageViewSelected;
	/**
	 * File built from the long-pressed button's tag; the delete confirmation reads it later, so
	 * onCreateContextMenu must set it before that dialog runs.
	 */
	File gFileSelected;
	LinearLayout gImageLinearLayout;
	HorizontalScrollView gScrollViewImages;	
	
	AdHandler gAdHandler;

	TimerFileHandler gFileHandler = new TimerFileHandler();
	
	String gFilename; 		// name of the file from edit if needed 
	/**
	 * Length in milliseconds of the sound LoadAudio last prepared; onActivityResult sets it to 0
	 * first so it can tell whether a new recording loaded.
	 */
	int gSoundDuration;
	/**
	 * Description shown under the preview; click handlers, LoadImageViewFile and FindSelectedView
	 * set it before LoadMainImageView reads it.
	 */
	String gSelectedFileInfo;
	/**
	 * Holds either a bundled sound's resource name such as "sheep" or the absolute path of a
	 * recording; null means nothing is chosen. next_pressed returns this same string as the result
	 * URI.
	 */
	String gSelectedFilename;
	/**
	 * Player for the current selection, null when none is prepared; LoadAudio and stopSound
	 * release it before setting it to null.
	 */
	MediaPlayer gSoundPlayer;
	 
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView further down, or the platform
		// throws; older versions get no title bar instead of an overlaid action bar.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	
       	Intent intent = getIntent();
		final String action = intent.getAction();
		// The caller's current sound arrives as the data URI string, in the same form next_pressed
		// hands back, so it can be matched against button tags.
		if(Intent.ACTION_EDIT.equals(action)){
			gSelectedFilename = intent.getData().toString();
		}
		
        setContentView(R.layout.sound_picker);
        
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
		    ActionBar actionBar = getActionBar();
		    if(actionBar != null){
		    	actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
		    	// A zero value with this mask turns off both the home-as-up arrow and the title.
		    	actionBar.setDisplayOptions(0,ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		    }	
		}
		
		gAdHandler = new AdHandler(this,(AdView)this.findViewById(R.id.adView));

		gImageLinearLayout = (LinearLayout)findViewById(R.id.scrollimages) ;
		gScrollViewImages = (HorizontalScrollView)findViewById(R.id.scrollviewimages);
		gImageViewMainSelected = (ImageButton)findViewById(R.id.imageViewSelected);
		gTextViewFile = (TextView)findViewById(R.id.textViewFile);
		gTextViewDescription = (TextView)findViewById(R.id.textViewDescription);
		gTextViewDuration = (TextView)findViewById(R.id.textViewDuration);
		gTextViewSize = (TextView)findViewById(R.id.textViewSize);
		gButtonDelete = (ImageButton)findViewById(R.id.button_delete);
		// Delete uses GONE so it takes no space; play uses INVISIBLE so it keeps its space.
		// LoadMainImageView switches both to match the selection.
		gButtonDelete.setVisibility(View.GONE);
		gButtonPlay = (ImageButton)findViewById(R.id.imageButtonPlay);
		gButtonPlay.setVisibility(View.INVISIBLE);
		gNextButton = (Button)findViewById(R.id.button_ok);
		
		// Recordings go in first at index 1 and the bundled sounds are then appended to the end,
		// so the strip shows recordings before the bundled set.
		GetSoundsFromFile();
		LoadInternalSounds();

		// FindSelectedView needs the strip already filled; it also fills gSelectedFileInfo so the
		// preview shows the preselected sound's description.
		if(gSelectedFilename != null){
			FindSelectedView();	 	
		}
		
		// With a null name this shows the "SELECT A SOUND BELOW" prompt state.
		LoadMainImageView(gSelectedFilename);
        
	     // Two delayed flings move the strip forward after 100 ms and back the opposite way after
	     // 1500 ms, once per onCreate.
	     Handler handler = new Handler();
	     handler.postDelayed(new Runnable() 
	     {
	          public void run() 
	          {
	    			gScrollViewImages.fling(Const.kFlingVelocity);
	          }
          }, 100);	
	     
	     Handler handler2 = new Handler();
	     handler2.postDelayed(new Runnable() 
	     {
	          public void run() 
	          {
	    			gScrollViewImages.fling(-Const.kFlingVelocity);
	          }
          }, 1500);
	}
	
	@Override
	protected void onResume() 
	{
        super.onResume();
		if(gAdHandler !=  null){
			gAdHandler.DisplayAd();
		}
	}
	
	@Override
	protected void onPause()
	{
        super.onPause();
		if(gAdHandler !=  null){
        	gAdHandler.PauseAd();
        }
		// Releases the player so no sound keeps playing while paused; the next play or selection
		// rebuilds it through LoadAudio.
		stopSound(true);
	}      
	
	@Override
	protected void onDestroy() 
	{ 
        // Set to null after destroying so any later lifecycle check skips the ad handler.
        if(gAdHandler !=  null){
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
        // Ids not handled here return false, so the platform goes on processing them.
        switch (item.getItemId()) 
        { 
        case Const.kMENU_EXIT:
        	ShutDown();
            return true; 
        case Const.kMENU_HELP:       	
        	ShowHelp();
            return true;
        case Const.kMENU_ELRALIN:       	
        	ShowElraLin();
            return true;
        case Const.kMENU_RATE:       	
        	RateApp();
            return true;
        case Const.kMENU_WEB_ELRALIN:       	
        	LaunchWebPage("http://www.timer-studio.example/android/?funtimer");
            return true;
        }
        return false;
    } 
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
	  super.onCreateContextMenu(menu, v, menuInfo);

          // Every strip button is registered for this menu and its tag is treated as a path. A
          // bundled sound's tag is a bare resource name, which normally names no existing file, so
          // edit and delete are offered for recordings.
          gImageViewSelected = v;
          String tag = (String)v.getTag();

          gFileSelected = new File(tag);
          if(gFileSelected.exists()){
        	  menu.setHeaderTitle(gImageViewSelected.getContentDescription());
     		  menu.add(0, Const.kCONTEXTMENU_EDIT, 0, R.string.menu_edit_sound);
     		  menu.add(0, Const.kCONTEXTMENU_DELETE, 0, R.string.menu_delete);
          }
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) 
    {
    	switch(item.getItemId()) 
    	{
                case Const.kCONTEXTMENU_SELECT:
                {
                	LoadMainImageView((String)gImageViewSelected.getTag());
                    return true;
                }
                case Const.kCONTEXTMENU_EDIT:
                {                
                	// The button's content description is its current name and becomes the text
                	// the rename dialog starts with.
                	EditSoundName((String) gImageViewSelected.getContentDescription());
	        	    return true;
                }
                case Const.kCONTEXTMENU_DELETE:
                {
                	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	    builder.setMessage(R.string.delete_recording)
            	    
            	           .setCancelable(false)
            	           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
            	           {
            	               public void onClick(DialogInterface dialog, int id) 
            	               {
            	            	   // Removes the audio file, then its description file, then its
            	            	   // strip button; the preview is reset only when it was showing
            	            	   // this same file.
            	            	   gFileSelected.delete(); 
            	              	   deleteSoundInformation(gFileSelected.getName());
            	            	   
            	            	   gImageLinearLayout.removeView(gImageViewSelected);
             	            	   if(gSelectedFilename != null){
             	            		   if(gSelectedFilename.matches(gFileSelected.getPath())){
                	            		   LoadMainImageView(null);     	            			   
             	            		   }
             	            	   }
            	               }
            	           })
            	           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
            	           {
            	               public void onClick(DialogInterface dialog, int id) 
            	               {
            	            	   dialog.cancel();
            	               }
            	           });
            	    AlertDialog alert = builder.create();
            	    alert.show();
            	    return true;
                }
    	        default:
        	    return super.onContextItemSelected(item);
            }
        }

    public void ShutDown()
    {
		finish();	
    }
    
    public void ShowElraLin()
    {
    	LaunchWebPage("market://search?q=pub:timer-studio");
    }     
    
    public void ShowHelp()
    {
    	Intent intent = new Intent(this, Help.class);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("6");   //This sets which page to show.
		intent.setData(uri);
		startActivity(intent);
    }    
    
    public void RateApp()
	{
    	LaunchWebPage("market://details?id=" + Const.kPackageName);
	}  
    
	/**
	 * If no installed app can open the URI, the exception is caught and the tap does nothing.
	 */
	public void LaunchWebPage(String webpage)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(webpage));
		try{
			startActivity(myIntent);		
		}
		catch(ActivityNotFoundException e){
			
		}
	}   
	
    public void capture_pressed(View v) 
    {   
    	// API 23 and later need a runtime grant for the microphone; earlier versions rely on the
    	// install-time permission and record at once.
    	if(Build.VERSION.SDK_INT>22){
    		checkMicPermissions();
    	}else{
            record_own_sound();  		
    	}
    }
    
    public void record_own_sound()
    {
        Intent i = new Intent(this, Record.class);
        i.setAction(Intent.ACTION_VIEW);
	    // The request code is matched in onActivityResult.
	    startActivityForResult(i, Const.kSOUND_RECORDING);
    }
    
    /**
     * Three states: with no player, LoadAudio builds one and it starts; while playing, pause plus
     * seekTo(0) acts as a stop; when stopped or finished it starts again. The button is green
     * while playing, and the completion listener set in LoadAudio turns it white.
     */
    public void samplesound_pressed(View v) 
    {
    	if(gSoundPlayer == null){
			LoadAudio(true);
			if(gSoundPlayer != null) {
				gButtonPlay.setBackgroundResource(R.drawable.button_green);
				gSoundPlayer.start();			
			}			
    	}else{
        	if (gSoundPlayer.isPlaying()) {
        		gButtonPlay.setBackgroundResource(R.drawable.button_white);
        		gSoundPlayer.pause();
        		gSoundPlayer.seekTo(0);
        	} else {
        		gButtonPlay.setBackgroundResource(R.drawable.button_green);
        		gSoundPlayer.start();			
        	} 		
    	}
    }   
      
    public void next_pressed(View v) 
    {
    	v.setBackgroundResource(R.drawable.button_selected);
    	// "nosound" is the tag of the bundled Silence entry, so picking it or nothing at all asks
    	// for confirmation first. Confirming returns the same result as the else branch, with no
    	// data when nothing is chosen.
    	if(gSelectedFilename == null || gSelectedFilename.contentEquals("nosound")){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    		builder.setTitle(R.string.warning_nosound_title);

    		ImageView imageview = new ImageView(this);
    		imageview.setImageResource(R.drawable.nosound);
    		
    		LinearLayout ll = new LinearLayout(this);
    		ll.setOrientation(LinearLayout.VERTICAL);
    		ll.setGravity(Gravity.TOP);
    		ll.setPadding(20, 10, 20, 10);
    		ll.addView(imageview);

    		TextView textview = new TextView(this);
    		textview.setText(R.string.warning_nosound_message);
    		textview.setTextSize(20);
    		ll.addView(textview);
    		
    		builder.setView(ll);
    		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which)
    			{
    		    	Intent intent = new Intent();
    		    	if(gSelectedFilename != null){
    		    		intent.setData(Uri.parse(gSelectedFilename));
    		    	}
    			    // When this activity is hosted inside a parent activity, the result has to be
    			    // set on the parent for the caller to receive it.
    			    if (getParent() == null) 
    		    		setResult(Activity.RESULT_OK, intent);
    		    	else 
    		    		getParent().setResult(Activity.RESULT_OK, intent);
        		    finish();
    			} 
    		}); 
    		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    		{ 
    			public void onClick(DialogInterface dialog, int which) 
    			{
    				dialog.cancel(); 
    				// dialog.cancel() also fires the cancel listener below; that listener covers
    				// dismissal by the back key, so the button drawable is restored on every way
    				// out.
    				gNextButton.setBackgroundResource(R.drawable.button_ok);
    			}    		
    		});
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog){
    				gNextButton.setBackgroundResource(R.drawable.button_ok);            
                }
            });
    		builder.show(); 

    	}else{
	    	Intent intent = new Intent();
	    	if(gSelectedFilename != null){
	    		intent.setData(Uri.parse(gSelectedFilename));
		    }
	    	if (getParent() == null) {
	    		setResult(Activity.RESULT_OK, intent);
	    	} else {
	    		this.getParent().setResult(Activity.RESULT_OK, intent);
	    	}
	    	    	
	    	finish();
	    }
    }
       
    public void cancel_pressed(View v) 
    {  
    	v.setBackgroundResource(R.drawable.button_selected);
    	finish();
    }   
    
    public void delete_pressed(View v) 
    {  
    	// Acts on the previewed sound, not on a long-pressed one. The button is visible only when
    	// gSelectedFilename names an existing file, so it is a path here.
    	gButtonDelete.setBackgroundResource(R.drawable.button_green);

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.delete_recording)    	    
   	           .setCancelable(false)
   	           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
   	           {
   	               public void onClick(DialogInterface dialog, int id) 
   	               {
   	            	   gFileSelected = new File(gSelectedFilename); 
   	            	   gFileSelected.delete();
	            	   if(gSoundPlayer!=null)
	            	   {
	            	        // The player may still hold the deleted file, so it is released before
	            	        // the description file and button go.
	            	        gSoundPlayer.release();
	            	        gSoundPlayer = null;
	            	   } 		            	   
   	            	   deleteSoundInformation(gFileSelected.getName());
   	            	   // The strip's button for the deleted file goes, not the one last long-pressed.
   	            	   gImageViewSelected = null;
   	            	   // FindSelectedView matches tags against gSelectedFilename, which still
   	            	   // holds the deleted path until LoadMainImageView(null) below clears it, so
   	            	   // this order matters.
   	            	   FindSelectedView();
   	            	   if(gImageViewSelected != null)
   	            		   gImageLinearLayout.removeView(gImageViewSelected);
   	            	   LoadMainImageView(null);
   	            	   gButtonDelete.setBackgroundResource(R.drawable.button_white);
   	               }
   	           })
   	           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
   	           {
   	               public void onClick(DialogInterface dialog, int id) 
   	               {
   	            	   dialog.cancel();
   	            	   gButtonDelete.setBackgroundResource(R.drawable.button_white);
   	               }
   	           });
   	    AlertDialog alert = builder.create();
   	    alert.show();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{        
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    switch (requestCode) 
	    {        
	    	// A picked gallery image is handed to EditItem, which starts EditImage with a fresh
	    	// save name.
	    	case Const.kSELECT_IMAGE_GALLERY:   //Edit image        
	    		if(resultCode == RESULT_OK) 
	    		{            
	    	    	if(data != null)
	    				EditItem(data.getData());
	    		}  
	    		break;
	    	case Const.kSOUND_RECORDING:
	    		if(resultCode == RESULT_OK) 
		        {
		        	if(data != null)
		        	{
		        		Uri newUri = data.getData();
		        		if(newUri != null){
		        			// The old name is kept so a failed load can be undone. gSoundDuration
		        			// is set to 0 first: if LoadAudio cannot prepare the new file it stays
		        			// 0, the old selection is restored and its player is rebuilt, because
		        			// the first LoadAudio call released it.
		        			String oldName = gSelectedFilename;
		        			gSelectedFilename = newUri.getPath();
		        			gSoundDuration = 0;
	        				LoadAudio(true);
	        				if(gSoundDuration == 0){
	        					gSelectedFilename = oldName;
	        					LoadAudio(true);
	        				}else{
	    	        			// selected=true makes the new button the target and sets its
	    	        			// description, so the preview loaded next shows it. Scrolling to 0
	    	        			// brings the start of the strip, where the button was inserted,
	    	        			// into view.
	    	        			LoadImageViewFile(new File(gSelectedFilename), true);
	    	        			LoadMainImageView(gSelectedFilename);
	    	        			gScrollViewImages.smoothScrollTo(0, 0);
	        				}
		        		}
		        	}   
		        }
	    }    
	}    
	    
    /**
     * Renaming only relabels the button and writes the description file; the audio file keeps its
     * name. The length filter caps input at kMAX_TITLE_LENGTH characters.
     */
    private void EditSoundName(String oldName)
    {    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Edit Name");
    	
    	final EditText textInput = new EditText(this);
    	textInput.setInputType( InputType.TYPE_CLASS_TEXT );
    	InputFilter[] nameFilterArray = new InputFilter[1];
        nameFilterArray[0] = new InputFilter.LengthFilter(Const.kMAX_TITLE_LENGTH);
        textInput.setFilters(nameFilterArray);
    	textInput.setText(oldName);
        builder.setView(textInput);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
        		String newName = textInput.getText().toString();
        		// The tag is the recording's full path; the menu offering edit exists only for
        		// existing files, whose buttons come from LoadImageViewFile and are Buttons, so
        		// the cast holds.
        		String filename = (String) gImageViewSelected.getTag();
        		
        		gImageViewSelected.setContentDescription(newName);
        		((Button)gImageViewSelected).setText(newName);
            
        		// The description file goes next to the recording with the extension replaced, the
        		// same place getSoundInformation reads it from.
        		setSoundInformation(filename, newName);
        		if(gSelectedFilename != null){
        			if(gSelectedFilename.contentEquals(filename)){
        				gTextViewDescription.setText(newName);
        			}
        		}    	               
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.cancel();
            }
        });
        builder.show();
    }
	    
    /**
     * Reserves the next unused image name in gFilename and passes it to EditImage as the place to
     * save the edited picture.
     */
    public void EditItem(Uri data)
    {
    	Intent i = new Intent(this, EditImage.class); 
		i.setAction(Intent.ACTION_EDIT);
	    gFilename = GetNextFreeFile();    	
		i.setData(data);
	    
		i.putExtra(Const.kKEY_TYPE_OF_IMAGE, Const.kIMAGE_FROM_URI);
	    
		i.putExtra(Const.kKEY_SAVE_FILENAME, gFilename);
	    startActivityForResult(i, Const.kEDITED_IMAGE);
    }
    
	/**
	 * Creates the image folder if needed, then tests img_1.jpg, img_2.jpg and so on, returning the
	 * first that does not exist. With img_1 and img_2 present it returns img_3.jpg; a deleted
	 * img_1 is reused first. No file is created, so two calls before a save return the same name.
	 */
	public String GetNextFreeFile()
	{
        String parent = getApplicationContext().getFilesDir().getPath() + "/" + Const.kSaveImageFolder;

        File folder =  new File(parent);
        if(!folder.exists())
        {
			folder.mkdirs();
        }		
        String filename = parent+"/img_1.jpg";
        File myFile;
        int i = 1;
        boolean found = false;
        // find the first img_N.jpg that does not exist yet
        while(!found){
          myFile =  new File(parent+"/img_"+i+".jpg");
          if(!myFile.exists()){
        	filename = parent+"/img_"+i+".jpg";
        	found = true;
          }else{
        	i++;
          }       	  
        }	

		return filename;
	}
	
	/**
	 * Without the folder there are no recordings, and the strip keeps only the bundled sounds.
	 */
	public void GetSoundsFromFile()
	{
        String parent = getApplicationContext().getFilesDir().getPath() + "/" + Const.kAppRecordingDir;
		File dir = new File(parent);
		if(!dir.exists())
        {
			return; 	// no sound files or directory yet
        }
		
		FilenameFilter filter = new FilenameFilter()
		{
			public boolean accept(File f, String name) 
			{
				// Keeps only names with both the recording prefix and the sound extension, so
				// description files in the same folder are skipped.
				return name.endsWith(Const.kSaveSoundType) && name.startsWith(Const.kAppRecordingFilePrefix) ;
			}
		};

		File[] soundfiles = dir.listFiles(filter);
		for (int x=0; x < soundfiles.length; x++)
		{
			File soundfile = soundfiles[x];
			// Each file is inserted at index 1, so files appear in the reverse of the order
			// listFiles returned them.
			LoadImageViewFile(soundfile, false);
	    }    
	}
    
    /**
     * Each pair is a description and a resource name; the same name is looked up as a drawable for
     * the picture and as a raw resource for the audio. Calls run in strip order.
     */
    private void LoadInternalSounds()
    {
    	LoadInternalSound("baaaaa", "sheep");
    	LoadInternalSound("quack quack", "duck");
    	LoadInternalSound("tractor starting", "tractor");
    	LoadInternalSound("brushing teeth", "toothbrush");    	
    	LoadInternalSound("woof woof", "dog");
    	LoadInternalSound("3-2-1 fire", "rocket");
    	LoadInternalSound("roar", "teddy2");
    	LoadInternalSound("ringing bell", "clock");
    	LoadInternalSound("jumping frog", "frog");
    	LoadInternalSound("whoooooosh", "airplane");
    	LoadInternalSound("cock a doodle do", "egg");
    	LoadInternalSound("beep beep", "car");
    	LoadInternalSound("harp", "flower");
    	LoadInternalSound("fog horn", "boat");
    	LoadInternalSound("moooo", "cow");
    	LoadInternalSound("twang", "teddy");
    	LoadInternalSound("Silence", "nosound");
    }
    
    private void LoadInternalSound(final String description, String sound)
    {
		// getIdentifier returns 0 when no drawable has that name, so a placeholder image is used
		// instead.
		int sound_id = getResources().getIdentifier(sound,"drawable", Const.kPackageName);
		
		// fall back to a placeholder image if the drawable is missing
		if(sound_id==0)
		{
			sound_id = R.drawable.noimage;
		}
    	
    	ImageButton image = new ImageButton(this);
    	image.setBackgroundResource(sound_id);
    	// Every bundled sound except Silence gets a music-note overlay.
    	if(!sound.contentEquals("nosound")){
    		Bitmap bmpMusic = BitmapFactory.decodeResource(getResources(),R.drawable.icon_musicb);
        	image.setImageBitmap(bmpMusic);
    	}

		// Buttons are 1.5 times the image_size integer, truncated; 60 gives 90 and 65 gives 97.
		int width = (int)(this.getResources().getInteger(R.integer.image_size)*1.5);
		int height = (int)(this.getResources().getInteger(R.integer.image_size)*1.5);
		LinearLayout.LayoutParams lparamsImage = new LinearLayout.LayoutParams(width,height);
		image.setLayoutParams(lparamsImage);  
		image.setTag(sound);
    	image.setContentDescription(description);
    	image.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View view) 
    		{
    			String ImageTag = (String)view.getTag();				
    			gSelectedFileInfo = description;
    			// Bundled sounds have no file to rename or delete, so the target is cleared; the
    			// description comes from the closure, not from the view.
    			gImageViewSelected = null;
    			LoadMainImageView(ImageTag);
    		}
    	});
    	registerForContextMenu(image);  
    	gImageLinearLayout.addView(image);
    }
       
    /**
     * Builds a text-capable Button labelled with the saved description. Its tag is the full path,
     * which LoadAudio and the File checks use later.
     */
    private void LoadImageViewFile(File soundFile, boolean selected)
    {
		String description = getSoundInformation(soundFile.getName());
		Button image = new Button(this);
		
		image.setContentDescription(description);		
		image.setBackgroundResource(R.drawable.icon_musicb);
		
		int width = (int)(this.getResources().getInteger(R.integer.image_size)*1.5);
		int height = (int)(this.getResources().getInteger(R.integer.image_size)*1.5);
		LinearLayout.LayoutParams lparamsImage = new LinearLayout.LayoutParams(width,height);
		image.setLayoutParams(lparamsImage);  
		image.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		image.setPadding(1,2, 1, 1);
		image.setTag(soundFile.getPath());
		image.setText(description);
		image.setTextColor(Color.WHITE);
		image.setEnabled(true);
		image.setFocusable(true);
		image.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				String ImageTag = (String)view.getTag();				
				gSelectedFileInfo = (String)view.getContentDescription();
				gImageViewSelected = view;
				LoadMainImageView(ImageTag);
			}
		});
		registerForContextMenu(image);  
		
		// Index 1 puts the newest recording first while child 0 of the strip stays in place,
		// matching FindSelectedView's scan from 1.
		gImageLinearLayout.addView(image,1);
		if(selected){
			gImageViewSelected = image;
			gSelectedFileInfo = description;
		}
    }
    
    /**
     * A null name resets the panel to the prompt state. Otherwise it stops and replaces the
     * player, then fills the panel from the name: a bundled name maps to its drawable, a path
     * falls back to the generic music icon.
     */
    private void LoadMainImageView(String soundFilename)
    {
    	gSelectedFilename = soundFilename;
    	if(gSelectedFilename == null)
    	{
    		gImageViewMainSelected.setBackgroundResource(R.drawable.icon_music);
    		gTextViewFile.setText("");
    		gTextViewDescription.setText("SELECT A SOUND BELOW");
    		gButtonDelete.setVisibility(View.GONE);
        	gButtonPlay.setVisibility(View.INVISIBLE);		
    		gTextViewDuration.setText("");
    		gTextViewSize.setText("");
    	}
    	else
    	{
        	stopSound(true);
    	    LoadAudio(true);
    	    
    		int sound_id = getResources().getIdentifier(gSelectedFilename,"drawable", Const.kPackageName);
    		if(sound_id == 0)
    			sound_id = R.drawable.icon_music;
    		gImageViewMainSelected.setBackgroundResource(sound_id);

			File file = new File(gSelectedFilename);
    		gTextViewFile.setText(file.getName());
    		gTextViewDescription.setText(gSelectedFileInfo);
    		
            // Formats the milliseconds with one decimal place; 2345 ms gives "2.3 secs".
            float duration = gSoundDuration / 1000.0f;
            String durationText = String.format("%.1f secs", duration);		        
    		gTextViewDuration.setText(durationText);

    		// Only a recording exists as a file, so this branch is for recordings. 5120 bytes
    		// shows "5.00 KB", and both delete and play are shown.
    		if(file.exists() == true){
    			float size = file.length() / 1024f;
                String size_text = String.format("%.2f KB",size);		        
                gTextViewSize.setText(size_text);
        		gButtonDelete.setVisibility(View.VISIBLE);
            	gButtonPlay.setVisibility(View.VISIBLE);
    		}else{
    			gButtonDelete.setVisibility(View.GONE);
	        	// A bundled sound can be played but not deleted. The play button is hidden when
	        	// the picture fell back to the generic icon or is the Silence picture, and the
	        	// duration is then cleared.
	        	if( sound_id != R.drawable.icon_music && sound_id != R.drawable.nosound){
	            	gButtonPlay.setVisibility(View.VISIBLE);
	        	}else{
	            	gButtonPlay.setVisibility(View.INVISIBLE);
	        		gTextViewDuration.setText("");
	        	}
        		gTextViewSize.setText("");
    		}
    	}
    }
    
    /**
     * With nocheck false an existing player is kept as is; with true it is released and rebuilt
     * for gSelectedFilename.
     */
    public void LoadAudio(boolean nocheck)
    {
        if(gSoundPlayer != null)
        {
			if(nocheck==false)
        		return;		
    		else
    		{
    	    	gSoundPlayer.release(); 			
            	gSoundPlayer = null;
    		}
        }
        if(gSelectedFilename == null)
        	return;

    	// Bundled names resolve to a raw resource id; a file path resolves to 0 and takes the file
    	// branch.
    	int resId = getResources().getIdentifier(gSelectedFilename,"raw", Const.kPackageName);
		if(resId > 0){	//its an internal sound
    	     // MediaPlayer.create returns null when it cannot prepare the resource, which leaves
    	     // the player null.
    	     gSoundPlayer = MediaPlayer.create(getApplicationContext(),resId);
		}else{
			FileInputStream fis = null;
    		try
			{
				File file = new File(gSelectedFilename);
				if(file.exists() == true)
				{
					gSoundPlayer = new MediaPlayer();
					long file_size = file.length();
					fis = new FileInputStream(gSelectedFilename);
					FileDescriptor fd = fis.getFD();
					// Hands over the whole file by descriptor, offset 0 up to its length, and
					// prepares synchronously so the duration can be read right after.
					gSoundPlayer.setDataSource(fd, 0, file_size);
					gSoundPlayer.prepare();
				}
			}catch (IllegalArgumentException e) {
				// Each failure releases the half-built player and leaves the field null, so
				// callers test for null instead of catching.
				if(gSoundPlayer != null)
					gSoundPlayer.release();
				gSoundPlayer = null;
			}catch (IllegalStateException e) {
				if(gSoundPlayer != null)
					gSoundPlayer.release();
				gSoundPlayer = null;
			} catch (IOException e) {
				if(gSoundPlayer != null)
					gSoundPlayer.release();
				gSoundPlayer = null;
			} finally {
				// The stream is closed on every path; the platform permits closing the descriptor
				// once setDataSource has returned.
				TimerFileHandler.close(fis);
			}		
    	}
		if(gSoundPlayer != null) {
			gSoundDuration = gSoundPlayer.getDuration();
			gSoundPlayer.setOnCompletionListener(new OnCompletionListener() 
        	{
        		public void onCompletion(MediaPlayer mp) 
        		{
        			// Turns the play button back to white when playback ends by itself.
        			gButtonPlay.setBackgroundResource(R.drawable.button_white);
        		}
        	});
		}
    }

    
    /**
     * Pauses if playing; with release true the player is also stopped, released and set to null,
     * so the next use rebuilds it.
     */
    private void stopSound(boolean release)
    { 		
    	if(gSoundPlayer != null)
    	{
    		if(gSoundPlayer.isPlaying())
    		{
        		gSoundPlayer.pause();
    		}
    		if(release)
    		{
	    		gSoundPlayer.stop();
	    	    gSoundPlayer.release(); 			
	        	gSoundPlayer = null;
    		}
    	}
    }
    
    private String getSoundInformation(String soundFile)
    {
    	String file_suffix = "";
    	String file_name = "";
    	// Strips the extension only when the dot is past index 0, so a name starting with a dot
    	// keeps its whole text. "clip.wav" gives the recording folder, "/clip" and
    	// kSaveSoundInfoType.
    	int i = soundFile.lastIndexOf('.');
		if(i > 0)
		{
			file_name = soundFile.substring(0, i);
		}
		else
		{
			file_name = soundFile;
		}
		file_suffix = Const.kSaveSoundInfoType;
		
		file_name = this.getInternalVoiceDir()+"/"+file_name+file_suffix;
		    	
		// Returns whatever the file handler reads for that description file.
		return gFileHandler.readFromFile(file_name);
	          
    }
    
    private void deleteSoundInformation(String soundFile)
    {
    	String file_suffix = "";
    	String file_name = "";
    	// Builds the same description path as getSoundInformation, so reading and deleting stay
    	// paired; a missing file is skipped.
    	int i = soundFile.lastIndexOf('.');
		if(i > 0)
		{
			file_name = soundFile.substring(0, i);
		}
		else
		{
			file_name = soundFile;
		}
		file_suffix = Const.kSaveSoundInfoType;
		
		file_name = this.getInternalVoiceDir()+"/"+file_name+file_suffix;
	    
		File myFile =  new File(file_name);
		if(myFile.exists() == true)
		{
			myFile.delete();
		}
    }
    
    private void setSoundInformation(String soundFile, String information)
    {
    	String file_suffix = "";
    	String file_name = "";
    	// Takes the full path from a button tag, so no folder is added. "dir/clip.wav" becomes
    	// "dir/clip" plus kSaveSoundInfoType, the same file getSoundInformation reads when the
    	// recording lives in the recording folder.
    	int i = soundFile.lastIndexOf('.');
		if(i > 0)
		{
			file_name = soundFile.substring(0, i);
		}
		else
		{
			file_name = soundFile;
		}
		file_suffix = Const.kSaveSoundInfoType;
		
		file_name = file_name+file_suffix;
		gFileHandler.writeToFile(file_name, information);	
    }
        
    /**
     * The same folder GetSoundsFromFile scans for recordings.
     */
    String getInternalVoiceDir()
    { 	
        return getApplicationContext().getFilesDir().getPath() + "/" + Const.kAppRecordingDir;
    }
    
    private void FindSelectedView(){
  	      
    	// Starts at index 1, skipping child 0 of the strip. Needs gSelectedFilename non-null; with
    	// no match gImageViewSelected keeps its previous value.
    	for (int x = 1; x < gImageLinearLayout.getChildCount(); x++) { 
    		View child = gImageLinearLayout.getChildAt(x); 
    		String tag = (String)child.getTag();
    		if(tag.contentEquals(gSelectedFilename))
    		{
	    		gImageViewSelected = child;
	    		// Setting x to the count ends the loop after this pass; the line below still runs
	    		// and takes the matched button's description.
	    		x = gImageLinearLayout.getChildCount();
    			gSelectedFileInfo = (String) child.getContentDescription();
    		}
    		
    	}	    
    }
    
    /**
     * onRequestPermissionsResult checks the same request code. The explanation dialog shows
     * when the user has refused before.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkMicPermissions()
    {
    	try{
    	    // Already granted goes straight to recording. After an earlier refusal an explanation
    	    // dialog asks first; otherwise the request is made at once. Either request's answer
    	    // comes back in onRequestPermissionsResult.
    	    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) 
			{
				if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) 
				{
					new AlertDialog.Builder(this)
							.setTitle("Please select ALLOW when prompted")
							.setMessage("Our app uses the microphone to record you own timer sound")
							.setPositiveButton("Continue",new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which) {
								requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },Const.M_PERMISSIONS_REQUEST_MIC);
			    	    	    }
			    	    	})
							.create()
							.show();		
				} else {
					requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, Const.M_PERMISSIONS_REQUEST_MIC);
				}
			}else{
				this.record_own_sound();
			}
    	}catch(Exception e){
    	}		
	}
    
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] results){
		// Only one permission is requested, so only the first result is checked; an empty array or
		// a denial shows a toast instead of recording.
		switch (requestCode) {
		    case Const.M_PERMISSIONS_REQUEST_MIC: {
		        // If request is cancelled, the result arrays are empty.
		        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
		            record_own_sound();
		        } else {
		        	Toast.makeText(this, "Microphone permission is needed to record your own timer sound!", Toast.LENGTH_LONG).show();
                }
		    }//end case
		}//end switch			    	
    }
}
