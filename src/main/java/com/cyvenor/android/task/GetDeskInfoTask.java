/*
 * Fetches desk info, optionally with macros and avatars, and parses it into the database with a
 * new DeskInfoHandler for each getHandler call. Stored desk info is cleared before the reply is
 * parsed. The listener is told before the fetch, and afterwards it receives the result code and
 * mResult.
 */
package com.cyvenor.android.task;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.DeskInfoHandler;
import com.cyvenor.android.io.XmlHandler;

import org.xmlpull.v1.XmlPullParser;

public class GetDeskInfoTask extends WebTask {
    private Database mDatabase;
    private GetDeskInfoTaskListener mListener;
    private boolean mWantMacros, mWantAvatars;

    public GetDeskInfoTask(Database db,GetDeskInfoTaskListener listener,
            boolean wantMacros, boolean wantAvatars) {
        mDatabase = db;
        mListener = listener;
        mWantMacros = wantMacros;
        mWantAvatars = wantAvatars;
    }

    @Override
    protected XmlPullParser doWebRequest(UserAgent ua)
            throws UserAgent.UserAgentException {
        return ua.doGetDeskInfo(mWantMacros, mWantAvatars);
    }

    @Override
    protected XmlHandler getHandler() {
        return new DeskInfoHandler(mDatabase);
    }

    @Override
    protected void beforeHandleResponse() throws WebTaskException {
        // The macros flag is passed on, so what gets cleared depends on whether this fetch asks
        // for macros.
        mDatabase.clearDeskInfo(mWantMacros);
    }

    @Override
    protected void prePerform() {
        mListener.onBeforeGetDeskInfo();
    }

    @Override
    protected void handleResult(int result) {
        mListener.onAfterGetDeskInfo(result, mResult);
    }

    public interface GetDeskInfoTaskListener {
        public void onBeforeGetDeskInfo();
        public void onAfterGetDeskInfo(int result, String message);
    }
}
