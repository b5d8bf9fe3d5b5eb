/*
 * Stand-in for Google Analytics' hit builders (see GoogleAnalytics.java): an event is built as the
 * map of its fields, a screen view as an empty map (its screen is the tracker's).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class EventBuilder
	{
		private final Map<String, String> mHit = new HashMap<String, String>();

		public EventBuilder setCategory(String category)
		{
			mHit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action)
		{
			mHit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			mHit.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value)
		{
			mHit.put("value", String.valueOf(value));
			return this;
		}

		public Map<String, String> build()
		{
			return new HashMap<String, String>(mHit);
		}
	}

	public static class ScreenViewBuilder
	{
		public Map<String, String> build()
		{
			return new HashMap<String, String>();
		}
	}
}
