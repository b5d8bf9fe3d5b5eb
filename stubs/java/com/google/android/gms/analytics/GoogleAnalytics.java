/*
 * Stand-in for Google Analytics (a hosted usage-analytics service that no machine here reaches).
 * It has only the members that com.cyvenor.android.core.EasyTracker calls and sends nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;

	private final Logger mLogger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Logger getLogger()
	{
		return mLogger;
	}

	public Tracker newTracker(String propertyId)
	{
		return new Tracker();
	}

	public void reportActivityStart(Activity activity)
	{
	}

	public void reportActivityStop(Activity activity)
	{
	}
}
