// Stand-in for the Google consent SDK, written for this app: a plain dialog with a button per option.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

public class ConsentForm
{
	private final Context				mContext;
	private final URL					mPrivacyUrl;
	private final ConsentFormListener	mListener;
	private final boolean				mPersonalized;
	private final boolean				mNonPersonalized;

	private ConsentForm(Builder builder)
	{
		mContext = builder.mContext;
		mPrivacyUrl = builder.mPrivacyUrl;
		mListener = builder.mListener;
		mPersonalized = builder.mPersonalized;
		mNonPersonalized = builder.mNonPersonalized;
	}

	public void load()
	{
		// In this stub the form is reported as loaded at once on the caller's thread; the SDK
		// first loads a web form and reports failure through onConsentFormError.
		if (mListener != null)
			mListener.onConsentFormLoaded();
	}

	public void show()
	{
		if (mListener != null)
			mListener.onConsentFormOpened();
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
				.setTitle("Ads")
				.setMessage("Choose which ads to see. Privacy policy: " + mPrivacyUrl)
				.setCancelable(false);
		if (mPersonalized)
			dialog.setPositiveButton("Personalized ads", chose(ConsentStatus.PERSONALIZED));
		if (mNonPersonalized)
			dialog.setNegativeButton("Non-personalized ads", chose(ConsentStatus.NON_PERSONALIZED));
		dialog.show();
	}

	private DialogInterface.OnClickListener chose(final ConsentStatus status)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ConsentInformation.getInstance(mContext).setStatus(status);
				// This always reports no ad-free preference.
				if (mListener != null)
					mListener.onConsentFormClosed(status, false);
			}
		};
	}

	public static class Builder
	{
		private final Context		mContext;
		private final URL			mPrivacyUrl;
		private ConsentFormListener	mListener;
		private boolean				mPersonalized=false;
		private boolean				mNonPersonalized=false;

		public Builder(Context context, URL privacyUrl)
		{
			mContext = context;
			mPrivacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener)
		{
			mListener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption()
		{
			mPersonalized = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption()
		{
			mNonPersonalized = true;
			return this;
		}

		public ConsentForm build()
		{
			return new ConsentForm(this);
		}
	}
}
