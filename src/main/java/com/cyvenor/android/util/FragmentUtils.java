package com.cyvenor.android.util;

/**
 * Not final, so it can be changed at runtime, and the value is shared by the whole process.
 */
public class FragmentUtils {
	// Flag for disabling fragment animations
	public static boolean sDisableFragmentAnimations = false;
}
