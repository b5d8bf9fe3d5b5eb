/*
 * Handles the reply to a backend registration request by ignoring every element's value.
 */
package com.cyvenor.android.io;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GcmBackendRegistrationHandler extends XmlHandler {
	
	public GcmBackendRegistrationHandler() {
	}
	
  @Override
  public void handleNode(String name, String value, XmlPullParser xml) throws XmlPullParserException {
    // the response content is ignored
  }
}
