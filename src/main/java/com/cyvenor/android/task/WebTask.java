/*
 * Base for tasks that send one request to the server and parse its XML reply, turning the outcome
 * into SUCCESS, FAILURE or CANCELED with any error text in mResult. perform drives a fixed order
 * of hooks: a re-login when the session has expired, then beforeRequest, doWebRequest,
 * beforeHandleResponse, parsing with the handler from getHandler, afterHandleResponse and an
 * update of the last activity time. A not-logged-in status of -2 triggers one re-login and a full
 * rerun. Any status other than 1 ends in failure, and each caught exception becomes FAILURE with
 * its message.
 */
package com.cyvenor.android.task;

import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.LoginHandler;
import com.cyvenor.android.io.XmlHandler;
import com.cyvenor.android.util.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class WebTask extends AsyncTask {

    protected String mResult;
    /**
     * Counts retries after a -2 status; it is never reset, so each task instance retries at most
     * once over its life.
     */
    private int mRetryCount;
    
    @Override
    protected int perform() {
        try {
            UserAgent ua = UserAgent.getInstance();
            
            mResult = "";
            
            // If the session has expired, log in to the server
            // before continuing
            if (ua.isSessionExpired() && shouldReauthenticate()) {
                reauthenticate(ua);
            }
            
            beforeRequest();
            // Do request
            XmlPullParser parser = doWebRequest(ua);
            if (wasEnded())
                return CANCELED;
            // Parse response
            beforeHandleResponse();
            XmlHandler handler = getHandler();
            handler.parse(parser);
            if (wasEnded())
                return CANCELED;
            
            // If we get a not logged in error, see if we can re-authenticate
            if (handler.status == -2
                    && mRetryCount++ < 1) {
                reauthenticate(ua);
                // The rerun repeats every hook, including beforeHandleResponse, and clears mResult
                // again.
                return perform();
            }
            
            // If an error occurred with the request, return failure
            else if (handler.status != 1) {
            	if (handler.error != null)
            		mResult = handler.error;
            	else
            		mResult = "Server error (invalid response)";
                return FAILURE;
            }
            
            // Process the parsed response
            afterHandleResponse(handler);
            // Update time of last server activity
            ua.updateLastActivity();

        } catch (WebTaskException e) {
            e.printStackTrace();
            mResult = e.getMessage();
            return FAILURE;
        } catch (UserAgent.UserAgentException e) {
            e.printStackTrace();
            mResult = e.getMessage();
            return FAILURE;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            mResult = e.getMessage();
            return FAILURE;
        } catch (IOException e) {
            e.printStackTrace();
            mResult = e.getMessage();
            return FAILURE;
        }

        // Success
        return SUCCESS;
    }

    /**
     * Logs in again and passes the parsed login to LoginTask.updateUserAgent; a rejected login
     * becomes a UserAgentException, which perform reports as FAILURE. If the task was ended during
     * the login request, it returns without parsing, and perform's next wasEnded check reports the
     * cancel.
     */
    private void reauthenticate(UserAgent ua) throws UserAgent.UserAgentException, XmlPullParserException, IOException {
        XmlPullParser parser = ua.doLogin();
        if (wasEnded())
            return;
        
        LoginHandler handler = new LoginHandler();
        handler.parse(parser);
        if (handler.status != 1) {
            throw new UserAgent.UserAgentException("Failed to re-authenticate: " + handler.error);
        }
        LoginTask.updateUserAgent(handler);
    }
    
    protected void beforeRequest() throws WebTaskException {
        // Do nothing by default
    }
    
    protected void beforeHandleResponse() throws WebTaskException {
        // Do nothing by default
    }
    
    protected void afterHandleResponse(XmlHandler handler) throws WebTaskException {
        // Do nothing by default
    }
    
    protected boolean shouldReauthenticate() {
    	return true;
    }
    
    protected abstract XmlPullParser doWebRequest(UserAgent ua) throws UserAgent.UserAgentException;

    protected abstract XmlHandler getHandler();
    
    public class WebTaskException extends Exception {
        
        public WebTaskException(String error) {
            super(error);
        }
    }
}
