package com.cyvenor.android.ui;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cyvenor.android.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void launcherOpens() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.helpdesk_url));
	}
}
