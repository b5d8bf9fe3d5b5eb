/*
 * Shows the preference list wrapped in a header with the helpdesk URL and username and a footer
 * with sign-out and feedback buttons. The URL gets a warning lock for https when SSL exceptions
 * are ignored, a normal lock for other https, and a globe otherwise. Signing out wipes the local
 * database, stored credentials and SSL state, then opens the welcome screen. Refreshing data runs
 * GetDeskInfoTask through DeskUpdateManager, with a progress dialog driven by the task's
 * callbacks. Both actions report to the calling activity through result codes.
 */
package com.cyvenor.android.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.DeskUpdateManager;
import com.cyvenor.android.core.EasyTracker;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.task.GetDeskInfoTask;
import com.cyvenor.android.util.SSLUtils;

import java.net.Authenticator;

import net.hockeyapp.android.FeedbackManager;

public class PreferencesActivity extends PreferenceActivity implements GetDeskInfoTask.GetDeskInfoTaskListener {
	/**
	 * Result codes for the caller: a helpdesk data refresh was started, or the user signed out.
	 */
	public static final int RESULT_REFRESH_HELPDESK_DATA = 2;
	public static final int RESULT_SIGN_OUT = 3;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Setup User information
		setContentView(R.layout.activity_settings);
		UserAgent ua = UserAgent.getInstance();
		final ListView listView = (ListView)findViewById(android.R.id.list);

		View headerView = getLayoutInflater().inflate(R.layout.item_settings_header, null);
		TextView helpdeskUrl = (TextView)headerView.findViewById(R.id.helpdesk_url);
		TextView staff = (TextView)headerView.findViewById(R.id.staff);
		helpdeskUrl.setText(ua.getHelpdeskUrl());
		staff.setText(ua.getUsername());

		((TextView)headerView.findViewById(R.id.helpdesk_url)).setText(ua.getHelpdeskUrl());
		((TextView)headerView.findViewById(R.id.staff)).setText(ua.getUsername());

		if (UserAgent.getInstance().getHelpdeskUrl().startsWith("https://")) {
			boolean connectionUntrusted = UserAgent.getInstance().getIgnoreSslException();
			if (connectionUntrusted) {
				helpdeskUrl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_warning, 0, 0, 0);
			} else {
				helpdeskUrl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_normal, 0, 0, 0);
			}
		} else {
			helpdeskUrl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_globe, 0, 0, 0);
		}

		View footerView = getLayoutInflater().inflate(R.layout.item_settings_footer, null);
		footerView.findViewById(R.id.sign_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PreferencesActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dlg_title_proceed)
				.setMessage(R.string.dlg_confirm_log_out)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					// Cleanup runs before the welcome screen is launched, and RESULT_SIGN_OUT
					// tells the caller the session has ended.
					public void onClick(DialogInterface dialog, int which) {
						// clean up, then quit
						performLogoutCleanup();
						setResult(RESULT_SIGN_OUT);
						startActivity(new Intent(PreferencesActivity.this, WelcomeActivity.class));
						finish();
					}
				})
				.setNegativeButton(R.string.btn_no, null)
				.show();
			}
		});

		footerView.findViewById(R.id.send_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FeedbackManager is registered on each click before its feedback screen is shown.
				FeedbackManager.register(PreferencesActivity.this,
						"YOUR_HOCKEYAPP_APP_ID", null);
				FeedbackManager.showFeedbackActivity(PreferencesActivity.this);
			}
		});

		// Header and footer are added before addPreferencesFromResource binds the list's adapter,
		// since older platform versions reject headers added after an adapter is set.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);

		addPreferencesFromResource(R.xml.preferences);

		// The refresh preference acts as a button: a click starts the update and sets the refresh
		// result code, while the task's callbacks show and hide the progress dialog.
		Preference pref = findPreference("PREF_REFRESH_DATA");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Database db = CyvenorMobileApp.getInstance().getDatabase();
				DeskUpdateManager.getInstance().updateDeskInfo(new GetDeskInfoTask(db, PreferencesActivity.this, true, false));
				setResult(RESULT_REFRESH_HELPDESK_DATA);
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBeforeGetDeskInfo() {
		// The dialog has no title and stays up until onAfterGetDeskInfo dismisses it.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.dlg_refresh_data));
	}

	@Override
	public void onAfterGetDeskInfo(int result, String message) {
		mProgressDialog.dismiss();
	}

	/**
	 * Clears the local database first, then the stored URL, username, password and login flag,
	 * then the SSL state: the ignore-SSL flag, the default Authenticator and any installed trust
	 * managers.
	 */
	private void performLogoutCleanup() {
		// 1.delete database
		Database db = CyvenorMobileApp.getInstance().getDatabase();
		db.deleteDatabase();

		// 2.reset credentials
		UserAgent ua = UserAgent.getInstance();
		ua.setHelpdeskUrl("");
		ua.setUsername("");
		ua.setPassword("");
		ua.setHasLoggedIn(false);

		// 3.reset SSL
		ua.setIgnoreSslException(false);
		Authenticator.setDefault(null);
		SSLUtils.uninstallAllTrustManager();
	}
}
