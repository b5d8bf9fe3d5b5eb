/*
 * Tests sign-in against the test helpdesk server: the welcome form, the remembered login that lets
 * the next launch skip the form, field and URL checks made before any request, and the app's
 * refusals based on the version and instance type in the login reply. The UI tests fill the form
 * through signIn and then wait on toasts or on the activity finishing. The version tests call the
 * inherited login helper, whose result array holds a status code followed by a message. The
 * session-expiry test and the instance-check test run the background classes directly, with
 * listeners that record their answers in one-element arrays.
 */
package com.cyvenor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyvenor.android.HelpdeskTest;
import com.cyvenor.android.R;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.net.TheNewCyvenorChecker;
import com.cyvenor.android.task.GetDeskInfoTask;
import com.cyvenor.android.task.LoginTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends HelpdeskTest {
	/** Starts the app as the launcher does, through the manifest's MAIN/LAUNCHER activity. */
	private WelcomeActivity launch() {
		// Taking the launch intent from the package manager also checks that the manifest makes
		// WelcomeActivity the launcher entry.
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
	}

	/**
	 * Every call launches a fresh welcome screen, so no field value carries over from an earlier
	 * call.
	 */
	private WelcomeActivity signIn(String url, String username, String password) {
		WelcomeActivity activity = launch();
		((EditText) activity.findViewById(R.id.helpdesk_url)).setText(url);
		((EditText) activity.findViewById(R.id.username)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.sign_in).performClick();
		return activity;
	}

	/**
	 * Robolectric resets shown toasts between tests, so a toast left over from another test cannot
	 * end this wait.
	 */
	private String waitForToast() {
		waitFor("a message", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rightPasswordOpensTheMainScreenAndIsRemembered() {
		// Strips one trailing slash; the assertions below then show that the app adds it back when
		// it stores the URL.
		String url = server.getUrl().replaceAll("/$", "");
		WelcomeActivity activity = signIn(url, "admin", "admin123");
		// Either a started activity or finishing ends the wait; the assertion below then requires
		// finishing.
		waitFor("main screen", () -> shadowOf(activity).getNextStartedActivity() != null
				|| activity.isFinishing());

		assertTrue(activity.isFinishing());
		UserAgent ua = UserAgent.getInstance();
		assertEquals(url + "/", ua.getHelpdeskUrl());
		assertEquals(1, ua.getStaffId());
		assertTrue(ua.getHasLoggedIn());
		assertEquals(url + "/", ua.getAutoComplete());

		// The next start goes straight to the main screen.
		WelcomeActivity again = launch();
		// With a stored login, the new welcome screen forwards to BaseActivity and finishes at
		// once.
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		WelcomeActivity activity = signIn(server.getUrl(), "admin", "wrong");
		String message = waitForToast();
		// The server's message is passed as the assertion text, so a failure shows what the server
		// said.
		assertTrue(message, message.toLowerCase().contains("password"));
		assertFalse(activity.isFinishing());
		assertFalse(UserAgent.getInstance().getHasLoggedIn());

		// "Ignore SSL" trusts any certificate; unticked again, certificates are checked again.
		SSLSocketFactory checking = HttpsURLConnection.getDefaultSSLSocketFactory();
		CheckBox ignoreSsl = (CheckBox) activity.findViewById(R.id.ignore_ssl);
		ignoreSsl.setChecked(true);
		activity.findViewById(R.id.sign_in).performClick();
		// Each failed attempt adds one toast, so the count marks when this attempt's reply has
		// been handled.
		waitFor("second answer", () -> ShadowToast.shownToastCount() == 2);
		assertNotSame(checking, HttpsURLConnection.getDefaultSSLSocketFactory());
		ignoreSsl.setChecked(false);
		activity.findViewById(R.id.sign_in).performClick();
		waitFor("third answer", () -> ShadowToast.shownToastCount() == 3);
		// assertSame, not assertEquals: the very factory captured before must be back in place.
		assertSame(checking, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void emptyFieldOrBadUrlSendsNothing() {
		// Both cases are refused before any request, which the zero login count at the end
		// confirms.
		signIn(server.getUrl(), "admin", "");
		assertEquals(activityString(R.string.err_fields_required), ShadowToast.getTextOfLatestToast());
		signIn("helpdesk.example", "admin", "admin123");
		assertEquals(activityString(R.string.err_invalid_url), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requestCount("/Core/Default/Login"));
	}

	private static String activityString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void oldOrNewHelpdeskIsRefused() {
		// 4.40.0 is below the 4.54 minimum named in the message.
		server.setVersion("4.40.0");
		Object[] result = login("admin", "admin123");
		assertEquals(LoginTask.FAILURE, result[0]);
		assertTrue((String) result[1], ((String) result[1]).contains("minimum version requirement (4.54)"));

		// A login reply without a version is refused the same way.
		server.setVersion(null);
		result = login("admin", "admin123");
		assertTrue((String) result[1], ((String) result[1]).contains("minimum version requirement (4.54)"));

		// A version of "5" gets its own message, not the minimum-version one.
		server.setVersion("5");
		result = login("admin", "admin123");
		assertEquals("Incompatible versions.", result[1]);

		server.setVersion("4.70.1");
		// 4.70.1 is above the 4.54 minimum, so the new-instance flag alone causes this refusal.
		server.setNewInstance(true);
		result = login("admin", "admin123");
		assertEquals(LoginTask.FAILURE, result[0]);
		assertTrue((String) result[1], ((String) result[1]).contains("Please use the New Cyvenor app."));
		assertEquals(3, server.requestCount("/Core/Default/Login"));
	}

	@Test
	public void unknownHelpdeskPathGetsTheVersionHint() {
		// The login below uses this URL, a path the server does not serve, so the reply is a 404
		// and the app adds its hint.
		UserAgent.getInstance().setHelpdeskUrl(server.getUrl() + "nothing/");
		Object[] result = login("admin", "admin123");
		assertTrue((String) result[1], ((String) result[1]).startsWith("HTTP Error 404. Please make sure"));
	}

	@Test
	public void expiredSessionSignsInAgain() {
		assertEquals(LoginTask.SUCCESS, login("admin", "admin123")[0]);
		// Ends the session from the login above, so the task's first request is refused.
		server.expireSessions();

		// -1 means no answer yet; an array lets the anonymous listener write the task's result
		// code.
		final int[] result = { -1 };
		new GetDeskInfoTask(db(), new GetDeskInfoTask.GetDeskInfoTaskListener() {
			public void onBeforeGetDeskInfo() {
			}

			public void onAfterGetDeskInfo(int r, String message) {
				result[0] = r;
			}
		}, false, false).start();
		waitFor("desk info", () -> result[0] != -1);

		assertEquals(GetDeskInfoTask.SUCCESS, result[0]);
		// Two logins: the one above and the one the task made after its session was refused.
		assertEquals(2, server.requestCount("/Core/Default/Login"));
		assertFalse(db().getAllDepartments(true).isEmpty());
	}

	@Test
	public void newCyvenorCheckTellsItsListener() {
		// A boxed Boolean, so null can mean no answer yet.
		final Boolean[] answer = new Boolean[1];
		TheNewCyvenorChecker.checkIfK5InstanceAsync(server.getUrl(), isK5 -> answer[0] = isK5);
		waitFor("classic answer", () -> answer[0] != null);
		assertFalse(answer[0]);

		server.setNewInstance(true);
		// Reset, so the wait below cannot end on the first answer.
		answer[0] = null;
		TheNewCyvenorChecker.checkIfK5InstanceAsync(server.getUrl(), isK5 -> answer[0] = isK5);
		waitFor("new answer", () -> answer[0] != null);
		assertTrue(answer[0]);
	}
}
