/*
 * Checks two Utils helpers under Robolectric: versionCompare orders dotted versions by number on
 * their first two parts, and generateRequestId gives different ids for different arguments and the
 * same id for the same arguments.
 */
package com.cyvenor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void versionsCompareByNumberOverTwoParts() {
		// 1 means the helpdesk is older than the minimum; 0 the same.
		assertEquals(0, Utils.versionCompare("4.54.9", "4.54"));
		// 54 is above 6 as a number, so 4.6 counts as the older version.
		assertEquals(1, Utils.versionCompare("4.6", "4.54"));
	}

	@Test
	public void eachListIsCachedUnderItsOwnRequestId() {
		assertNotEquals(Utils.generateRequestId("1", null, null, null, -1),
				Utils.generateRequestId(null, "1", null, null, -1));
		assertNotEquals(Utils.generateRequestId(null, null, null, null, -1),
				Utils.generateRequestId(null, null, null, null, 1));
		assertEquals(Utils.generateRequestId(null, null, "1", null, -1),
				Utils.generateRequestId(null, null, "1", null, -1));
	}
}
