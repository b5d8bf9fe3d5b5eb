package com.cyvenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.task.LoginTask;
import com.cyvenor.android.ui.BaseActivity;
import com.cyvenor.android.ui.TicketListFragment;
import com.cyvenor.android.util.SSLUtils;

import helpdesk.HelpdeskServer;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in helpdesk on a free loopback port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HelpdeskTest {
	protected HelpdeskServer server;

	@Before
	public void startHelpdesk() throws Exception {
		server = new HelpdeskServer(0, HelpdeskServer.DEFAULT_VERSION, 3600, false,
				new FileInputStream("stubs/helpdesk/seed.xml")).start();

		// UserAgent is one object for the whole test run: clear what an earlier test left in it.
		UserAgent ua = UserAgent.getInstance();
		ua.setHelpdeskUrl(server.getUrl());
		ua.setUsername("admin");
		ua.setPassword("admin123");
		ua.setSessionId("");
		ua.setStaffId(0);
		ua.setSessionTimeout(0);
		ua.setHasLoggedIn(false);
		ua.setIgnoreSslException(false);
		ua.setAutoCompleteSuggestions(new ArrayList<String>());
		SSLUtils.uninstallAllTrustManager();

		// FileProvider keeps each authority's folders for the whole run, but each test has new ones.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@After
	public void stopHelpdesk() {
		server.stop();
	}

	protected Database db() {
		return CyvenorMobileApp.getInstance().getDatabase();
	}

	protected void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(CyvenorMobileApp.getInstance())
				.edit().putString(key, value).commit();
	}

	/** Runs the main looper until the condition holds; the app's tasks run on real threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T> void assertEventually(T expected, Supplier<T> actual) {
		try {
			waitFor(String.valueOf(expected), () -> expected.equals(actual.get()));
		} catch (AssertionError e) {
			assertEquals(expected, actual.get());
		}
	}

	/** Signs in as the given staff member through LoginTask; returns its result and message. */
	protected Object[] login(String username, String password) {
		UserAgent ua = UserAgent.getInstance();
		ua.setUsername(username);
		ua.setPassword(password);
		final Object[] result = new Object[2];
		new LoginTask(new LoginTask.LoginTaskListener() {
			public void onBeforeLogin() {
			}

			public void onAfterLogin(int r, String message) {
				result[0] = r;
				result[1] = message;
			}
		}).start();
		waitFor("login", () -> result[0] != null);
		return result;
	}

	/** Signs in as admin and opens the main screen on the given start location. */
	protected BaseActivity openMain(String startLocation) {
		assertEquals(LoginTask.SUCCESS, login("admin", "admin123")[0]);
		UserAgent.getInstance().setHasLoggedIn(true);
		setPref("PREF_STARTUP_LOCATION", startLocation);
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		waitFor("desk info", () -> server.requestCount("/Core/Default/GetInfo") > 0
				&& !db().getAllDepartments(true).isEmpty());
		return activity;
	}

	protected static TicketListFragment ticketList(BaseActivity activity) {
		return (TicketListFragment) activity.getSupportFragmentManager().findFragmentByTag("ticketlist");
	}

	/** The ticket ids that the shown ticket list holds, in its order. */
	protected static List<Integer> listedIds(BaseActivity activity) {
		List<Integer> ids = new ArrayList<Integer>();
		ListFragment list = ticketList(activity);
		if (list == null || list.getListAdapter() == null) {
			return ids;
		}
		Cursor cursor = ((CursorAdapter) list.getListAdapter()).getCursor();
		if (cursor == null || cursor.isClosed()) {
			return ids;
		}
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ids.add(cursor.getInt(cursor.getColumnIndex("id")));
		}
		return ids;
	}

	protected static void assertListed(BaseActivity activity, Integer... ids) {
		assertEventually(Arrays.asList(ids), () -> listedIds(activity));
	}

	protected static ListView listView(BaseActivity activity) {
		return ticketList(activity).getListView();
	}
}
