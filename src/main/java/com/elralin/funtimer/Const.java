/*
 * Holds the app-wide constants that the activities and helpers in this package share: debug
 * switches, options-menu item IDs, request codes for activity results and permission prompts,
 * timer state and mode values, preference keys, file-name parts and drawing sizes. They are static
 * final primitives and strings, so they are constant expressions. That lets the activities use the
 * menu IDs directly as case labels in their onOptionsItemSelected switches.
 */
package com.elralin.funtimer;

import android.media.AudioManager;
import android.view.Menu;

public class Const {
	
	// Parameters
	
	// run mode
	public static final String TAG = "FunTimer";
	/**
	 * FunTimerDisplay, Help and Microphone each copy this switch into their own FUNCDEBUG field.
	 * While it is false, none of their guarded debug log calls run.
	 */
	public static final boolean DEBUG = false;
	
	// Touch input points
	public static final boolean DEBUG_TOUCH = false;
		
	// framerate debugger
	public static final boolean DEBUG_FRAMERATE = false;
	
	public static final boolean SCREENSHOT = false;
	
	public static final boolean USE_THUMBNAIL = false;
	
	public static final String kPackageName = "com.elralin.funtimer";
	public static final String kWebURL = "http://www.sample-dev.example/android/?funtimer";
					
	/**
	 * Menu item IDs are offsets from Menu.FIRST, and the options-menu switches match on them. They
	 * must stay distinct: two equal values in one switch would not compile. The declaration order
	 * does not follow the values, since kMENU_AD_SETTINGS is +11 and kMENU_RESET_IMAGE is +10.
	 */
	public static final int kMENU_EXIT = Menu.FIRST + 0;
	public static final int kMENU_ABOUT = Menu.FIRST + 1;
	public static final int kMENU_HELP = Menu.FIRST + 2;
	public static final int kMENU_ELRALIN = Menu.FIRST + 3;
	public static final int kMENU_RATE = Menu.FIRST + 4;
	public static final int kMENU_RESET = Menu.FIRST + 5;
	public static final int kMENU_EDIT_TIME = Menu.FIRST + 6;
	public static final int kMENU_WEB_ELRALIN = Menu.FIRST + 7;
	public static final int kMENU_OWN_TIMER = Menu.FIRST + 8;
	public static final int kMENU_SHOW_INFO = Menu.FIRST + 9;
	public static final int kMENU_AD_SETTINGS = Menu.FIRST + 11;
	public static final int kMENU_RESET_IMAGE = Menu.FIRST + 10;
	
	
	/**
	 * Request codes for returned activity results, numbered in the 1000s so that a result can be
	 * told apart by its code.
	 */
	public static final int	kSELECT_IMAGE_GALLERY = 1001;
	public static final int	kCAMERA_CAPTURE = 1002;
	public static final int kEDITED_IMAGE = 1003;
	public static final int	kIMAGE_PICKER = 1005;
	public static final int	kIMAGE_PICKER_EDIT = 1008;
	public static final int	kSOUND_PICKER = 1006;
	public static final int	kSOUND_PICKER_EDIT = 1009;
	public static final int	kSOUND_RECORDING = 1007;
	public static final int kRE_EDITED_IMAGE = 1010;
			
	public static final int	kIMAGE_FROM_URI = 2001;
	
	public static final int kMAX_TITLE_LENGTH = 18;
			
	public static final int kFlingVelocity = 10000;
		
	// current timer state
	public static final int STATE_NONE = 0;
	public static final int STATE_PAUSED = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_PLAYING_BACKGROUND = 3;
	
	public static final String kToothbrush = "icon_toothbrush";
	
	// settings file
	public static final String kAlarmSettingsFile = "alarmsettings";
	
