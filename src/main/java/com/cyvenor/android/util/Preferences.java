/*
 * Wraps the app's default SharedPreferences and names the keys stored there, with fallback values
 * for two of them.
 */
package com.cyvenor.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Provides access to shared preferences.
 */
public class Preferences {

	public static SharedPreferences getAppPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * These strings are the stored key names; renaming one leaves values saved earlier under the
	 * old key.
	 */
	public interface Keys {
		public static final String PREF_TICKETS_SORT_ORDER = "PREF_TICKETS_SORT_ORDER";
		public static final String PREF_TICKETS_SORT_BY = "PREF_TICKETS_SORT_BY";
		public static final String PREF_CHUNK_SIZE = "PREF_CHUNK_SIZE";
		public static final String PREF_STARTUP_LOCATION = "PREF_STARTUP_LOCATION";
		public static final String PREF_NOTIFICATIONS = "PREF_NOTIFICATIONS";
		public static final String PREF_TICKETS_DISPLAY_NAME = "PREF_TICKETS_DISPLAY_NAME";
		public static final String PREF_REFRESH_DATA = "PREF_REFRESH_DATA";
	}
	
	/**
	 * Defaults share their key's name; both are strings, so chunk size is stored as text "20" and
	 * must be read with getString, not getInt.
	 */
	public interface Defaults {
		public static final String PREF_CHUNK_SIZE = "20";
		public static final String PREF_STARTUP_LOCATION = "My Tickets";
	}
	
}
