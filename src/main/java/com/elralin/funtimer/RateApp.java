/*
 * Shows a rate-this-app screen with a list of promoted apps. onCreate loads the layout and doubles
 * a promo interval kept in this activity's private preferences. onResume hides each promo row
 * whose tag names a package already on the device. The rate button stores -1 as the run count,
 * opens this app's store page and finishes. Store and web links go out as VIEW intents, and an
 * ActivityNotFoundException is swallowed, so a device without a handler does nothing.
 */
package com.elralin.funtimer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public class RateApp extends Activity {

	private static final boolean FUNCDEBUG=false;	
	private LinearLayout gPromoLinearLayout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_app);
        
        // Stays null if the layout has no promoLinearLayout, and onResume checks for that.
        gPromoLinearLayout = (LinearLayout)findViewById(R.id.promoLinearLayout);
        
        // Runs on every creation of the activity, so each time the screen is created the stored
        // interval doubles again.
        UpdateNextCheck();
    }

    @Override
	protected void onResume() {
		super.onResume();
    	// Set the layout to hide any apps which are installed.
        if (gPromoLinearLayout != null) {
        	LinearLayout childview;
	        // Each child must be a LinearLayout whose tag is a package-name String; a child of any
	        // other type throws ClassCastException at the cast.
	        int iCount = gPromoLinearLayout.getChildCount();
	
	       	// Show any apps which are needed.
	        for (int iLoop=0;iLoop<iCount;iLoop++) {
	       		childview = (LinearLayout) gPromoLinearLayout.getChildAt(iLoop);
	       		if (childview != null) {
	       			// Checking in onResume means a row disappears when the user comes back from
	       			// the store after installing that app.
	       			if (isAppInstalled((String) childview.getTag())) {
	       				childview.setVisibility(View.GONE);
	       			}
	       			else {
	       				childview.setVisibility(View.VISIBLE);
	       			}
	       		}
	        }
        }
	}

	@Override    
	public boolean onCreateOptionsMenu(Menu menu) {    
    	super.onCreateOptionsMenu(menu);
    	// These IDs must match the cases in onOptionsItemSelected.
    	menu.add(0, Const.kMENU_ELRALIN, 0, R.string.elralin).setIcon(R.drawable.but_elralin);    
    	menu.add(0, Const.kMENU_RATE, 0, R.string.rate_app).setIcon(R.drawable.but_rate);
    	menu.add(0, Const.kMENU_WEB_ELRALIN, 0, R.string.appynowsmallurl).setIcon(R.drawable.but_internet);
    	return true;    
    }    
    
    @Override    
    public boolean onOptionsItemSelected(MenuItem item) {    
    	switch (item.getItemId()) {    
    		case Const.kMENU_ELRALIN:
    			ShowElraLin();
    			return true;

    		case Const.kMENU_RATE:
    			GoRateApp();
    			return true;
    			
    		case Const.kMENU_WEB_ELRALIN:
    			LaunchWebPage("http://www.example-apps.example/android/?funtimer");
    			return true;
    	}
    	return false;    
    }       
    
    public void ShutDown() {
    	finish();
    }

    
    public void ShowElraLin() {
    	Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setData(Uri.parse("market://search?q=pub:appy-now")); 
		try {
			startActivity(intent); 	
		}
		catch (ActivityNotFoundException anfe) {
		}
    }

    public void GoRateApp() {
		// Set the pref to always rate.
    	SharedPreferences settings=getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor=settings.edit();   	
    	// getPreferences writes to a file private to this activity class, so only code reading
    	// that same file sees the -1.
    	editor.putInt(Const.kKEY_APP_RUN_COUNT, -1);
    	editor.commit();
    	Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse("market://details?id="+getPackageName())); 
		try {
			startActivity(intent); 	
		}
		catch (ActivityNotFoundException anfe) {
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

    
    /**
     * With nothing stored, the count starts from Const.kFIRST_PROMO and twice that is saved. For
     * example, a stored 8 becomes 16, and once doubling passes Const.kMAX_RUN_COUNT the saved
     * value stays at that cap. Because of the cap, a stored value never grows far enough to
     * overflow.
     */
    public void UpdateNextCheck() {
    	// Get the promo counter
    	SharedPreferences settings=getPreferences(MODE_PRIVATE);
     	int iPromoSetting=settings.getInt(Const.kKEY_APP_RUN_SHOW_PROMO, Const.kFIRST_PROMO);
     	// Double the counter, capped at 1000.
     	SharedPreferences.Editor editor=settings.edit();   	
     	// A stored 0 stays 0, because doubling zero changes nothing.
     	iPromoSetting=(iPromoSetting+iPromoSetting);
     	if (iPromoSetting>Const.kMAX_RUN_COUNT) {
     		iPromoSetting = Const.kMAX_RUN_COUNT;
     	}
		editor.putInt(Const.kKEY_APP_RUN_SHOW_PROMO, iPromoSetting);
    	editor.commit();      	
    }

    
    public void rate_pressed(View view) {
    	GoRateApp();
    	// The store activity has already been started, so finishing here only removes this screen
    	// from the back stack.
    	ShutDown();
    }
    
    
    public void no_thankyou_pressed(View view) {
    	ShutDown();
    }
    
    
    public void promo_pressed(View view) {
    	// The tapped view's tag must be a package-name String; it is appended to the market
    	// details URI.
    	String stringurl=(String)view.getTag();
    	Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse("market://details?id="+stringurl)); 
		try {
			startActivity(intent); 	
		}
		catch (ActivityNotFoundException anfe) {
		}    	
    }
    
    
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
           // getPackageInfo throws NameNotFoundException for a package that is not installed.
           // GET_ACTIVITIES only adds detail to the result, and that detail is not used.
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }
}
