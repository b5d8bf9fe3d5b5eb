/*
 * Collects the session id, session timeout, staff id and version from a login response into public
 * fields that callers read once parsing is done; elements with other names are ignored.
 */
package com.cyvenor.android.io;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginHandler extends XmlHandler {
	
	private interface Tags {
		String SESSID = "sessionid";
		String SESSTIMEOUT = "sessiontimeout";
		String STAFFID = "staffid";
		String VERSION = "version";
	}

  public String sessionId;
  public long sessionTimeout;
  public int staffId;
  public String version;
  
  public LoginHandler() {
  }

  @Override
  public void handleNode(String name, String value, XmlPullParser xml) throws XmlPullParserException {
    
  	if (Tags.SESSID.equals(name)) {
    	sessionId = value;
    	
    } else if (Tags.SESSTIMEOUT.equals(name)) {
      // Long.parseLong throws NumberFormatException on non-numeric text, and it is not caught
      // here, so it propagates out of this handler.
      sessionTimeout = Long.parseLong(value);
      
    } else if (Tags.STAFFID.equals(name)) {
      staffId = Integer.parseInt(value);

    } else if (name.equals(Tags.VERSION)) {
    	version = value;
    	
    }
  }
}
