package com.cyvenor.android.util;

import android.text.format.DateUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility class for commonly used functions.
 */
public class Utils {

	/**
	 * 
	 * Converts string to integer. Always tries parsing in base 10
	 * @param input String to parse
	 * @return Int value represented by String if parse was successful, 0 if not
	 */
	public static int stringToInt(String input) { 
		return stringToInt(input,10);
	}
	
	/**
	 * 
	 * Generic method that converts string to int given a base to parse around
	 * @param input String to parse, if it contains characters that are not digits in the given base the parse fails
	 * @param base The number base to parse around. Can range from Character.MIN_RADIX to Character.MAX_RADIX inclusive, otherwise the call to parseInt will fail
	 * @return Int value represented by String if parse was successful, 0 if not
	 */
	public static int stringToInt(String input, int base) {
		// Any parse failure returns 0, including null input, overflow such as "2147483648", or an
		// out-of-range base. This cannot be told apart from a parsed "0".
		int result = 0; 
		
		try {
			result = Integer.parseInt(input, base);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return result;
	}

    /**
     * Converts a hex string of the popular formats 5CA9E5 or #5CA9E5 to an integer
     * @param hex Input hex string
     * @return Base 10 int
     */
    public static int parseHexString(String hex) {
        // Removes every '#', not only a leading one. Values above 7FFFFFFF do not fit an int, so
        // an eight-digit value like FF5CA9E5 returns 0.
        return Utils.stringToInt(hex.replace("#", ""), 16);
    }
	
	/**
	 * Converts true or false to "1" and "0"
	 * @param input
	 * @return "1" if true and "0" if false
	 */
	public static String booleanToString(boolean input) {
		if(input)
			return "1";
		else
			return "0";
	}


	/**
	 * Method to easily convert an arraylist of objects to their string representation
	 * @param data ArrayList
	 * @param separator String to insert between elements of the arraylist
	 * @return A string representation of the arraylist seperated by the separator 
	 */
	public static <T> String arrayToString(ArrayList<T> data, String separator) {
		// An empty list gives an empty string. A null element throws when toString() is called on
		// it.
		StringBuilder sb = new StringBuilder();
		Iterator<T> iter = data.iterator();
		if(data.size() > 0){
			sb.append(iter.next().toString());
			while(iter.hasNext()){
				
				sb.append(separator);
				sb.append(iter.next().toString());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Finds the item in the array given. If item appears multiple times in array,, the index of the first occurrence is returned
	 * @param item The item to find 
	 * @param array The array to find the item in 
	 * @return The index of the item in the given array, -1 if it does not exist 
	 */
	public static <T> int indexOf(T item, T[] array) {
		
		for(int i = 0; i < array.length; i++) {
			
			// Null entries are skipped, so a null item is never found.
			if(array[i] != null && array[i].equals(item)) {
				return i; 
			}
		}
		
		
		return -1; 
	}
	
	/**
	 * Utility method that generates an md5 hash from the given byte array
	 * @param b Byte array to generate hash from
	 * @return MD5 hash of byte array
	 * @throws NoSuchAlgorithmException If MD5 algorithm was not found
	 */
	public static String generateMd5Hash(byte[] b) throws NoSuchAlgorithmException {
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		byte[] digest = md.digest(b);
		
		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<digest.length;i++) {
			// Formats the digest the same way as FileUtils.generateMd5, so equal input produces
			// identical strings.
			hexString.append(String.format("%02x", 0xFF & digest[i]));
		}
		
		return hexString.toString();
	}
	
	/**
	 * Generates a RequestId for a tickets request given the filter parameters and the filter id
	 * @param departmentIds Department id filter
	 * @param statusIds Status id filter
	 * @param ownerIds Owner id filter
	 * @param ticketIds Ticket id filter
	 * @param filterId Filter id
	 * @return String generated to identify this particular request
	 */
	public static String generateRequestId(String departmentIds, String statusIds, String ownerIds, String ticketIds, int filterId) {
		StringBuffer buf = new StringBuffer();
		// The parts are joined without separators in this fixed order. A null part adds the text
		// "null", and getBytes() uses the default charset.
		buf.append(departmentIds); 	
		buf.append(statusIds);
		buf.append(ownerIds); 
		buf.append(ticketIds); 
		buf.append(filterId);
		
		String requestId; 
		try {
			requestId = generateMd5Hash(buf.toString().getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// When MD5 is unavailable, every request shares the id "error".
			requestId = "error";
		}
		return requestId;
	}
	
	/**
	 * Generic method to get a formatted time span between two given times
	 * @param then Long time
	 * @param now Long time
	 * @return String representing a formatted time span in terms of given arguments
	 */
	public static String formatTimeSpan(long then, long now) {
		// Minimum resolution is one minute, so spans under a minute show as zero minutes, with
		// unit names abbreviated.
		return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * Formats timer value
	 * @param seconds Long value of time in seconds
	 * @return Formatted String
	 */
	public static String formatElapsedTime(long seconds) {
		// 3725 s gives hours 1 and minutes 62 - 60 = 2, shown as "01:02". Leftover seconds are
		// dropped, and hours are not capped: 360000 s gives "100:00".
		long hours = seconds / (60*60); 
		long minutes = (seconds / 60) - (60 * hours);
		
		StringBuilder sb = new StringBuilder(); 
		zeroPad(hours, sb);
		sb.append(":");
		zeroPad(minutes, sb);	
		
		return sb.toString();
	}
	
	/**
	 * Appends a long value of time, prefixed with a 0 if it is below 10. A general utility function, useful for formatting time
	 * @param input Long value for time component 
	 * @param sb Stringbuilder to append to
	 */
	private static void zeroPad(long input, StringBuilder sb) {
		// Pads only to two digits, so values of 100 or more are appended in full.
		if(input < 10) 
			sb.append(0); 
		
		sb.append(input);
	}

	/**
	 * Generates string given the size of the file represented in bytes in appropriate units. Can be predefined units like MB or KB as well as bytes
	 * @param fileSize Size of the file in bytes
	 * @return A formatted string for the file size
	 */
	public static String formatFileSize(long fileSize) {
		String fileSizeText; 
		// Units step at 1024: 1536 gives "1.5 kb" and 1048576 gives "1.0 mb". String.format uses
		// the default locale, so the decimal separator may be a comma.
		if(fileSize < 1024) 
			fileSizeText = String.format("%d bytes", fileSize);
		else if(fileSize < 1024 * 1024) 
			fileSizeText = String.format("%.1f kb", fileSize / (double)1024);
		else 
			fileSizeText = String.format("%.1f mb", fileSize / (double)(1024*1024));
		
		return fileSizeText;
	}
	
	/**
	 * Given a string determines if it is a valid URL
	 * @param input String in question
	 * @return True if String is a valid URL, false if not
	 */
	public static boolean validateURL(String input) {
		boolean valid = true; 
		
		try {
			// Only checks that java.net.URL accepts the string, so input without a known protocol
			// fails.
			new URL(input);			
		} catch(MalformedURLException e) {
			valid = false; 
		}
		
		return valid; 
	}
	
	/**
	 * Given a string determines if it is a valid email address
	 * @param input the input string to validate
	 * @return true if the input string is a valid email address
	 * 	       false if not
	 */
	public static boolean validateEmailAddress(String input) {
		// match the input string against a simple email address pattern
		return input.matches("[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,4}");
	}
	
	/**
	 * Method to convert the sort by column where the database column is different from what the service 
	 * api call expects
	 * @param unfilteredSortBy String value for the column to sort by. This contains
	 * 						   names of the columns in the database
	 * @return String value for the column to sort by to be passed to the service api call. 
	 * 			Contains names of the columns as used by the service
	 */
	public static String convertSortBy(String unfilteredSortBy) {
		// the sort by column names for some of the columns are different in the 
		// database and when passed to the service
		if (unfilteredSortBy.equals("statusid")) {
			return "status";
		} else if (unfilteredSortBy.equals("displayorder")) {
			return "priority";
		} else if (unfilteredSortBy.equals("replydue")) {
			return "due";
		} else if(unfilteredSortBy.equals("creationtime")) {
			return "creationdate";
		} else if(unfilteredSortBy.equals("lastactivity")) {
			return "lastactivity";
		} else {
			// Any column not listed above falls back to ticketid.
			return "ticketid";
		}
	}

    /**
     * Compares the first two numeric parts of two dot separated version strings.
     *
     * @param v1 a string of numbers separated by dots (.)
     * @param v2 a string of numbers separated by dots (.)
     * @return -1 if v1 is numerically greater than v2,
     *         1 if v2 is numerically greater than v1,
     *         0 if the first two parts are equal,
     *         2 if either string has fewer than two parts.
     */
    public static int versionCompare(String v1, String v2) {
        // Only the first two parts are compared, so 4.1.9 and 4.1.2 give 0. Non-numeric parts
        // count as 0, and the sign is reversed: -1 means v1 is higher.
        final int UNEQUAL = 2;
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");

        int result = UNEQUAL;
        // 2 is positive, so a caller testing result > 0 treats a short version string like v2
        // being higher.
        if (vals1.length < 2 || vals2.length < 2) {
            return result;
        }

        int i;
        for ( i = 0; i < 2; i++) {
            int num1 = Utils.stringToInt(vals1[i]);
            int num2 = Utils.stringToInt(vals2[i]);
            if (num1 != num2) {
                return (num1 > num2 ? -1 : 1);
            }
        }
        return 0;
    }
}