	// saved data
	public static final String kKEY_DX = "dx";
	public static final String kKEY_DY = "dy";
	public static final String kKEY_ROT = "rot";
	public static final String kKEY_SCALE = "scale";
	public static final String kKEY_TYPE_OF_IMAGE = "imagetype";
	public static final String kKEY_SAVE_FILENAME = "filename";
	public static final String kKEY_AlarmPlayed = "alarmplay";
	public static final String kKEY_TickSoundOn = "tickonoff";
	
	// rate app settings
	public static final String kKEY_APP_RUN_COUNT = "apprun";
	public static final String kKEY_APP_RUN_SHOW_PROMO = "apppromo";
	/**
	 * FunTimerDisplay.LoadUseCount falls back to kFIRST_PROMO as the promo threshold when none is
	 * stored. With 15, SaveUseCount opens the rate screen when a run that has counted 16 or more
	 * finishes.
	 */
	public static final int kMAX_RUN_COUNT = 1000;
	public static final int kFIRST_PROMO = 15;
			
	public static final String kSaveImagePrefix = "img";
	public static final String kSaveImageType = ".jpg";
	public static final String kSaveImageInfoType = ".txt";
	public static final String kSaveImageFolder = "images";
	
	public static final String kSaveSoundType = ".3gp";
	public static final String kSaveSoundInfoType = ".txt";
	
	/**
	 * FunTimerDisplay passes this to setVolumeControlStream, so the hardware volume keys adjust
	 * the music stream while a timer is shown.
	 */
	public static final int kVolStream = AudioManager.STREAM_MUSIC;
	
	// timers
	public static final boolean CHRISTMAS_TIMERS = true;
	
	public static final int kCUSTOM_TIMER_OFFSET = 1000;
	/**
	 * Equals the length of the "icon_" prefix. FunTimerDisplay.setAlarm strips that prefix with
	 * substring(5), so "icon_digital" becomes "digital".
	 */
	public static final int kIconNameOffset = 5;
	public static final float kToothbrush_timer_per_rev = 30000.0f;
	public static final float kToothbrush_warning_offset = 1000.0f;
	
	// microphone
	public static final int M_PERMISSIONS_REQUEST_MIC = 104;
	
	/**
	 * Upper amplitude bound for microphone readings, compared against the peak values that
	 * Microphone.getAmplitude returns.
	 */
	public static final int kMAX_MIC_VALUE = 5400;
	
	// options menu
	public static final int kCONTEXTMENU_SELECT = 100;
	public static final int kCONTEXTMENU_EDIT = 101;
	public static final int kCONTEXTMENU_DELETE = 102;
	
	// messages in stub
	public static final int kMSG_SET_MODE = 10;
	public static final int kMSG_STOP_RECORDING = 11;
		
	// permissions requests
	public static final int M_PERMISSIONS_REQUEST_STORAGE_FOR_CAMERA = 102;
	public static final int M_PERMISSIONS_REQUEST_STORAGE_FOR_EDIT = 108;
	
	// sync codes
	public static final String SYNC_WAKE = "syncwake";
	public static final String SYNC_SETSTATE = "syncsetstate";
	
	// modes
	public static final int MODE_NONE = 99;
	public static final int MODE_PLAY = 0;
	public static final int MODE_RECORDING = 3;
	
	public static final float kTextGap = 2f;
	public static final float kRectBorderThin = 2f;
	
	// border around image
	public static final float kBorder = 5f;
	
	// minimum text size
	public static final float kMinTextSize = 15f;
		
	// min height for progress bars
	public static final float kMinProgressHeight = 10f;
	
	// divs of the circular progress timer
	public static final float kProgressPerCanvas = 8.f;
	
	public static final float kShadowDelta = 2.f;
	
	/**
	 * FunTimerDisplay.setAlarm puts this action on the alarm intent it schedules.
	 * FunTimerDisplay.onCreate finishes at once when it is started with this action.
	 */
	public static final String kALARM_ACTION = "alarm";
	public static final String kAppRecordingDir = "Recordings";
	public static final String kAppRecordingFilePrefix = "Alarm";
}
