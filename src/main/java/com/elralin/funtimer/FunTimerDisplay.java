/*
 * Shows and runs one timer. On a VIEW intent whose data is a timer number, it loads that timer,
 * hands it to the GameView's thread and sets up the action bar and ads. While the activity is
 * paused, a system alarm stands in for the timer: onPause schedules a one-shot alarm for the
 * remaining time that opens SoundAlarm, and onResume cancels it. If the alarm-played flag in the
 * alarm settings file is true, onResume also resets the flag and tells the game thread to clear
 * its alarm. It counts launches in the "RateApp" preferences and, when finishing past a threshold,
 * opens the rate screen.
 */
package com.elralin.funtimer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

public class FunTimerDisplay extends Activity {
		
	private static final boolean FUNCDEBUG = Const.DEBUG;
	
	/**
	 * Set only on the VIEW path of onCreate; it stays null for other actions, which onResume and
	 * onBackPressed check for.
	 */
	private GameView.GameThread gGameThread;
	private GameView gGameView;
	/**
	 * Loads the timer in onCreate and maps the timer's icon line to a sound filename in setAlarm.
	 */
	TimerFileHandler gTimerFileHandler = new TimerFileHandler();
	private TimerObject gTimerObj;
	
 	// Rate App variables
    private int gRunCount = 0;
    private int gShowPromoCount = 0;
        
    private PowerManager gPowerManager = null;
    /**
     * Screen-bright wake lock with ON_AFTER_RELEASE. It is created in onCreate but acquired only
     * through DisableScreenTimeout.
     */
    private PowerManager.WakeLock gWakeLock = null;
    
    private Intent gAboutIntent = null;
    private Intent gHelpIntent = null;
    
    AdHandler gAdHandler;
    
    /**
     * Kept from onCreateOptionsMenu so that onPrepareOptionsMenu can enable, disable or hide it
     * each time the menu opens.
     */
    private MenuItem gEditTime_MenuItem = null;
    
    /** Called when the activity is first created. */
    @TargetApi(11)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay.onCreate");
    	super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this runs first. API 11 and
        // later get an overlaid action bar; older versions drop the title bar.
        final int sdk = android.os.Build.VERSION.SDK_INT;
    	if(sdk >= Build.VERSION_CODES.HONEYCOMB) {    
    		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    	}else{
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
              
        gWakeLock = gPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName());
                
        Intent intent = getIntent();
		final String action = intent.getAction();
		
		if (Intent.ACTION_VIEW.equals(action)) {
        	if (FUNCDEBUG) Log.d(Const.TAG, "onCreate ACTION_VIEW");
        
			// Load up the data
			mUri = intent.getData();
			// The intent data must be a plain integer string, e.g. "3" loads timer 3; any other
			// text makes parseInt throw.
			gTimerID = Integer.parseInt(mUri.toString());
			
			if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay onCreate ACTION_VIEW - requested to load " + gTimerID);
            
			gTimerObj = gTimerFileHandler.LoadTimer(gTimerID);
            
            if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay onCreate - back from load");

            // Every creation on the VIEW path adds one launch to the count.
            LoadUseCount();
            setContentView(R.layout.display_timer);
		
            if(sdk >= Build.VERSION_CODES.HONEYCOMB) {
            	ActionBar actionBar = this.getActionBar();
            	if(actionBar != null){
            		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
            		// Display options 0 under the TITLE|HOME mask clear both flags, leaving a bar
            		// with neither title nor home icon.
            		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);	
            	}
            }
            
        	setVolumeControlStream(Const.kVolStream);
        	
        	gAdHandler = new AdHandler(this, (AdView)findViewById(R.id.adView));
        		        	
            gGameView = (GameView) findViewById(R.id.game);
            gGameThread = gGameView.getThread();   
        	
	        // The thread receives the timer and a back reference to this activity before the view
	        // is initialised.
	        gGameThread.SetTimer(gTimerObj);
	        
