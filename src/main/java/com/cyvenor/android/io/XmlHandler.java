/*
 * Drives an XmlPullParser through a document and passes each start tag, end tag and text event to
 * subclass callbacks. A stack of open tag names lets each end event report the tag it closes. Text
 * of status and error elements is captured into public fields here and never passed on.
 */
package com.cyvenor.android.io;

import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlHandler {

	public static interface Tags {
		static final String ROOT = "cyvenor_staffapi";
		static final String STATUS = "status";
		static final String ERROR = "error";
	}

	/**
	 * Stays -1 if no status element is read. Likewise, error stays null if no error element is
	 * read.
	 */
	public int status = -1;
	public String error;

	// Lifo queue to store current and all parent tags
	private LinkedList<String> mTags = new LinkedList<String>();

	public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		String node = null;
		int event;

		while (true) {
			event = parser.next();

			// Stops at document end or when the running thread is interrupted, so a cancelled load
			// keeps only the elements handled so far.
			if (event == XmlPullParser.END_DOCUMENT
					|| Thread.currentThread().isInterrupted()) {
				break;

			} else if (event == XmlPullParser.START_TAG) {
				node = parser.getName();
				mTags.addFirst(node); // Add current tag at beginning

				handleStartNode(node, parser);

			} else if (event == XmlPullParser.END_TAG) {
				node = null; // Text after an end tag belongs to no current node
				String thisTag = mTags.poll(); // Get last tag from beginning

				handleEndNode(thisTag, parser);

			} else if (event == XmlPullParser.TEXT) {
				String value = parser.getText();

				// node is the latest start tag and is cleared by any end tag. Example: in a b x /b
				// y /a, x goes to the handler with tag b, and y is dropped.
				if (Tags.STATUS.equals(node)) {
					// Integer.parseInt throws NumberFormatException on non-numeric text, including
					// surrounding whitespace, and that exception ends the parse.
					status = Integer.parseInt(value);

				} else if (Tags.ERROR.equals(node)) {
					error = value;

				} else if (node != null) {
					// Call custom parser
					handleNode(node, value, parser);
				}
			}
		}
	}

	/**
	 * The start and end callbacks default to doing nothing, so subclasses override only the events
	 * they need. handleNode must always be implemented.
	 */
	public void handleStartNode(String tag, XmlPullParser parser)
			throws XmlPullParserException {
	}

	public void handleEndNode(String tag, XmlPullParser parser)
			throws XmlPullParserException {
	}

	public abstract void handleNode(String tag, String value, XmlPullParser parser)
			throws XmlPullParserException;
}
