// Stand-in for the Google Mobile Ads SDK, written for this app: shows a one-line banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends TextView
{
	private AdListener	mListener;
	private boolean		mDestroyed=false;

	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		if (mDestroyed)
			return;
		Bundle extras = request.extras.get(AdMobAdapter.class);
		boolean npa = extras != null && "1".equals(extras.getString("npa"));
		// This sets a label at once, where the SDK requests an ad over the network, so loading
		// here never fails.
		setText(npa ? "Ad: non-personalized" : "Ad: personalized");
		if (mListener != null)
			mListener.onAdLoaded();
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
		mDestroyed = true;
	}
}
