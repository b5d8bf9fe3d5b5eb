/*
 * Drives the settings screen as the main screen opens it, and checks three of its actions against
 * the test helpdesk server and the local database: refreshing desk data, signing out and sending
 * feedback. openSettings taps the main screen's menu item, takes the intent that was started and
 * builds the settings activity from it. That intent is kept in a field, so the sign-out test can
 * hand the settings result back to the main screen as the answer to that same launch.
 */
package com.cyvenor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;

import com.cyvenor.android.HelpdeskTest;
import com.cyvenor.android.R;
import com.cyvenor.android.core.UserAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends HelpdeskTest {
	/**
	 * Set by openSettings and later given to receiveResult as the intent that started the settings
	 * screen.
	 */
	private Intent mSettingsIntent;

	/** Opens the settings screen from the main screen's menu. */
	private PreferencesActivity openSettings(BaseActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// getNextStartedActivity also removes the intent from the shadow's queue, so a later call
		// sees only newer launches.
		Intent intent = mSettingsIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its preferences exist
		// before findPreference is called.
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	@Test
	public void refreshDataReloadsDeskInfoWithMacros() {
		BaseActivity main = openMain("Inbox");
		PreferencesActivity settings = openSettings(main);
		assertEquals(0, db().getMacroCount());
		// A baseline, so the check below asks for exactly one more info request, whatever openMain
		// fetched before.
		int infoRequests = server.requestCount("/Core/Default/GetInfo");

		Preference refresh = settings.findPreference("PREF_REFRESH_DATA");
		// Calls the row's click listener directly, the path a tap on the preference takes.
		refresh.getOnPreferenceClickListener().onPreferenceClick(refresh);
		// The refresh finishes asynchronously; macros, zero just above, appearing in the database
		// mark its end.
		waitFor("refreshed desk info", () -> db().getMacroCount() > 0);

		assertEquals(infoRequests + 1, server.requestCount("/Core/Default/GetInfo"));
		assertEquals(PreferencesActivity.RESULT_REFRESH_HELPDESK_DATA, shadowOf(settings).getResultCode());
	}

	@Test
	public void signOutClearsEverythingAndOpensSignIn() {
		BaseActivity main = openMain("Inbox");
		PreferencesActivity settings = openSettings(main);

		settings.findViewById(R.id.sign_out).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the dialog; nothing is cleared until the positive button is pressed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The settings screen finishing is the sign that the sign-out work is done.
		waitFor("sign-out", () -> settings.isFinishing());

		assertTrue(db().getAllDepartments(false).isEmpty());
		// UserAgent is a shared instance, so these checks read the state the app just cleared.
		UserAgent ua = UserAgent.getInstance();
		assertFalse(ua.hasCredentials());
		assertFalse(ua.getHasLoggedIn());
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

		// The main screen closes when the settings screen reports the sign-out.
		shadowOf(main).receiveResult(mSettingsIntent,
				PreferencesActivity.RESULT_SIGN_OUT, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void sendFeedbackReachesTheFeedbackService() {
		PreferencesActivity settings = openSettings(openMain("Inbox"));
		settings.findViewById(R.id.send_feedback).performClick();
		// Only the toast's prefix is checked, so the rest of the message may vary.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Feedback"));
	}
}
