// Stand-in for the Google consent SDK, written for this app.
package com.google.ads.consent;

public abstract class ConsentFormListener
{
	public abstract void onConsentFormLoaded();

	public abstract void onConsentFormOpened();

	public abstract void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

	public abstract void onConsentFormError(String errorDescription);
}
