// Stand-in for the Google consent SDK, written for this app: the choice is kept on the device.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation
{
	private final SharedPreferences	mPrefs;

	private ConsentInformation(Context context)
	{
		mPrefs = context.getSharedPreferences("consent", 0);
	}

	public static ConsentInformation getInstance(Context context)
	{
		return new ConsentInformation(context);
	}

	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener)
	{
		final ConsentStatus status = ConsentStatus.valueOf(mPrefs.getString("status", ConsentStatus.UNKNOWN.name()));
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onConsentInfoUpdated(status);
			}
		});
	}

	// No location service here, so the location is unknown.
	public boolean isRequestLocationInEeaOrUnknown()
	{
		return true;
	}

	void setStatus(ConsentStatus status)
	{
		mPrefs.edit().putString("status", status.name()).commit();
	}
}
