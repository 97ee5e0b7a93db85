/*
 * Shows paged help text. It is started with a VIEW intent whose data is the first page number. For
 * page N it looks up the string resources help_tN and help_pN by name and puts them into the
 * subtitle and body views, and the next and previous handlers step through pages 1 to 7, wrapping
 * at both ends. The options menu opens the About screen, store pages and the web page, and ads are
 * shown on resume and paused on pause.
 */
package com.elralin.funtimer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class Help extends Activity {

	private static final boolean FUNCDEBUG = Const.DEBUG;
	
	private Intent gAboutIntent = null;
	AdHandler gAdHandler;
	
	TextView gHelpSubTitle;
	TextView gHelpText;
	TextView gHelpPageNo;
	ScrollView gScrollHelpText;
	
	/**
	 * The number of help pages. Every page from 1 to this value is expected to have a
	 * help_tN/help_pN string pair; a page without its strings keeps the previous text.
	 */
	private static final int kNUM_HELP_PAGES = 7;
	/**
	 * Current page number, counted from 1.
	 */
	private int gHelpPage;
	
	@TargetApi(11)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   
		super.onCreate(savedInstanceState);
		if (FUNCDEBUG) Log.d(Const.TAG, "Help onCreate");
		
		final int sdk = android.os.Build.VERSION.SDK_INT;
    	if(sdk >= Build.VERSION_CODES.HONEYCOMB) {    
    		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    	}else{
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        Intent intent = getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
        	// Setup help page to queried one
        	mUri = intent.getData();
        	// The data must be an integer string, e.g. "2"; other text makes parseInt throw.
        	gHelpPage = Integer.parseInt(mUri.toString());
        	
        	setContentView(R.layout.help);
        	
            if(sdk >= Build.VERSION_CODES.HONEYCOMB) {
            	ActionBar actionBar = this.getActionBar();
            	if(actionBar != null){
            		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
            		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);	
            	}
            }
        	
             	
        	gAdHandler = new AdHandler(this, (AdView)findViewById(R.id.adView));
			
        	gHelpSubTitle = (TextView)findViewById(R.id.helpsubtitle);
        	gHelpText = (TextView)findViewById(R.id.helptext);
        	gHelpPageNo = (TextView)findViewById(R.id.helppageno);
        	gScrollHelpText = (ScrollView)findViewById(R.id.scrollView1);
        			
        	
        	// An out-of-range page leaves the layout's own text, because Load_Help_Page returns at
        	// once. From 9, Next gives 10, which wraps to 1.
        	Load_Help_Page(gHelpPage);
        	
        }else{
        	Log.e(Const.TAG, "Unknown action, exiting");
            finish();
        }
            
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, Const.kMENU_ABOUT, 0, R.string.about).setIcon(R.drawable.but_i);
		menu.add(0, Const.kMENU_ELRALIN, 0, R.string.elralin).setIcon(R.drawable.but_elralin);
		menu.add(0, Const.kMENU_RATE, 0, R.string.rate_app).setIcon(R.drawable.but_rate);
		menu.add(0, Const.kMENU_WEB_ELRALIN, 0, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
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
	        case Const.kMENU_ELRALIN:
	        	ShowElraLin();
	            return true;
	        case Const.kMENU_WEB_ELRALIN:
	        	LaunchWebPage(Const.kWebURL);
	            return true;
	        case Const.kMENU_RATE:
	        	RateApp();
	            return true;
		}		
	    return false;
	}
	
	@Override
	protected void onResume() {
		if (FUNCDEBUG) Log.d(Const.TAG, "Help onResume");
		super.onResume();
		
        if (gAdHandler != null) {
        	gAdHandler.DisplayAd();
        }
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    if (gAdHandler != null) {
	    	gAdHandler.PauseAd();
	    }
	    if (FUNCDEBUG) Log.d(Const.TAG, "Help onPause");
	}
	
	public void ShutDown() {
    	finish();
	}
	
    public void LaunchWebPage(String weburl) {
		Intent i = new Intent(Intent.ACTION_VIEW);									
		i.setData(Uri.parse(weburl));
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
	
	public void RateApp() {
		LaunchWebPage("market://details?id=" + Const.kPackageName);
	}
	
    @Override
    public void onBackPressed() {
    	// Back always closes this screen.
    	ShutDown();
		return;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gAdHandler != null) {
			gAdHandler.Destroy();
		}
		gAdHandler = null;
	}
     
	/**
	 * Steps back one page; from page 1 it wraps to 7.
	 */
	public void onClick_PreviousPage(View v) {
		if (FUNCDEBUG) Log.d(Const.TAG, "Help onClick_PreviousPage");
		
		gHelpPage--;
	    if (gHelpPage <= 0) {
	    	gHelpPage = kNUM_HELP_PAGES;
	    }
	    Load_Help_Page(gHelpPage);	    	
	}
		
	/**
	 * Steps forward one page; from page 7 it wraps to 1.
	 */
	public void onClick_NextPage(View v) {
		if (FUNCDEBUG) Log.d(Const.TAG, "Help onClick_NextPage");
				
		gHelpPage++;
	    if (gHelpPage > kNUM_HELP_PAGES) {
	    	gHelpPage = 1;
	    }
	    Load_Help_Page(gHelpPage);	    	
	}
	
	private Uri mUri;

	public void Load_Help_Page(int helpLevel) {       
	    
	   // Out-of-range pages return before touching any view, so the page-number label also stays
	   // unchanged.
	   if (helpLevel < 1 || helpLevel > kNUM_HELP_PAGES) {
		   if (FUNCDEBUG) Log.d(Const.TAG, "Help Load_Help_Page returning as helpLevel not in range " + helpLevel);
		   return;
	   }
		
	   // Scrolls to the top before the text changes, so each new page starts at its beginning.
	   gScrollHelpText.fullScroll(View.FOCUS_UP);
	    	    	   	   
	   // lookup suitable page
	   int stringid;
	   
	   // getIdentifier returns 0 when no resource has that name, and the view then keeps its text.
	   // Page 4 looks up help_t4 and help_p4.
	   stringid = getResources().getIdentifier("help_t" + helpLevel, "string", Const.kPackageName);
	   if (stringid != 0) {
		   gHelpSubTitle.setText(stringid);	   
	   }
	   stringid = getResources().getIdentifier("help_p" + helpLevel, "string", Const.kPackageName);
	   if (stringid != 0) {
		   String text = getResources().getString(stringid);
		   gHelpText.setText(text);
	   }	
	    
	   // e.g. page 4 shows "4 / 7".
	   String pageno = String.valueOf(helpLevel) + " / " + String.valueOf(kNUM_HELP_PAGES);
	   gHelpPageNo.setText(pageno);
	}

}
