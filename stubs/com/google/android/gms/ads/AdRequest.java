// Stand-in for the Google Mobile Ads SDK, written for this app.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdRequest
{
	final List<String>			testDevices=new ArrayList<String>();
	final Map<Class<?>, Bundle>	extras=new HashMap<Class<?>, Bundle>();

	public static class Builder
	{
		private final AdRequest	mRequest=new AdRequest();

		public Builder addTestDevice(String device)
		{
			// The device is only stored here; the SDK serves test ads to such devices.
			mRequest.testDevices.add(device);
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle)
		{
			mRequest.extras.put(adapter, bundle);
			return this;
		}

		public AdRequest build()
		{
			return mRequest;
		}
	}
}
