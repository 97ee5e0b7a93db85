// Stand-in for the Google Mobile Ads SDK, written for this app: only a key for request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
