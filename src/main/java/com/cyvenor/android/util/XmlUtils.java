package com.cyvenor.android.util;

import org.xmlpull.v1.XmlPullParser;

/**
 * Utility class for xml related functions
 */
public class XmlUtils {

    /**
	 * Safely reads the given attribute value as an int 
	 * @param parser The parser being used
	 * @param namespace The namespace of the attribute
	 * @param name The name of the attribute 
	 * @return The int value, in case it cannot be parsed it returns 0 
	 */
	public static int getAttributeInt(XmlPullParser parser, String namespace, String name) {
		int result = 0; 

		try {
			// A missing attribute yields null, which parseInt rejects with NumberFormatException,
			// so absent attributes give 0.
			result = Integer.parseInt(parser.getAttributeValue(namespace, name));
		} catch(NumberFormatException e) {
			e.printStackTrace();
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Safely reads the given attribute value as a boolean 
	 * @param parser The parser being used
	 * @param namespace The namespace of the attribute
	 * @param name The name of the attribute 
	 * @return The boolean value, in case it cannot be parsed it returns false
	 */
	public static boolean getAttributeBoolean(XmlPullParser parser, String namespace, String name) {
		// Only the value 1 counts as true. "true", "2" or a missing attribute give false.
		return getAttributeInt(parser, namespace, name) == 1; 
	}
}
