/*
 * Runs one page of a ticket search against the server and stores the matching tickets under a
 * request id. The constructor captures the query, the set of fields to match against and the
 * paging window. doWebRequest hands these to UserAgent.doSearch, and a TicketsHandler writes the
 * parsed tickets to the database under mRequestId. Before parsing, the first page clears that
 * request's stored keys; afterwards, the ticket count decides whether another page may exist. The
 * listener is called in prePerform, and handleResult passes it the result code, the error text and
 * the paging flag.
 */
package com.cyvenor.android.task;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.TicketsHandler;
import com.cyvenor.android.io.XmlHandler;

import org.xmlpull.v1.XmlPullParser;

public class SearchTask extends WebTask {
    
    private Database mDatabase;
    private Listener mListener;
    private String mQuery;
    private boolean mTicketId;
    private boolean mSubject;
    private boolean mContents;
    private boolean mAuthor;
    private boolean mEmail;
    private boolean mFullname;
    private boolean mNotes;
    private boolean mUserGroup;
    private boolean mUserOrganization;
    private boolean mUser;
    private boolean mTags;
    private int mStart;
    private int mLimit;
    private String mRequestId;
    /**
     * True when the last page came back full, so the caller may ask for the next one; it is set
     * only on the success path, after parsing.
     */
    private boolean mMoreAvailable;
    
    public SearchTask(Database db, Listener listener, String query, boolean ticketId,
            boolean subject, boolean contents, boolean author, boolean email, boolean fullname,
            boolean notes, boolean userGroup, boolean userOrganization, boolean user, boolean tags,
            int start, int limit, String requestId) {
        mDatabase = db;
        mListener = listener;
        mQuery = query;
        mTicketId = ticketId;
        mSubject = subject;
        mContents = contents;
        mAuthor = author;
        mEmail = email;
        mFullname = fullname;
        mNotes = notes;
        mUserGroup = userGroup;
        mUserOrganization = userOrganization;
        mUser = user;
        mTags = tags;
        mStart = start;
        mLimit = limit;
        mRequestId = requestId;
    }
    
    @Override
    protected XmlPullParser doWebRequest(UserAgent ua) throws UserAgent.UserAgentException {
        return ua.doSearch(mQuery, mTicketId, mSubject, mContents, mAuthor, mEmail, mFullname, 
                mNotes, mUserGroup, mUserOrganization, mUser, mTags, mStart, mLimit);
    }
    
    @Override
    protected XmlHandler getHandler() {
        return new TicketsHandler(mDatabase, mRequestId);
    }
    
    @Override
    protected void beforeHandleResponse() throws WebTaskException {
        // If this is the first chunk, always delete the current request keys
        if (mStart == 0)
            mDatabase.deleteTicketKeys(mRequestId);
    }
    
    @Override
    protected void afterHandleResponse(XmlHandler handler) throws WebTaskException {
        int count = ((TicketsHandler)handler).getTicketCount();
        // A full page means more may follow: with mLimit 20, a count of 20 gives true and 13 gives
        // false, and a count above the limit also gives false.
        mMoreAvailable = count == mLimit;
    }
    
    @Override
    protected void prePerform() {
        mListener.onBeforeSearch();
    }
    
    @Override
    protected void handleResult(int result) {
        mListener.onAfterSearch(result, mResult, mMoreAvailable);
    }
    
    public interface Listener {
        void onBeforeSearch();
        void onAfterSearch(int result, String error, boolean moreAvailable);
    }
}
