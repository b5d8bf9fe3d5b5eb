/*
 * Stand-in for HockeyApp's feedback manager (a hosted feedback inbox that no machine here
 * reaches). It has only the members that PreferencesActivity calls; it sends nothing and tells
 * the user that feedback cannot be sent from this build.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.widget.Toast;

public class FeedbackManager
{
	private static String sAppIdentifier;

	public static void register(Context context, String appIdentifier, Object listener)
	{
		sAppIdentifier = appIdentifier;
	}

	public static void showFeedbackActivity(Context context)
	{
		Toast.makeText(context, "Feedback service not available (" + sAppIdentifier + ")",
				Toast.LENGTH_LONG).show();
	}
}
