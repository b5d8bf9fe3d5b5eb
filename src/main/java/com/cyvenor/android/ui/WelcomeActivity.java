package com.cyvenor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.task.LoginTask;
import com.cyvenor.android.util.SSLUtils;
import com.cyvenor.android.util.UIUtils;
import com.cyvenor.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher. A user who has signed in before goes straight to the ticket lists; anyone else
 * signs in to a helpdesk here.
 */
public class WelcomeActivity extends Activity implements LoginTask.LoginTaskListener {
	private ArrayList<String> mHelpdeskUrls = new ArrayList<String>();
	private String mHelpdeskUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserAgent ua = UserAgent.getInstance();
		if (ua.getHasLoggedIn() && ua.hasCredentials()) {
			openTicketLists();
			return;
		}

		setContentView(R.layout.activity_welcome);

		if (ua.getAutoComplete().length() > 0) {
			mHelpdeskUrls.addAll(Arrays.asList(ua.getAutoComplete().split(",")));
		}
		((AutoCompleteTextView) findViewById(R.id.helpdesk_url)).setAdapter(new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line, mHelpdeskUrls));
	}

	// Sign in button
	public void onClickSignIn(View view) {
		String url = UIUtils.getEditText(this, R.id.helpdesk_url).trim();
		String username = UIUtils.getEditText(this, R.id.username).trim();
		String password = UIUtils.getEditText(this, R.id.password);

		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.err_fields_required, Toast.LENGTH_LONG).show();
			return;
		}

		if (!Utils.validateURL(url)) {
			Toast.makeText(this, R.string.err_invalid_url, Toast.LENGTH_LONG).show();
			return;
		}

		// The API paths are appended to the URL as they are.
		mHelpdeskUrl = url.endsWith("/") ? url : url + "/";

		UserAgent ua = UserAgent.getInstance();
		ua.setHelpdeskUrl(mHelpdeskUrl);
		ua.setUsername(username);
		ua.setPassword(password);
		ua.setHttpAuthenticator(username, password);

		boolean ignoreSsl = ((CheckBox) findViewById(R.id.ignore_ssl)).isChecked();
		ua.setIgnoreSslException(ignoreSsl);
		if (ignoreSsl) {
			SSLUtils.installAllTrustManager();
		} else {
			SSLUtils.uninstallAllTrustManager();
		}

		new LoginTask(this).start();
	}

	@Override
	public void onBeforeLogin() {
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.sign_in).setEnabled(false);
	}

	@Override
	public void onAfterLogin(int result, String message) {
		findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		findViewById(R.id.sign_in).setEnabled(true);

		if (result == LoginTask.SUCCESS) {
			UserAgent ua = UserAgent.getInstance();
			ua.setHasLoggedIn(true);
			if (!mHelpdeskUrls.contains(mHelpdeskUrl)) {
				mHelpdeskUrls.add(mHelpdeskUrl);
			}
			ua.setAutoCompleteSuggestions(mHelpdeskUrls);
			openTicketLists();
		} else if (result == LoginTask.FAILURE) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void openTicketLists() {
		startActivity(new Intent(this, BaseActivity.class));
		finish();
	}
}
