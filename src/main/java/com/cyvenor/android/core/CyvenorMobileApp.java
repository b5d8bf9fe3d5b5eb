/*
 * Application object that opens the shared database at start-up, runs a purge of old items and
 * tracks whether any BaseActivity is in the foreground. The constructor publishes the instance
 * statically, so other singletons, such as UserAgent's preference store, can reach a Context as
 * soon as the app object exists. Lifecycle callbacks registered in onCreate keep a count of
 * resumed BaseActivities, and isBaseActivityVisible reports the flag derived from that count.
 */
package com.cyvenor.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.format.DateUtils;

import com.cyvenor.android.ui.BaseActivity;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.SSLUtils;

public class CyvenorMobileApp extends Application
	implements Application.ActivityLifecycleCallbacks
{
	public final static String TAG = "Cyvenor";
	public final static String GCM_SENDER_ID = "";
	public final static String MINIMUM_HELPDESK_VERSION = "4.54";

	private Database mDatabase;
	private static CyvenorMobileApp sAppInstance;
	private static boolean sIsBaseActivityVisible;
	/**
	 * BaseActivities resumed and not yet paused. One that opens another stops only after the other
	 * has resumed, so the flag follows this count rather than the last callback.
	 */
	private static int sResumedBaseActivities;

	public CyvenorMobileApp()
	{
		super();

		// Set here rather than in onCreate because onCreate itself calls UserAgent.getInstance(),
		// whose preference store reads getInstance().
		sAppInstance = this;
	}

	public static CyvenorMobileApp getInstance()
	{
		return sAppInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		registerActivityLifecycleCallbacks(this);

		mDatabase = new Database(this);
		mDatabase.open();

		// Started only after open(), so the purge works on an opened database.
		new AsyncTask()
		{
			@Override
			protected int perform()
			{
				mDatabase.deleteOldItems(DateUtils.WEEK_IN_MILLIS);
				return super.perform();
			}
		}.start();

		if (UserAgent.getInstance().getIgnoreSslException())
		{
			SSLUtils.installAllTrustManager();
		}

		// Turns off reuse of HTTP keep-alive connections for HttpURLConnection for the rest of the
		// process.
		System.setProperty("http.keepAlive", "false");

	}


	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	/**
	 * Enables MultiDex support for this application.
	 */

	  @Override
	  protected void attachBaseContext(Context base)
	  {
	    super.attachBaseContext(base);
	    // Must follow super.attachBaseContext, because MultiDex needs the attached base context to
	    // load the extra dex files.
	    MultiDex.install(this);
	  }

	public Database getDatabase()
	{
		return mDatabase;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		if (activity instanceof BaseActivity)
		{
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		if (activity instanceof BaseActivity)
		{
			sIsBaseActivityVisible = ++sResumedBaseActivities > 0;
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (activity instanceof BaseActivity)
		{
			sIsBaseActivityVisible = --sResumedBaseActivities > 0;
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		if (activity instanceof BaseActivity)
		{
			// Example: A is resumed (count 1) and opens B; A pauses (0), B resumes (1), then A
			// stops, and the count keeps the flag true.
			sIsBaseActivityVisible = sResumedBaseActivities > 0;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		if (activity instanceof BaseActivity)
		{
			sIsBaseActivityVisible = sResumedBaseActivities > 0;
		}
	}

	public static boolean isBaseActivityVisible()
	{
		return sIsBaseActivityVisible;
	}
}
