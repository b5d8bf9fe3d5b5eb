package com.cyvenor.android.util;

/**
 * 
 * Contains constants for application configuration
 */
public final class AppConfig {

	// if app debugging status
	public static final boolean DEBUG = false;
}
