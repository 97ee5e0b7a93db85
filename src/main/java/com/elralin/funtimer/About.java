/*
 * An about screen that shows the app's version and a screen-resolution label, hosts a banner ad
 * and offers menu items that open store and web pages. onCreate requests window features before
 * setContentView, builds the version line, then hands the ad view to AdHandler. onResume, onPause
 * and onDestroy forward to that handler so ad loading follows the activity lifecycle. Menu choices
 * and the logo click all end in LaunchWebPage, which sends a VIEW intent and does nothing when no
 * app can handle it.
 */
package com.elralin.funtimer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class About extends Activity
{
	private static final	boolean	FUNCDEBUG = false;
	
	private static final	boolean	DEBUG_AUDIO=false;

	AdHandler			gAdHandler;    
    MediaPlayer gSound_tick;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView. From HONEYCOMB on, an action
    	// bar is requested so the menu items show there; older versions drop the title bar
    	// instead.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        	this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    	else
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.about);

		// setup the top action bar - with menu options
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        {
        	final ActionBar actionbar = getActionBar();
        	if(actionbar!=null)
        	{
    	    	actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbackground));
    	    	// Options 0 with mask SHOW_HOME|SHOW_TITLE clears both flags, so the bar shows
    	    	// only its background and the menu items.
    	    	actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_TITLE);
        	}
        }
        
		TextView tv=(TextView) findViewById(R.id.textVersion);
		String	cs=getResources().getString(R.string.version);
		String	sr=getResources().getString(R.string.screen_res);
        // Kept as the shown version if the package lookup throws.
        String vs="unknown";
		try {
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
			vs=pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// version stays "unknown"
		}
		
		// With a version label "Version", versionName "1.2" and screen_res "hdpi", this shows
		// "Version 1.2 (hdpi)".
		tv.setText(cs+" "+vs+" ("+sr+")");    	

        // The AdHandler constructor registers itself on the view and starts a consent check, which
        // may load an ad later, after onCreate returns.
        gAdHandler=new AdHandler(this, (AdView)findViewById(R.id.adView));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The null check covers calls after onDestroy has cleared gAdHandler.
        if (gAdHandler!=null)
        	gAdHandler.DisplayAd();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if (gAdHandler!=null)
        	gAdHandler.PauseAd();
    }    
    
    @Override
    protected void onDestroy()
    {
        // The ad view is destroyed before super.onDestroy, and the field is cleared so later
        // lifecycle calls skip it.
        if (gAdHandler!=null)
        {
        	gAdHandler.Destroy();
        	gAdHandler=null;
        }
        
        super.onDestroy();
    }    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		final int	MENU_GROUP=0;
        
		// These item ids must match the cases in onOptionsItemSelected. Exit and help are
		// handled there but are never added here.
		menu.add(MENU_GROUP,Const.kMENU_ELRALIN,0,R.string.elralin).setIcon(R.drawable.but_elralin);
		menu.add(MENU_GROUP,Const.kMENU_RATE,0,R.string.rate_app).setIcon(R.drawable.but_rate);
		
		menu.add(MENU_GROUP,Const.kMENU_WEB_ELRALIN,0,R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case Const.kMENU_EXIT:			
			ShutDown();
			return true;
		case Const.kMENU_HELP:
			// Help consumes the selection but does nothing.
			return true;
		case Const.kMENU_ELRALIN:
			ShowElraLin();
			return true;
		case Const.kMENU_RATE:
			RateApp();
			return true;
		case Const.kMENU_WEB_ELRALIN:
			LaunchWebPage("http://www.timerapps.example/android/?funtimer");
			return true;
	    default:
	    }
		// Unknown ids return false so the framework can handle them.
		return false;
	}

    public void ShutDown()
    {
    	this.finish();
    }
	
	public void ShowElraLin()
	{
		LaunchWebPage("market://search?q=pub:example-apps");
	}

	public void RateApp()
	{
		// The market: scheme asks a store app for the listing of Const.kPackageName.
		LaunchWebPage("market://details?id=" + Const.kPackageName);
	}
	
	public void LaunchWebPage(String url)
	{
        Intent browserIntent=new Intent(Intent.ACTION_VIEW);                        
        browserIntent.setData(Uri.parse(url));
        try
        {
        	// ActivityNotFoundException is thrown when no installed app handles the URI, for
        	// example a market: link without a store app; it is swallowed, so the item does
        	// nothing instead of crashing.
        	startActivity(browserIntent);
        }
        catch(ActivityNotFoundException exception)
        {
        	// do nothing
        }
	}

	/**
	 * The View parameter lets this serve as a click handler. It opens the same page as menu item
	 * kMENU_WEB_ELRALIN.
	 */
	public void logo_pressed(View v)
	{
		LaunchWebPage("http://www.timerapps.example/android/?funtimer");
	}
}
