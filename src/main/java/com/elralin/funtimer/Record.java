/*
 * Records a voice clip into the app's private files directory and hands its path back to the
 * caller. A VIEW intent with a numeric item ID starts it. onCreate picks the next free numbered
 * file name and builds a TimerObject whose icon_line holds the recording path and text_line the
 * clip name. That object goes to the RecordView's thread, which drives recording and playback and
 * calls UpdateUIForMode. Name edits are forwarded to the thread and written to a text file beside
 * the recording on pause. Back or cancel stops recording and asks whether to keep a non-empty
 * clip. Keeping it returns RESULT_OK with the path; refusing deletes the clip and its text file
 * and returns RESULT_CANCELED.
 */
package com.elralin.funtimer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;

public class Record extends Activity  {

	private static final boolean FUNCDEBUG=false;
	private Intent gAboutIntent = null;
    private Uri mUri;
	/**
	 * icon_line holds the full path of the sound file and text_line the user-visible name; both
	 * are set in onCreate before the view is built.
	 */
	private TimerObject gListItem;
	private RecordView gRecordView;
	private PowerManager gPowerManager;
    private PowerManager.WakeLock gWakeLock;
    /**
     * ShutDown and onDestroy set this to null, so later callbacks such as the text watcher and
     * onPause skip it.
     */
    private RecordView.RecordThread gRecordThread;
    TimerFileHandler gFileHandler = new TimerFileHandler();
    /**
     * Base name without extension, for example prefix plus "003". It is set by GetNewFilePath and
     * reused by SaveSettings so the text file matches the recording.
     */
    String gNextFreeVoiceFile="blank";
    TextView gTitleText;
    EditText gItemText;
    ImageView gItemIcon;
    Bitmap gIconImage;
    ImageButton gRecordButton;
    ImageButton gPlayButton;
    ImageButton gStopButton;
	AdHandler gAdHandler;
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Window features must be requested before setContentView. From Honeycomb on, the action
        // bar overlays the content; on older versions the title bar is removed.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } else{
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Stop the display switching off.
        gPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Created here but acquired only while recording (MODE_RECORDING in UpdateUIForMode).
        // ON_AFTER_RELEASE keeps the screen lit briefly after release.
        gWakeLock = this.gPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName());        
        
        // This is the recording Activity; it only runs for a VIEW intent, otherwise it finishes.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
    		gListItem = new TimerObject();
   	        // Get the URI holding the ID of the item.
            mUri = intent.getData();
            // If the URI is not null, get the ID of the item.
            if (mUri != null) {
            	String panelID = mUri.toString();
            	// The whole data string is parsed as an integer, so the data must be a bare number
            	// such as "5"; anything else throws NumberFormatException.
            	gListItem.gObjectID = Integer.parseInt(panelID);
            }
            else {
            	gListItem.gObjectID = 0;
            }
    		// GetNewFilePath must run before the next line because it is what sets
    		// gNextFreeVoiceFile.
    		gListItem.icon_line = GetNewFilePath();
    		gListItem.text_line = gNextFreeVoiceFile;
        
	        setContentView(R.layout.record);
	        
	        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
				ActionBar actionBar = getActionBar();
				actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
				// A zero value under the mask clears both flags, hiding the home icon and the
				// title.
				actionBar.setDisplayOptions(0,ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
			}

	        LoadSettings();
			AdView adView=(AdView)this.findViewById(R.id.adView);
			gAdHandler = new AdHandler(this, adView);		
	        gTitleText = (TextView) findViewById(R.id.title_text);
	        gItemText = (EditText) findViewById(R.id.SoundName);
	        gItemIcon = (ImageView) findViewById(R.id.iconListItem);
	        gPlayButton = (ImageButton) findViewById(R.id.buttonPlay);
	        gRecordButton = (ImageButton) findViewById(R.id.buttonRecord);
	        gStopButton = (ImageButton) findViewById(R.id.buttonStop);
	        
	        gItemText.setText(gListItem.text_line);
	        gItemText.setTextColor(Color.WHITE);
	        gItemText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable eText) {
					// Every keystroke updates the shared TimerObject, so SaveSettings on pause
					// writes the latest name.
					gListItem.text_line = eText.toString();
					// Send the Display-Object to the thread
	    			if(gRecordThread!=null) {
	    				gRecordThread.UpdateListObject(gListItem.text_line);
	    			}
				}
			});
	        
	        gIconImage=BitmapFactory.decodeResource(getResources(), R.drawable.icon_microphone);
	        gItemIcon.setImageBitmap(gIconImage);

	        // Connect the recordview to the surface view.
	        gRecordView = (RecordView)findViewById(R.id.recordview);
	        gRecordView.SetActivity(this);
	        gRecordThread=gRecordView.getThread();
	        // Send the List-Object to the thread.
	        gRecordThread.SetListObject(gListItem);
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Do this last.
	        gRecordView.Initialise();
	        // Returns early so the finish below only runs for intents that are not VIEW.
	        return;
        }
       	finish();
    }

    /**
     * Writes the clip name beside the recording, for example Alarm003 →
     * <filesDir>/Recordings/Alarm003.txt. It runs from onPause, so the name is saved whenever the
     * screen is left with a recording.
     */
    public void SaveSettings() {
		// A name is kept only beside a recording; a deleted or never made one leaves no .txt.
		if (!new File(gListItem.icon_line).exists()) {
			return;
		}
		// mkdir creates only the last directory level; the files directory above it already
		// exists.
		String strdir=getInternalVoiceDir();
		File f=new File(strdir);
		if (!f.exists()) {
			f.mkdir();
		}
		String filename=strdir+"/"+gNextFreeVoiceFile+Const.kSaveSoundInfoType;
		gFileHandler.writeToFile(filename, gListItem.text_line);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// These IDs must match the cases in onOptionsItemSelected.
		menu.add(0,Const.kMENU_HELP,0,R.string.helptitle).setIcon(R.drawable.but_questionmark);
		menu.add(0,Const.kMENU_ELRALIN,0,R.string.elralin).setIcon(R.drawable.but_elralin);
		menu.add(0,Const.kMENU_RATE,0,R.string.rate_app).setIcon(R.drawable.but_rate);
		menu.add(0,Const.kMENU_WEB_ELRALIN,0,R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true always lets the menu show, with no items changed.
		return true;
	}     
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Const.kMENU_ABOUT:
				ShowAbout();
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
				LaunchWebPage("http://www.example-apps.example/android/?funtimer");
				return true;
		}
		return false;
	}

    
    public void DisableTimeout() {
    	// Skipping a second acquire keeps the count at one, so a single release frees it.
    	if (!gWakeLock.isHeld()) {
    		gWakeLock.acquire();
    	}
    }
    
    
    public void EnableTimeout() {
        // Releasing a reference-counted lock that is not held throws a RuntimeException, so
        // release only happens while it is held.
        if (gWakeLock.isHeld()) {
    		gWakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
		// Allow the display timeout.
		EnableTimeout();
		
		gRecordView.gNewThreadMode=Const.STATE_RUNNING;
		if (gAdHandler!=null) {
			gAdHandler.DisplayAd();		
		}
    }
	
    @Override
    protected void onPause() {
        super.onPause();
		// Pause the thread
		if(gRecordThread!=null) {
			gRecordThread.pause();
		}

		// Enable the display timeout.
		EnableTimeout();
		// The view saves its changes before SaveSettings writes the name, and both run on every
		// pause, not only when the activity is leaving.
		gRecordView.SaveChanges();
		
		SaveSettings();
		if (gAdHandler!=null) {
			gAdHandler.PauseAd();		
		}
	}
    
    
    public void ShutDown() {
    	if(gRecordView!=null) {
    		// Recording is stopped before promptDeleteRecording checks whether the file holds any
    		// data.
    		gRecordView.StopRecording();
    	}
		
    	if(gRecordThread!=null) {
    		// Stop the thread loop.
    		gRecordThread.setRunning(false);
    		gRecordThread=null;
    	}
    	promptDeleteRecording();
    }

    private void promptDeleteRecording()
    {
		final File soundFile = new File(gListItem.icon_line);
    	// A missing or zero-length file counts as nothing recorded and leads straight to a
    	// cancelled result with no dialog.
    	if	(soundFile.exists() && soundFile.length()>0){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // setCancelable(false) stops back or an outside tap from dismissing the dialog, so the
		    // user must choose yes or no.
		    builder.setMessage(R.string.keep_recording) .setCancelable(false)
		           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		            	   returnOK();
		               }
		           })
		           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		                   soundFile.delete();
		                   // getName gives for example "Alarm003.3gp"; deleteSoundInformation
		                   // strips the extension to find the matching text file.
		                   deleteSoundInformation(soundFile.getName());
		        		   returnCancelled();
		                   dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
    	}
    	else {
    		returnCancelled();
    	}
    }
    
    public void LaunchWebPage(String stringurl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse(stringurl));
		try {
			startActivity(intent); 	
		}
		catch (ActivityNotFoundException anfe) {
		}
    }
    
    public void ShowElraLin() {
    	LaunchWebPage("market://search?q=pub:appy-now");
    }

    public void ShowHelp() {
	    Intent intent = new Intent(this, Help.class);
	    intent.setAction(Intent.ACTION_VIEW);      
	    intent.setData(Uri.parse("7"));      
		startActivity(intent);
    }
    
    public void ShowAbout() {
    	// Built once and reused for later About requests.
    	if (gAboutIntent==null) {
    		gAboutIntent = new Intent(this, About.class);
    		gAboutIntent.setAction(Intent.ACTION_VIEW);      
    	}
    	startActivity(gAboutIntent);    	
    }    

    
    public void RateApp() {
    	LaunchWebPage("market://details?id=" + Const.kPackageName);
    }
    
    @Override
    public void onBackPressed() {
    	if (gRecordThread!=null) {
    		// The thread gets the back press first; when it returns true it has handled the press
    		// and the activity stays open.
    		if (!gRecordThread.onBackPressed()) {
    			ShutDown();
    		}
    	}
    	else {
    		ShutDown();
    	}
    }

    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
        super.onRestoreInstanceState(outState);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        
    	returnOK();
        // Allow the screen to auto-off.
        EnableTimeout();
        
    	if(gRecordThread!=null) {
    		// Stop the thread loop.
    		gRecordThread.setRunning(false);
    		gRecordThread=null;
    	}
    	gRecordView=null;

    	if (gAdHandler!=null) {
        	gAdHandler.Destroy();
    	}
    	gAdHandler=null;
	}
	

	private void returnOK() {
		Intent panelIntent = new Intent();
		// Uri.parse on a plain path gives a URI with only a path, such as the file's absolute
		// location, which the caller reads from getData.
		if (gListItem != null && gListItem.icon_line != null) {
			panelIntent.setData(Uri.parse(gListItem.icon_line));
		}
		// Inside an ActivityGroup the result must be set on the parent activity, because that is
		// the one whose result reaches the caller.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, panelIntent);
		} else {
			getParent().setResult(Activity.RESULT_OK, panelIntent);
		}
		finish();
	}
    
	
    private void returnCancelled() {
		if (getParent() == null) {
			setResult(Activity.RESULT_CANCELED);
		} else {
			getParent().setResult(Activity.RESULT_CANCELED);
    	}
    	finish();
    }
	
    
    public void buttonRecord_clicked(View view) {
		gRecordView.StartRecording();
    }
    
    
    public void buttonPlay_clicked(View view) {
		gRecordView.PlayRecording();
    }
    
    public void ok_pressed(View view) {
		Intent panelIntent = new Intent();
		if (gListItem.icon_line != null) {
			panelIntent.setData(Uri.parse(gListItem.icon_line));
		}
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, panelIntent);
		} else {
			getParent().setResult(Activity.RESULT_OK, panelIntent);
		}
		finish();
    }
    
    public void cancel_pressed(View view) {
    	// Behaves the same as the back key: the thread may consume the press, otherwise ShutDown
    	// runs.
    	if (gRecordThread!=null) {
    		if (!gRecordThread.onBackPressed()) {
    			ShutDown();
    		}
    	}
    	else {
    		ShutDown();
    	}
    }
    
    public void buttonStop_clicked(View view) {
		// Only the background changes here; the buttons' enabled state and visibility are left to
		// UpdateUIForMode.
		gStopButton.setBackgroundResource(R.drawable.button_green);
		gRecordView.StopRecording();		
    }
    
    
    /**
     * The modes are recording, idle (MODE_NONE) and playback. Other values leave the buttons
     * unchanged. Only recording keeps the screen on.
     */
    public void UpdateUIForMode(int mode, boolean okbuttonenabled) {
    	switch (mode) {
    		case Const.MODE_RECORDING:
    			// Recording.
    			gPlayButton.setEnabled(false);
    			gRecordButton.setEnabled(false);
    			gStopButton.setEnabled(true);
    			gPlayButton.setVisibility(View.INVISIBLE);
    			gRecordButton.setVisibility(View.VISIBLE);
    			gStopButton.setVisibility(View.VISIBLE);
    			gPlayButton.setBackgroundResource(R.drawable.button_white);
    			gRecordButton.setBackgroundResource(R.drawable.button_green);
    			gStopButton.setBackgroundResource(R.drawable.button_white);
        		// The only mode that keeps the screen on.
        		DisableTimeout();
    			break;
    			
    		case Const.MODE_NONE: {
    			// Ready to record or play.
        		if (okbuttonenabled) {
        			gPlayButton.setEnabled(true);
        			gPlayButton.setVisibility(View.VISIBLE);
        		}
        		else {
        			gPlayButton.setVisibility(View.INVISIBLE);
        			gPlayButton.setEnabled(false);
        		}
                gRecordButton.setVisibility(View.VISIBLE);
            	gStopButton.setVisibility(View.INVISIBLE);
            	gRecordButton.setEnabled(true);
            	gStopButton.setEnabled(false);
            	gPlayButton.setBackgroundResource(R.drawable.button_white);
            	gRecordButton.setBackgroundResource(R.drawable.button_white);
            	gStopButton.setBackgroundResource(R.drawable.button_white);
    			EnableTimeout();
    			break;
    		}
    			
    		case Const.MODE_PLAY:
    			// Playing back.
    			gPlayButton.setEnabled(false);
    			gRecordButton.setEnabled(false);
    			gStopButton.setEnabled(true);
    			gPlayButton.setVisibility(View.VISIBLE);
    			gRecordButton.setVisibility(View.INVISIBLE);
    			gStopButton.setVisibility(View.VISIBLE);
    			gPlayButton.setBackgroundResource(R.drawable.button_green);
    			gRecordButton.setBackgroundResource(R.drawable.button_white);
    			gStopButton.setBackgroundResource(R.drawable.button_white);
    			// Enable the screen to auto-off.
    			EnableTimeout();
    			break;
    			
    		default: {
    			break;
    		}
    	}    	
    }
	
    
    /**
     * Scans numbers upward from 1 and takes the first whose sound file is absent. For example, if
     * 001 and 002 exist, the loop stops at 3, gNextFreeVoiceFile becomes prefix plus "003", and
     * the path ends with that name plus the sound extension. A deleted lower number is reused
     * first. Only sound-file names are checked, so a leftover text file does not block a number.
     */
    public String GetNewFilePath() {
		String strdir=getInternalVoiceDir();
		File f=new File(strdir);
		if (!f.exists()) {
			f.mkdir();
		}
		// Find the first unused AlarmNNN.3gp name.
    	String strfilename=Const.kAppRecordingFilePrefix+String.format("%03d", 1)+Const.kSaveSoundType;
 		// Two-argument File joins the directory and name without a manual slash; the returned
 		// string adds the slash itself.
 		f=new File(strdir, strfilename);
 		int iCounter=1;
 		while (f.exists()) {
 			iCounter++;
 			strfilename=Const.kAppRecordingFilePrefix+String.format("%03d", iCounter)+Const.kSaveSoundType;
 			f=new File(strdir, strfilename);
 		}
 		gNextFreeVoiceFile=Const.kAppRecordingFilePrefix+String.format("%03d", iCounter);
    	return strdir+"/"+strfilename;
    }

    
    String getInternalVoiceDir() {
    	String dirfiles=getApplicationContext().getFilesDir().getPath();
    	dirfiles = dirfiles+"/"+Const.kAppRecordingDir;
    	return dirfiles;
    }

    private void deleteSoundInformation(String strfilepath) {
		// A leading dot gives position 0 and no dot gives -1; in both cases the whole name is
		// kept. For example, "Alarm003.3gp" becomes "Alarm003".
		int filenameposition=strfilepath.lastIndexOf('.');
		String name=strfilepath;
		if (filenameposition>0) {
			name=strfilepath.substring(0, filenameposition);
		}
		String filename=getInternalVoiceDir()+"/"+ name+Const.kSaveSoundInfoType;
		File f=new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}
	
	
    public void LoadSettings() {
    }
}
