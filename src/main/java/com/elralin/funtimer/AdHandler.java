/*
 * Drives one banner AdView: it listens for load results, builds one cached AdRequest and ties that
 * request to a consent status from the consent library. The constructor registers itself as the
 * view's listener and starts checkConsent. When consent settles (personalized, non-personalized,
 * outside the EEA, or chosen on the form), the callback clears the cached request and calls
 * DisplayAd, which builds a new one, adding the "npa" extra when needed. The owning activity calls
 * DisplayAd, PauseAd and Destroy on resume, pause and destroy. gAdShowing records a loaded ad, so
 * DisplayAd can resume it instead of loading again.
 */
package com.elralin.funtimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.MalformedURLException;
import java.net.URL;

public class AdHandler extends AdListener
{
	public static final  boolean    TOAST_ADMOB=false;
	private static final boolean    FUNCDEBUG=false;
	private static final boolean	LIVE_ADS=false;

	private static String[]		kPublisherIds={"pub-0000000000000000"};
	private static final int			kREQUEST_CODE_RECOVER_PLAY_SERVICES = 101;
	
	private Context					mContext;
	AdView  						gAdView;
	AdRequest						gAdRequest;
	/**
	 * Counts failed loads since the last DisplayAd; it is compared with kADVERT_RETRY_COUNT.
	 */
	private	int						gRetryCount=0;
	private static final int		kADVERT_RETRY_COUNT=3;
	private boolean					gAdShowing=false;
	private ConsentStatus 			gConsentStatus=ConsentStatus.UNKNOWN;
	ConsentForm						gConsentForm=null;

	public AdHandler( Context Context, AdView view)
	{
		mContext = Context;
        gAdView = view;
        gAdView.setAdListener(this);
        checkConsent();
	}

	@Override
	public void onAdFailedToLoad(int error)
	{
		// With a limit of 3, failures 1 to 3 each start another load, the fourth stops retrying,
		// and DisplayAd resets the count to 0.
		gRetryCount++;
		gAdShowing = false;
		if ((gRetryCount<=kADVERT_RETRY_COUNT)&&(gAdView!=null)&&(gAdRequest!=null))
			gAdView.loadAd(gAdRequest);			
	}

	@Override
	public void onAdLoaded()
	{
    	gAdShowing=true;
	}

    public void Initialise()
    {       
        checkConsent();
    }

    public void DisplayAd()
    {
		// Each display request gets a fresh retry allowance.
		gRetryCount = 0;
		if(gAdView==null)
			return;
		
		// A loaded ad is only resumed. A fresh load happens only while gAdShowing is false, such
		// as after a failure or a consent change.
		if(gAdShowing)
		{
			gAdView.resume();
			return;
		}
		else
			gAdView.setVisibility(View.VISIBLE);
		
        // The request is built lazily, so it reflects gConsentStatus at this moment.
        if(gAdRequest==null)
        	CreateAdRequest();

		// load ad
    	gAdShowing=false;
        // Exceptions thrown by loadAd are swallowed; failures reported later arrive through
        // onAdFailedToLoad.
        try{gAdView.loadAd(gAdRequest);}catch(Exception e){;}
	}
		
	public void Destroy()
	{
		if (gAdView!=null)
			gAdView.destroy();
		// With both fields null, DisplayAd and PauseAd return early and onAdFailedToLoad stops
		// retrying.
		gAdView=null;
		gAdRequest=null;
	}
	
	public void PauseAd()
	{
		if(gAdView==null)
			return;

		// gAdShowing stays set so DisplayAd resumes the paused ad
		gAdView.pause();
	}    

	public void CreateAdRequest()
	{
		// The request is cached, so a consent change takes effect only after gAdRequest is set
		// back to null.
		if(gAdRequest==null)
		{
			Bundle extras = new Bundle();
			// "npa" set to "1" in the AdMob network extras asks for non-personalized ads.
			if (gConsentStatus == ConsentStatus.NON_PERSONALIZED)
				extras.putString("npa", "1");

			gAdRequest=new AdRequest.Builder()
					.addTestDevice("320A298FD4C453ABA7679553C9B0727A") // nexus 7
					.addTestDevice("C7CE88580BCAC37657C26FAA12331534") // tablet
					.addTestDevice("68EE877348CFF2DA4FFDC303E39C8EC6") // epad
					.addTestDevice("B5F406418A88ADC817BE566AB2C5409D") // lg android phone
					.addTestDevice("7A7B723686BD7F362CFABEEE0C463373") // galaxy Ace
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB") // android RF
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}
	}

