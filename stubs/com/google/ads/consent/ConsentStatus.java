// Stand-in for the Google consent SDK, written for this app.
package com.google.ads.consent;

public enum ConsentStatus
{
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
