/*
 * Holds the helpdesk login state and talks to its staff API. Credentials, session id, staff id,
 * session timeout and last-activity time are cached in fields and mirrored to a private
 * SharedPreferences file through the inner Serializer. Each do* method builds a form-encoded POST
 * body and appends its route to getBaseUrl, then hands both to doWebRequest. doWebRequest runs a
 * WebRequest and wraps the response in an XmlPullParser. Every request except doLogin starts its
 * body with the session id last given to setSessionId. updateLastActivity and isSessionExpired
 * measure idle time against the stored timeout.
 */
package com.cyvenor.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvenor.android.net.WebRequest;
import com.cyvenor.android.util.Utils;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserAgent
{
	@SuppressWarnings("unused")
	private static final boolean DEBUG_WEB_RESPONSE = false;
	
	/**
	 * Created eagerly when the class loads, so first use must come after CyvenorMobileApp's
	 * constructor has published its instance, which Serializer needs.
	 */
	private static UserAgent sUserAgent = new UserAgent();

	private Serializer mSerializer;
	private String mHelpdeskUrl;
	private String mUsername;
	private String mPassword;
	private String mSessionId;
	private int mStaffId;
	private long mSessionTimeout;
	private long mLastActivity;
	private boolean mIgnoreSslException;
	private XmlPullParserFactory mXppFactory;

	private UserAgent()
	{
		// Fields start from the saved preferences, so login state carries over a restart; the
		// public getters for URL, username, password and flags read the preferences again instead.
		mSerializer = new Serializer();
		mHelpdeskUrl = mSerializer.getHelpdeskUrl();
		mUsername = mSerializer.getUsername();
		mPassword = mSerializer.getPassword();
		mSessionId = mSerializer.getSessionId();
		mStaffId = mSerializer.getStaffId();
		mSessionTimeout = mSerializer.getSessionTimeout();
		mLastActivity = mSerializer.getLastActivity();
		mIgnoreSslException = mSerializer.getIgnoreSslException();

		try
		{
			mXppFactory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
	}

	public static UserAgent getInstance()
	{
		return sUserAgent;
	}
	
    /**
     * Installs a process-wide java.net default Authenticator that answers every authentication
     * challenge with this pair; the password must be non-null, since it is converted only when a
     * challenge arrives.
     */
    public void setHttpAuthenticator(final String username, final String password){
    	Authenticator.setDefault(new Authenticator() {
   		    protected PasswordAuthentication getPasswordAuthentication() {
   		        return new PasswordAuthentication(username, password.toCharArray());
   		    }
    	});
    }
    

	/**
	 * Each setter updates the cached field and commits the value to preferences, so the next
	 * launch starts with it.
	 */
	public void setHelpdeskUrl(String helpdeskUrl)
	{
		mHelpdeskUrl = helpdeskUrl;
		mSerializer.setHelpdeskUrl(mHelpdeskUrl);
	}

	public void setUsername(String username)
	{
		mUsername = username;
		mSerializer.setUsername(username);
	}

	public void setPassword(String password)
	{
		mPassword = password;
		mSerializer.setPassword(password);
	}

	public void setSessionId(String sessionId)
	{
		mSessionId = sessionId;
		mSerializer.setSessionId(mSessionId);
	}

	public void setStaffId(int staffId)
	{
		mStaffId = staffId;
		mSerializer.setStaffId(staffId);
	}

	public void setSessionTimeout(long timeout)
	{
		mSessionTimeout = timeout;
		mSerializer.setSessionTimeout(mSessionTimeout);
	}

	/**
	 * Writes preferences only; getIgnoreSslException reads preferences, so the new value is
	 * returned at once, and CyvenorMobileApp acts on it at its next onCreate.
	 */
	public void setIgnoreSslException(boolean ignoreSslException)
	{
		mSerializer.setIgnoreSslException(ignoreSslException);
	}

	/**
	 * Synchronized with isSessionExpired so a check never sees a half-written time; the time is
	 * also committed, so expiry carries over a restart.
	 */
	public synchronized void updateLastActivity()
	{
		mLastActivity = System.currentTimeMillis();
		mSerializer.setLastActivity(mLastActivity);
	}

	public synchronized boolean isSessionExpired()
	{
		// With no session id, no timeout or no recorded activity, the session never counts as
		// expired; the id must be non-null, which the empty-string preference default gives.
		if (mSessionId.length() > 0
				&& mSessionTimeout > 0
				&& mLastActivity > 0)
		{
			// The timeout is in seconds, and idle time is truncated to whole seconds: with a
			// timeout of 1800, 1,800,999 ms idle gives 1800 and is not expired, while 1,801,000 ms
			// gives 1801 and is.
			if (((System.currentTimeMillis() - mLastActivity) / 1000) > mSessionTimeout)
			{
				return true;
			}
		}

		return false;
	}

	public int getStaffId()
	{
		return mStaffId;
	}

	/**
	 * Checks the cached fields, which start as empty strings when nothing is saved; all three must
	 * be non-empty.
	 */
	public boolean hasCredentials()
	{
		return mHelpdeskUrl.length() > 0
				&& mUsername.length() > 0
				&& mPassword.length() > 0;
	}

	public void setAutoCompleteSuggestions(List<String> autocompleteList)
	{
		// Stored as one comma-joined string, so entries a and b become a,b; getAutoComplete
		// returns that string, or an empty string if nothing was saved.
		mSerializer.setAutoCompleteSuggestions(TextUtils.join(",", autocompleteList));
	}

	public String getAutoComplete(){

		return mSerializer.getAutoCompleteSuggestions();
	}

	public void setHasLoggedIn(boolean hasLoggedIn)
	{
		mSerializer.setHasLoggedIn(hasLoggedIn);
	}

	/**
	 * Returns only the host of the saved helpdesk URL, without scheme, port or path, or null when
	 * the saved value is empty or not a valid URL.
	 */
	public String getDomain()
	{
		URL url = null;
		try
		{
			url = new URL(mSerializer.getHelpdeskUrl());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return url == null ? null : url.getHost();
	}

	/**
	 * Reads preferences on each call rather than the cached field.
	 */
	public String getHelpdeskUrl()
	{
		return mSerializer.getHelpdeskUrl();
	}

	public String getUsername()
	{
		return mSerializer.getUsername();
	}

	public String getPassword()
	{
		return mSerializer.getPassword();
	}

	public boolean getHasLoggedIn()
	{
		return mSerializer.getHasLoggedIn();
	}

	public boolean getIgnoreSslException()
	{
		return mSerializer.getIgnoreSslException();
	}

	private String getBaseUrl()
	{
		// Appended directly to the stored URL, so that URL must end with a slash; each route then
		// follows the question mark, giving for example staffapi/index.php?/Core/Default/Login.
		return mHelpdeskUrl + "staffapi/index.php?";
	}

	private String getLoginUrl()
	{
		return getBaseUrl() + "/Core/Default/Login";
	}

	private String getDeskInfoUrl()
	{
		return getBaseUrl() + "/Core/Default/GetInfo";
	}

	private String getRetrieveTicketsUrl()
	{
		return getBaseUrl() + "/Tickets/Retrieve";
	}

	private String getRetrieveTicketDataUrl()
	{
		return getBaseUrl() + "/Tickets/Retrieve/Data";
	}

	private String getRetrieveAttachmentUrl()
	{
		return getBaseUrl() + "/Tickets/Retrieve/Attachment";
	}

	private String getUpdateTicketsUrl()
	{
		return getBaseUrl() + "/Tickets/Push/Index";
	}

	private String getSearchUrl()
	{
		return getBaseUrl() + "/Tickets/Retrieve/Search";
	}

	/**
	 * Returns null, instead of a parser or an exception, when the current thread was interrupted
	 * while the request ran, so callers must check for null; other failures become
	 * UserAgentException carrying the original message.
	 */
	public XmlPullParser doWebRequest(String url, String postData)
			throws UserAgentException
	{
		WebRequest web = new WebRequest();

		XmlPullParser xpp = null;
		try
		{
			web.perform(url, postData);

			if (Thread.currentThread().isInterrupted())
			{
				xpp = null;
			}
			else
			{
				xpp = mXppFactory.newPullParser();
				// A null encoding lets the parser detect the charset from the XML itself.
				xpp.setInput(web.getResult(), null);
			}
		}
		catch (WebRequest.WebRequestException e)
		{
			if (Thread.currentThread().isInterrupted())
			{
				xpp = null;
			}
			else
			{
				throw new UserAgentException(e.getMessage());
			}
		}
		catch (XmlPullParserException e)
		{
			throw new UserAgentException(e.getMessage());
		}

		return xpp;
	}

	public XmlPullParser doLogin()
			throws UserAgentException
	{
		// Both values are URL-encoded, so characters like & or = cannot split the form fields; the
		// session id in the other requests is sent as stored.
		String postData = "username=" + URLEncoder.encode(mUsername)
				+ "&password=" + URLEncoder.encode(mPassword);
		return doWebRequest(getLoginUrl(), postData);
	}

	public XmlPullParser doGetDeskInfo(boolean wantMacros, boolean wantAvatars)
			throws UserAgentException
	{
		StringBuilder postData = new StringBuilder();
		postData.append("sessionid=").append(mSessionId);
		postData.append("&wantmacros=").append(wantMacros ? "1" : "0");
		postData.append("&wantavatars=").append(wantAvatars ? "1" : "0");
		return doWebRequest(getDeskInfoUrl(), postData.toString());
	}

	public XmlPullParser doRetrieveTickets(String departmentIds, String statusIds,
										String ownerIds, String ticketIds, int filterId,
										boolean wantTicketData, boolean wantAttachmentData,
										String sortBy, String sortOrder,
										int start, int limit)
			throws UserAgentException
	{
		StringBuilder postData = new StringBuilder();
		postData.append("sessionid=").append(mSessionId);
		// Null id lists and a filter id of -1 are left out of the body; the flags and the sort and
		// paging fields are always sent.
		if (departmentIds != null)
			postData.append("&departmentid=").append(departmentIds);
		if (statusIds != null)
			postData.append("&statusid=").append(statusIds);
		if (ownerIds != null)
			postData.append("&ownerid=").append(ownerIds);
		if (ticketIds != null)
			postData.append("&ticketid=").append(ticketIds);
		if (filterId != -1)
			postData.append("&filterid=").append(filterId);
		postData.append("&wantticketdata=").append(Utils.booleanToString(wantTicketData));
		postData.append("&wantattachmentdata=").append(Utils.booleanToString(wantAttachmentData));
		postData.append("&sortby=").append(sortBy);
		postData.append("&sortorder=").append(sortOrder);
		postData.append("&start=").append(start);
		postData.append("&limit=").append(limit);
		return doWebRequest(getRetrieveTicketsUrl(), postData.toString());
	}

	public XmlPullParser doRetrieveTicketData(int ticketId, int start, int limit, boolean postsOnly)
			throws UserAgentException
	{
		StringBuilder postData = new StringBuilder();
		postData.append("sessionid=").append(mSessionId);
		postData.append("&ticketid=").append(ticketId);
		postData.append("&start=").append(start);
		postData.append("&limit=").append(limit);
		// Sent as Java's true or false text, unlike the other flags, which go through
		// Utils.booleanToString; the sort order is fixed to descending.
		postData.append("&wantpostsonly=").append(postsOnly);
		postData.append("&sortorder=").append("desc");
		return doWebRequest(getRetrieveTicketDataUrl(), postData.toString());
	}

	public XmlPullParser doRetrieveAttachment(int ticketId, int attachmentId)
			throws UserAgentException
	{
		StringBuilder postData = new StringBuilder();
		postData.append("sessionid=").append(mSessionId);
		postData.append("&ticketid=").append(ticketId);
		postData.append("&attachmentid=").append(attachmentId);
		return doWebRequest(getRetrieveAttachmentUrl(), postData.toString());
	}

	public XmlPullParser doUpdateTickets(String xml)
			throws UserAgentException
	{
		StringBuilder postData = new StringBuilder();
		postData.append("sessionid=").append(mSessionId);
		// The XML payload is URL-encoded, so its markup survives as a single form value.
		postData.append("&payload=").append(URLEncoder.encode(xml));
		return doWebRequest(getUpdateTicketsUrl(), postData.toString());
	}

	public XmlPullParser doSearch(String query,
						boolean ticketId, boolean subject, boolean contents,
						boolean author, boolean email, boolean fullname,
						boolean notes, boolean userGroup,
						boolean userOrganization, boolean user, boolean tags,
						int start, int limit)
			throws UserAgentException
	{
		StringBuilder postData = new StringBuilder();
		postData.append("sessionid=").append(mSessionId);
		// Only the query text is encoded; each flag that follows goes through
		// Utils.booleanToString.
		postData.append("&query=").append(URLEncoder.encode(query));
		postData.append("&ticketid=").append(Utils.booleanToString(ticketId));
		postData.append("&subject=").append(Utils.booleanToString(subject));
		postData.append("&contents=").append(Utils.booleanToString(contents));
		postData.append("&author=").append(Utils.booleanToString(author));
		postData.append("&email=").append(Utils.booleanToString(email));
		postData.append("&fullname=").append(Utils.booleanToString(fullname));
		postData.append("&notes=").append(Utils.booleanToString(notes));
		postData.append("&usergroup=").append(Utils.booleanToString(userGroup));
		postData.append("&userorganization=").append(Utils.booleanToString(userOrganization));
		postData.append("&user=").append(Utils.booleanToString(user));
		postData.append("&tags=").append(Utils.booleanToString(tags));
		postData.append("&start=").append(start);
		postData.append("&limit=").append(limit);
		return doWebRequest(getSearchUrl(), postData.toString());
	}

	/**
	 * Wraps the private "useragent" preferences file; every setter commits synchronously, and
	 * getters fall back to an empty string, 0 or false when a key is absent.
	 */
	private class Serializer
	{
		private static final String KEY_DOMAIN = "domain";
		private static final String KEY_USERNAME = "username";
		private static final String KEY_PASSWORD = "password";
		private static final String KEY_STAFF_ID = "staffid";
		private static final String KEY_SESSION_ID = "sessionid";
		private static final String KEY_SESSION_TIMEOUT = "sessiontimeout";
		private static final String KEY_LAST_ACTIVITY = "lastactivity";
		private static final String KEY_HAS_LOGGED_IN = "hasloggedin";
		private static final String KEY_IGNORE_SSL_EXCEPTION = "ignoresslexception";
		private static final String KEY_DOMAIN_AUTO_COMPLETE = "domainautocomplete";

		private SharedPreferences prefs;

		public String getAutoCompleteSuggestions()
		{
			return prefs.getString(KEY_DOMAIN_AUTO_COMPLETE, "");
		}

		public void setAutoCompleteSuggestions(String autocomplete)
		{
			prefs.edit().putString(KEY_DOMAIN_AUTO_COMPLETE, autocomplete).commit();

		}

		public Serializer()
		{
			// Requires CyvenorMobileApp.getInstance() to be non-null, so the app object must
			// already be constructed.
			prefs = CyvenorMobileApp.getInstance()
					.getSharedPreferences("useragent", Context.MODE_PRIVATE);
		}

		public String getHelpdeskUrl()
		{
			return prefs.getString(KEY_DOMAIN, "");
		}

		public void setHelpdeskUrl(String helpdeskUrl)
		{
			prefs.edit().putString(KEY_DOMAIN, helpdeskUrl).commit();
		}

		public String getUsername()
		{
			return prefs.getString(KEY_USERNAME, "");
		}

		public void setUsername(String username)
		{
			prefs.edit().putString(KEY_USERNAME, username).commit();
		}

		public String getPassword()
		{
			return prefs.getString(KEY_PASSWORD, "");
		}

		public void setPassword(String password)
		{
			prefs.edit().putString(KEY_PASSWORD, password).commit();
		}

		public String getSessionId()
		{
			return prefs.getString(KEY_SESSION_ID, "");
		}

		public void setSessionId(String sessionId)
		{
			prefs.edit().putString(KEY_SESSION_ID, sessionId).commit();
		}

		public int getStaffId()
		{
			return prefs.getInt(KEY_STAFF_ID, 0);
		}

		public void setStaffId(int staffId)
		{
			prefs.edit().putInt(KEY_STAFF_ID, staffId).commit();
		}

		// Older versions stored the timeout as an int; migrate it to a long
		public long getSessionTimeout()
		{
			// getLong throws when the key holds an int; the catch reads the int, rewrites it as a
			// long under the same key and reads it back, so later calls take the first path.
			long l = 0;
			try
			{
				l = prefs.getLong(KEY_SESSION_TIMEOUT, 0);
			}
			catch (Exception e)
			{
				int i = prefs.getInt(KEY_SESSION_TIMEOUT, 0);
				prefs.edit().remove(KEY_SESSION_TIMEOUT);
				prefs.edit().putLong(KEY_SESSION_TIMEOUT, i).commit();
				l = prefs.getLong(KEY_SESSION_TIMEOUT, 0);
			}
			return l;
		}

		public void setSessionTimeout(long sessionTimeout)
		{
			prefs.edit().putLong(KEY_SESSION_TIMEOUT, sessionTimeout).commit();
		}

		public long getLastActivity()
		{
			return prefs.getLong(KEY_LAST_ACTIVITY, 0);
		}

		public void setLastActivity(long lastActivity)
		{
			prefs.edit().putLong(KEY_LAST_ACTIVITY, lastActivity).commit();
		}

		public boolean getHasLoggedIn()
		{
			return prefs.getBoolean(KEY_HAS_LOGGED_IN, false);
		}

		public void setHasLoggedIn(boolean login)
		{
			prefs.edit().putBoolean(KEY_HAS_LOGGED_IN, login).commit();
		}

		public boolean getIgnoreSslException()
		{
			return prefs.getBoolean(KEY_IGNORE_SSL_EXCEPTION, false);
		}

		public void setIgnoreSslException(boolean ignoreException)
		{
			prefs.edit().putBoolean(KEY_IGNORE_SSL_EXCEPTION, ignoreException).commit();
		}
	}

	/**
	 * Carries only the message of the failure it replaces; the original exception and its stack
	 * trace are not kept.
	 */
	public static class UserAgentException extends Exception
	{
		public UserAgentException(String msg)
		{
			super(msg);
		}
	}
}