	        // setup back ref to activity for helper methods to this activity
	        gGameThread.SetActivity(this);
	        gGameView.Initialise();
	        gGameView.gNewInstance = true;
	        
        } else if(action.equals(Const.kALARM_ACTION)){
	        finish();  
	    } else {
	    	Log.e(Const.TAG, "Unknown action, exiting");
	        finish();
	    }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    menu.add(0, Const.kMENU_ABOUT, 0, R.string.about).setIcon(R.drawable.but_i);    
	    menu.add(0, Const.kMENU_HELP, 0, R.string.helptitle).setIcon(R.drawable.but_questionmark);
	    menu.add(0, Const.kMENU_ELRALIN, 0, R.string.elralin).setIcon(R.drawable.but_elralin);
	    menu.add(0, Const.kMENU_RATE, 0, R.string.rate_app).setIcon(R.drawable.but_rate);
	    menu.add(0, Const.kMENU_WEB_ELRALIN, 0, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
	    gEditTime_MenuItem = menu.add(0, Const.kMENU_EDIT_TIME, 0, R.string.menu_edit_time).setIcon(R.drawable.but_edittime);	    
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A null item means the menu has not been built yet, so there is nothing to update.
		if(gEditTime_MenuItem==null)return true;
		
		// In edit-time mode the item is hidden. Otherwise it is shown, but disabled for the
		// toothbrush timer or when no timer is loaded.
		if(!gGameView.IsEditTimeMode()) {
			if(gTimerObj!=null) {
				if(gTimerObj.icon_line.contentEquals(Const.kToothbrush)) {
					gEditTime_MenuItem.setEnabled(false);
				}else{
					gEditTime_MenuItem.setEnabled(true);
				}
			}else{
				gEditTime_MenuItem.setEnabled(false);
			}
			gEditTime_MenuItem.setVisible(true);
		} else {
			gEditTime_MenuItem.setVisible(false);
		}
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    switch (item.getItemId()) {
	        case Const.kMENU_ABOUT:
	        	ShowAbout();
	            return true;
	        case Const.kMENU_EXIT:
	        	ShutDown();
	            return true;
	        case Const.kMENU_HELP:
	        	ShowHelp();
	            return true;
	        case Const.kMENU_ELRALIN:
	        	ShowElraLin();
	            return true;
	        case Const.kMENU_WEB_ELRALIN:
	        	LaunchWebPage(Const.kWebURL);
	            return true;
	        case Const.kMENU_RATE:
	        	RateApp();
	            return true;
	        case Const.kMENU_EDIT_TIME:
	        	gGameThread.SetTimeEditMode();	            
	        	return true;
	    }
	    // Returning false lets the framework handle IDs that are not matched here.
	    return false;
	}
	
    public void DisableScreenTimeout() {
		// The isHeld checks keep acquire and release balanced. Without them, a reference-counted
		// wake lock would be acquired twice, or released while not held, which throws.
		if (gWakeLock.isHeld() == false) {
			gWakeLock.acquire();
		}
    }
        
    public void EnableScreenTimeout() {
		if (gWakeLock.isHeld() == true) {
			gWakeLock.release();
		}
    }
    
	/**
	 * Pending intent of the alarm scheduled by setAlarm. It is null when none is pending, and
	 * clearAlarm relies on that.
	 */
	private PendingIntent gAlarmIntent;
	private int gTimerID;
	private Uri mUri;

    @Override
	protected void onResume() {
		if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay onResume");
		
		super.onResume();
		
		// The timer is visible again, so the alarm set in onPause is cancelled.
		clearAlarm();
		
		SharedPreferences settings = getSharedPreferences(Const.kAlarmSettingsFile, MODE_PRIVATE);
		boolean alarmPlayed = settings.getBoolean(Const.kKEY_AlarmPlayed, false);
		if (!alarmPlayed) {
		} else {
			// The flag is reset before the game thread is told, so the same played alarm is
			// handled only once.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(Const.kKEY_AlarmPlayed, false);
			editor.commit();
		
			if (gGameThread != null) {
				// clear timer info - we must have received the audio intent
				gGameThread.ClearTimerAlarm();
			}
		}
        
        if (gAdHandler != null) {
        	gAdHandler.DisplayAd();
        }
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // Each pause schedules the alarm, releases the wake lock so the screen may sleep, and
	    // saves the game thread's settings into this activity's private preferences.
	    setAlarm();
	    
    	EnableScreenTimeout();
    	SharedPreferences  preferences = getPreferences (MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();        	
    	gGameView.getThread().SaveSettings(editor);
    	editor.commit(); 
    	
		// The run count is written only when the activity is finishing, not on every pause.
		if (this.isFinishing()) {
			SaveUseCount();	
		}
		
		if (gAdHandler != null) {
			gAdHandler.PauseAd();
		}
		
		if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay onPause");
    }
        
    public void ShutDown() {
    	finish();
	}
    
    public void LaunchWebPage(String weburl) {
		Intent i = new Intent(Intent.ACTION_VIEW);									
		i.setData(Uri.parse(weburl));
		// If nothing can handle the URI, e.g. no app for market: URIs, the request is silently
		// dropped.
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			return;
		}
	}
    
    public void ShowElraLin() {
		LaunchWebPage("market://search?q=pub:sample-dev");
	}
    
    public void ShowAbout() {
		if (gAboutIntent == null) {
			gAboutIntent = new Intent(this, About.class);
			gAboutIntent.setAction(Intent.ACTION_VIEW);
		}
		startActivity(gAboutIntent);
	}
	
	public void ShowHelp() {
		if (gHelpIntent == null) {
			gHelpIntent = new Intent(this, Help.class);
			gHelpIntent.setAction(Intent.ACTION_VIEW);
		}
		// Tells Help which page to open first: page 3 in edit-time mode, otherwise page 2.
		if(gGameView.IsEditTimeMode()) {
			gHelpIntent.setData(Uri.parse("3"));
		}else{
			gHelpIntent.setData(Uri.parse("2"));
		}
		startActivity(gHelpIntent);
	}
      	
	public void LoadUseCount() {
		SharedPreferences settings = getSharedPreferences("RateApp", MODE_PRIVATE);
        gRunCount = settings.getInt(Const.kKEY_APP_RUN_COUNT, 0);
        
        // bad couldn't grab data so ignore
        if(gRunCount >= 0) gRunCount++;
        // This class never writes this key, so the threshold stays at kFIRST_PROMO unless
        // something else stores it.
        gShowPromoCount = settings.getInt(Const.kKEY_APP_RUN_SHOW_PROMO, Const.kFIRST_PROMO);
	}
	
	public void SaveUseCount() {
		if (gRunCount > 0) {
			SharedPreferences settings = getSharedPreferences("RateApp", MODE_PRIVATE);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(Const.kKEY_APP_RUN_COUNT, gRunCount);
			editor.commit();
			
			// With the default threshold of 15, a finishing run whose count is 16 or more opens
			// RateApp.
			if (gRunCount > gShowPromoCount) {
				Intent rateapp = new Intent(FunTimerDisplay.this, RateApp.class);											
				rateapp.setAction(Intent.ACTION_VIEW);
				startActivity(rateapp);
			}
		}
	}
	
	public void RateApp() {
		LaunchWebPage("market://details?id=" + Const.kPackageName);
	}
    
    @Override
    public void onBackPressed() {
        if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay onBackPressed");
    	// The game thread gets the first chance at the back press; when it returns false, the
    	// activity finishes.
    	if(gGameThread!=null){
    		if(!gGameThread.onBackPressed()) {
    			ShutDown();
    		}
    	}else{
    		ShutDown();
    	}
		return;
    }
    
	@Override
	protected void onDestroy() {
		if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay onDestroy");
		
		super.onDestroy();
		// onPause has already scheduled the alarm by this point, so this call cancels it as well.
		clearAlarm();
		
		if (gAdHandler != null) {
			gAdHandler.Destroy();
		}
		gAdHandler = null;
	}
	
	/**
	 * Returns the same activity-private preferences that onPause writes the game thread's settings
	 * into.
	 */
	public SharedPreferences GetSharedPref() {
		return getPreferences(MODE_PRIVATE);
	}
	
	private void clearAlarm() {
		if (gAlarmIntent != null) {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(gAlarmIntent);
			gAlarmIntent = null;
			if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay clearAlarm");
		}
	}
	
	private void setAlarm() {
		
		// gGameView is null when onCreate took a non-VIEW path; in that case no alarm is
		// scheduled.
		if(gGameView == null) return;
		
		// The value is added to currentTimeMillis, so it is milliseconds left, e.g. 90000
		// schedules the alarm 90 seconds from now. A value of zero or less schedules nothing.
		float timeleft = gGameView.getTimerValue();
		if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay setAlarm timeleft " + timeleft);
		if (timeleft > 0) {
			Intent queryIntent = new Intent(this, SoundAlarm.class);		
			queryIntent.setAction(Const.kALARM_ACTION);
			queryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			if (gTimerObj != null) {
				String filename = gTimerFileHandler.getSoundFilename(gTimerObj.icon_line);
				// try extract the filename.
				// it could be icon_digital or an image file
				try {
					// A name shorter than the offset would make substring throw; the catch then
					// keeps the name unchanged.
					if (filename.startsWith("icon_")) {
						filename = filename.substring(Const.kIconNameOffset);
					}
				} catch (IndexOutOfBoundsException e) {
				}
				queryIntent.setData(Uri.parse(filename));
			}
					
			// CANCEL_CURRENT replaces any earlier pending intent with request code 0, and ONE_SHOT
			// lets the new one fire only once.
			gAlarmIntent = PendingIntent.getActivity(this, 0, queryIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
			
			// timeleft in milliseconds, added to the current time to create the alarm
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			long triggerAtTime = System.currentTimeMillis() + (long)timeleft;
			// From API 19 on, set may be deferred and batched by the system, so setExact is used
			// to keep the alarm on time. RTC_WAKEUP wakes the device at that wall-clock time.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, gAlarmIntent);
				if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay setAlarm using setExact");
			}else{
				am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, gAlarmIntent);
				if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay setAlarm using set");
			}
			
			if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay setAlarm " + (timeleft / 1000.0f) + " seconds from now.");
		} else {
			if (FUNCDEBUG) Log.d(Const.TAG, "FunTimerDisplay setAlarm no alarm as timeleft " + timeleft);
		}
	}
}