	public void showCookieWarning()
	{   
		final SharedPreferences settings=mContext.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);     
		// isFirstRun defaults to true, so the notice shows on every call until its button is
		// pressed; closing it another way leaves the flag unset.
		if(settings.getBoolean("isFirstRun", true))
		{
			new AlertDialog.Builder(mContext)
			.setTitle("For your information")
				.setMessage("Our app like many other free to download apps uses Google Adsense advertising which may use information about your device to target advertising.")
			.setNeutralButton("OK, Got it!", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					settings.edit().putBoolean("isFirstRun", false).commit();
				}
			}).show();
		}
	}

	@Override
	public void onAdOpened()
	{
	}

	@Override
	public void onAdClosed()
	{
	}

	@Override
	public void onAdLeftApplication()
	{
	}

	public void checkConsent()
	{
		// The update is asynchronous; its listener runs later and may call DisplayAd after the
		// constructor has returned.
		ConsentInformation consentInformation = ConsentInformation.getInstance(mContext);
		consentInformation.requestConsentInfoUpdate(kPublisherIds, new ConsentInfoUpdateListener()
		{
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus)
			{
				// User's consent status successfully updated.
				gConsentStatus = consentStatus;
				// Each branch that settles consent clears gAdShowing and gAdRequest. DisplayAd
				// then builds a fresh request instead of resuming an ad from the old status.
				if (consentStatus == ConsentStatus.PERSONALIZED)
				{
					gAdShowing = false;
					gAdRequest = null;
					DisplayAd();
				}
				else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
				{
					gAdShowing = false;
					gAdRequest = null;
					DisplayAd();
				}
				else
				{
					// For any other status, the form is shown only when the location is in the EEA
					// or unknown; otherwise personalized ads are assumed.
					if (ConsentInformation.getInstance(mContext).isRequestLocationInEeaOrUnknown())
					{
						// show the consent form
						showConsentForm();
					}
					else
					{
						// outside EEA, consent isn't needed
						gConsentStatus = ConsentStatus.PERSONALIZED;
						gAdShowing = false;
						gAdRequest = null;
						DisplayAd();
					}
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription)
			{
				// User's consent status failed to update.
			}
		});
	}

	public void showConsentForm()
	{
		URL privacyUrl = null;
		try
		{
			privacyUrl = new URL("https://www.timerapps.example/privacy.html");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		// The form is built once and reused. Each call loads it again, and it is shown from
		// onConsentFormLoaded.
		if (gConsentForm==null)
		{
			gConsentForm = new ConsentForm.Builder(mContext, privacyUrl)
					.withListener(new ConsentFormListener()
					{
						@Override
						public void onConsentFormLoaded()
						{
							// Consent form loaded successfully.
							gConsentForm.show();

						}

						@Override
						public void onConsentFormOpened()
						{
							// Consent form was displayed.
						}

						@Override
						public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
						{
							// Consent form was closed.
							if(!userPrefersAdFree)
							{
								gConsentStatus = consentStatus;
								gAdShowing = false;
								gAdRequest = null;
								DisplayAd();
							}
						}

						@Override
						public void onConsentFormError(String errorDescription)
						{
							// Consent form error.
							if (!ConsentInformation.getInstance(mContext).isRequestLocationInEeaOrUnknown())
							{
								// outside EEA, consent isn't needed
								gConsentStatus = ConsentStatus.PERSONALIZED;
								gAdShowing = false;
								gAdRequest = null;
								DisplayAd();
							}
						}
					})
					.withPersonalizedAdsOption()
					.withNonPersonalizedAdsOption()
					.build();
		}

		gConsentForm.load();
	}

	public boolean isRequestLocationInEEAOrUnknown()
	{
		ConsentInformation consentInformation = ConsentInformation.getInstance(mContext);
		return consentInformation.isRequestLocationInEeaOrUnknown();
	}
}
