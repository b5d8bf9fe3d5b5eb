/*
 * Stand-in for a Google Analytics tracker (see GoogleAnalytics.java): hits are dropped, nothing is
 * sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
	public void enableAdvertisingIdCollection(boolean enabled)
	{
	}

	public void setScreenName(String screenName)
	{
	}

	public void send(Map<String, String> hit)
	{
	}
}
