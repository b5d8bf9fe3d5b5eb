package com.cyvenor.android.util;

import android.text.Html;

/**
 * Utility class for formatting objects.
 */
public class FormatUtils {

	/**
	 * Converts the HTML of a ticket post into displayable text, turning line breaks into HTML breaks
	 */
	public static CharSequence formatTicketPost(String input) {
		if (input != null) {
			// Newlines become <br/> because Html.fromHtml treats raw newlines as whitespace. The
			// head block is removed so its text is not displayed.
			return Html.fromHtml(stripAwayHeadTagContents(input.trim().replace("\n", "<br/>")));
		}

		return "";
	}
	
	/**
	 * Given a string completely strips away the head html tag and its contents.
	 * @param input String containing html
	 * @return String where header contents stripped away
	 */
	public static String stripAwayHeadTagContents(String input) {		
		if (input == null || !input.contains("<head>") || !input.contains("</head>")) {
			return input; 
		}
		
		int positionOpen = input.indexOf("<head>");
		int positionClose = input.indexOf("</head>") + "</head>".length(); 
		
		// Only the first <head> and first </head> count. If the close tag comes first, the input
		// is returned unchanged, and replace removes every copy of the block.
		if (positionOpen < positionClose) {
			String unstrippedContent = input.substring(positionOpen, positionClose); 
			return input.replace(unstrippedContent, "");
		} 
		
		return input; 
	}
}
