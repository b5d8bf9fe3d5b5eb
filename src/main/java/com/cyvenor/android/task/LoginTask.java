/*
 * Before logging in, probes the helpdesk with TheNewCyvenorChecker and fails with a message if it
 * is a K5 instance. Otherwise it logs in through the UserAgent and parses the reply with a
 * LoginHandler. The parsed version is then checked, and only an accepted version copies the
 * session id, timeout and staff id into the shared UserAgent instance. On failure, a 404 message
 * gets a version hint, and the URL and message are tracked before the listener is told.
 */
package com.cyvenor.android.task;

import com.cyvenor.android.core.EasyTracker;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.LoginHandler;
import com.cyvenor.android.io.XmlHandler;
import com.cyvenor.android.net.TheNewCyvenorChecker;
import com.cyvenor.android.util.Utils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Logs in to a Cyvenor Classic helpdesk. It refuses New Cyvenor instances and helpdesks below
 * version 4.54.
 */
public class LoginTask extends WebTask {
    public interface LoginTaskListener {
        public void onBeforeLogin();
        public void onAfterLogin(int result, String message);
    }

    private static final String ERROR_MESSAGE_404 = "HTTP Error 404";
    private String helpDeskUrl;

    private LoginTaskListener mListener;

    public LoginTask(LoginTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected XmlPullParser doWebRequest(UserAgent ua) throws UserAgent.UserAgentException {
        // Kept so that a failed login can be tracked together with the URL that was tried.
        helpDeskUrl = ua.getHelpdeskUrl();
        boolean isK5Instance = false;
        try {
            // Any error from the probe leaves the flag false, so an unreachable or unusual scheme
            // endpoint never blocks the login.
            isK5Instance = TheNewCyvenorChecker.checkIfK5InstanceSync(helpDeskUrl);
        } catch (Exception ex){
            //if there is an exception, then it is safe to assume we are not on New Cyvenor!
        }
        if (isK5Instance){
            throw new UserAgent.UserAgentException
                    ("This app is for Cyvenor Classic users. Please use the New Cyvenor app.");
        } else {
            return ua.doLogin();
        }
    }

    @Override
    protected XmlHandler getHandler() {
        return new LoginHandler();
    }

    @Override
    protected void afterHandleResponse(XmlHandler handler) throws WebTaskException {
        LoginHandler myHandler = (LoginHandler) handler;
        //using a version comparator we check the minimum required version
        int result = myHandler.version == null ? 1 : Utils.versionCompare(myHandler.version, "4.54");
        if(myHandler.version == null || result == 1){
            throw new WebTaskException
                    ("Your helpdesk does not meet the minimum version requirement (4.54). " +
                    "Please upgrade before continuing.");
        }
        if(result == 2){
            throw new WebTaskException("Incompatible versions.");
        }
        updateUserAgent(myHandler);
    }

    public static void updateUserAgent(LoginHandler handler) {
        UserAgent ua = UserAgent.getInstance();
        ua.setSessionId(handler.sessionId);
        ua.setSessionTimeout(handler.sessionTimeout);
        ua.setStaffId(handler.staffId);
    }

    @Override
    protected boolean shouldReauthenticate() {
        // Returns false, so login itself does not take the reauthentication path.
        return false;
    }

    @Override
    protected void prePerform() {
        mListener.onBeforeLogin();
    }

    @Override
    protected void handleResult(int result) {
        if(result == FAILURE &&
                mResult != null &&
                mResult.equals(ERROR_MESSAGE_404)){
            mResult = mResult + ". " +
                    "Please make sure your helpdesk meets the minimum version requirement " +
                    "(4.54) before logging in.";
        }
        if(result == FAILURE) {
            EasyTracker.getInstance().trackInvalidUrlEntered(helpDeskUrl, mResult);
        }
        mListener.onAfterLogin(result, mResult);
    }
}
