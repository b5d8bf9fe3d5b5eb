/*
 * Sends app analytics to Google Analytics through a lazily created singleton: events, screen views
 * and activity start and stop reports. Each send gets a fresh Tracker for the fixed property from
 * getGoogleTracker, which uses the application context from CyvenorMobileApp, so the app instance
 * must exist before any call. Fixed categories label user-segment events, TNK-on-K4 usage events
 * and invalid-URL events.
 */
package com.cyvenor.android.core;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class EasyTracker
{
    private static final String CATEGORY_USER_SEGMENT = "User Segment Stats";
    private static final String CATEGORY_K5_USERS_ON_K4 = "TNK users on K4";
    private static final String CATEGORY_INVALID_URL = "Invalid URLs";

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    private static EasyTracker tracker;

    /**
     * Returns the same instance as getInstance.
     */
    public static EasyTracker getTracker()
    {
        return getInstance();
    }

    public static EasyTracker getInstance()
    {
        if (tracker == null)
        {
            tracker = new EasyTracker();
        }

        return tracker;
    }

    private Context getContext()
    {
        return CyvenorMobileApp.getInstance().getApplicationContext();
    }

    /**
     * Called for every hit, so each event gets a new Tracker with verbose library logging and
     * advertising-ID collection switched on; synchronized so concurrent senders build them one at
     * a time.
     */
    synchronized Tracker getGoogleTracker()
    {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        Tracker t = analytics.newTracker(PROPERTY_ID);
        t.enableAdvertisingIdCollection(true);

        return t;
    }

    public void sendEvent(String category, String action,
            String label, long value)
    {
        Tracker t = getGoogleTracker();
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).
                setLabel(label).setValue(value).build());
    }

    public void sendView(String view)
    {
        Tracker t = getGoogleTracker();
        // The screen name is set only on this fresh tracker, so it applies just to the hit sent
        // below.
        t.setScreenName(view);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void activityStart(Activity activity)
    {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
        analytics.reportActivityStart(activity);
    }

    public void activityStop(Activity activity)
    {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());
        analytics.reportActivityStop(activity);
    }

    public void setHelpDeskUrlAndUserId(String helpdeskUrl, long userId)
    {
        Tracker t = getGoogleTracker();
        // The user id travels as the event label, as a decimal string; no numeric value is set.
        t.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_USER_SEGMENT).
                setAction(helpdeskUrl).setLabel(String.valueOf(userId)).build());
    }

    public void trackK5UsersOnK4App(String helpdeskUrl)
    {
        Tracker t = getGoogleTracker();
        t.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_K5_USERS_ON_K4).
                setAction(helpdeskUrl).build());
    }

    public void trackInvalidUrlEntered(String helpdeskUrl, String errorMessage)
    {
        // A null message is replaced with a fixed marker, so the event always carries a label.
        String s = errorMessage == null ? "<No Message>" : errorMessage;

        Tracker t = getGoogleTracker();
        t.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_INVALID_URL).
                setAction(helpdeskUrl).setLabel(s).build());
    }

}
