// Stand-in for the Google Mobile Ads SDK, written for this app.
package com.google.android.gms.ads;

public class AdListener
{
	public void onAdFailedToLoad(int error)
	{
	}

	public void onAdLoaded()
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdClosed()
	{
	}

	public void onAdLeftApplication()
	{
	}
}
