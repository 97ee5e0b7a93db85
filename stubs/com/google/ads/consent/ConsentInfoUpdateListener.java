// Stand-in for the Google consent SDK, written for this app.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener
{
	void onConsentInfoUpdated(ConsentStatus consentStatus);

	void onFailedToUpdateConsentInfo(String errorDescription);
}
