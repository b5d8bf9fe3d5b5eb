package com.cyvenor.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * 
 * Utility class for various IO operations
 */
public class IOUtils {

	/**
	 * Decodes using the platform default charset and always closes the stream, even when reading
	 * fails. A null stream returns an empty string.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		/*
		 * To convert the InputStream to String we use the Reader.read(char[]
		 * buffer) method. We iterate until the Reader return -1 which means
		 * there's no more data to read. We use the StringBuilder class to
		 * produce the string.
		 */
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is), 1024);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					sb.append(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}
}
