/*
 * Requests one page of tickets matching department, status, owner, ticket-id and filter criteria
 * in a chosen sort order, and stores them under a request id via TicketsHandler. The first page
 * (start 0) first deletes the ticket keys kept for that request id. After parsing, the number of
 * tickets returned decides whether another page may exist. The listener receives the result code,
 * mResult and that more-available flag.
 */
package com.cyvenor.android.task;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.TicketsHandler;
import com.cyvenor.android.io.XmlHandler;

import org.xmlpull.v1.XmlPullParser;

public class GetTicketsTask extends WebTask {
    private int mFilterId,
                mStart,
                mLimit;

    private boolean mWantTicketData,
                    mWantAttachmentData;

    private String  mRequestId,
                    mTicketIds,
                    mDepartmentIds,
                    mStatusIds,
                    mOwnerIds,
                    mSortBy,
                    mSortOrder;

    private boolean mMoreAvailable;
    private long mTimeStartProcessing;

    private Database mDatabase;
    private Listener mListener;

    public interface Listener {
        public void onBeforeGetTickets();
        public void onAfterGetTickets(int result, String message, boolean moreAvailable);
    }

    /**
     * Values for the sortOrder constructor argument.
     */
    public interface SortOrder {
        public final static String ASC = "asc";
        public final static String DESC = "desc";
    }

    /**
     * Values for the sortBy constructor argument, passed unchanged to the request.
     */
    public interface SortBy {
        public final static String PRIORITY = "priority";
        public final static String TICKET_ID = "ticketid";
        public final static String CREATION_DATE = "creationdate";
        public final static String DUE = "due";
        public final static String STATUS = "status";
        public final static String LAST_ACTIVITY = "lastactivity";
    }

    public GetTicketsTask(Database db, Listener listener, String requestId,
            String departmentIds, String statusIds, String ownerIds,
            String ticketIds, int filterId,
            boolean wantTicketData, boolean wantAttachmentData,
            String sortBy, String sortOrder, int start, int limit) {

        mDatabase = db;
        mListener = listener;
        mRequestId = requestId;
        mDepartmentIds = departmentIds;
        mStatusIds = statusIds;
        mOwnerIds = ownerIds;
        mTicketIds = ticketIds;
        mFilterId = filterId;
        mWantTicketData = wantTicketData;
        mWantAttachmentData = wantAttachmentData;
        mSortBy = sortBy;
        mSortOrder = sortOrder;
        mStart = start;
        mLimit = limit;
    }

    @Override
    protected XmlPullParser doWebRequest(UserAgent ua) throws UserAgent.UserAgentException {
        return ua.doRetrieveTickets(mDepartmentIds, mStatusIds, mOwnerIds,
                mTicketIds, mFilterId, mWantTicketData, mWantAttachmentData,
                mSortBy, mSortOrder, mStart, mLimit);
    }

    @Override
    protected XmlHandler getHandler() {
        return new TicketsHandler(mDatabase, mRequestId);
    }

    @Override
    protected void beforeHandleResponse() throws WebTaskException {
        mTimeStartProcessing = System.currentTimeMillis();
        // Only the first page clears the keys stored for mRequestId, so later pages keep the keys
        // stored by earlier pages.
        if (mStart == 0)
            mDatabase.deleteTicketKeys(mRequestId);
    }

    @Override
    protected void afterHandleResponse(XmlHandler handler) throws WebTaskException {
        int count = ((TicketsHandler) handler).getTicketCount();
        // A full page signals more: with mLimit 20, 20 parsed tickets set the flag and 13 clear
        // it. A final page that happens to hold exactly 20 tickets also sets it.
        mMoreAvailable = (count == mLimit);
    }

    @Override
    protected void prePerform() {
        mListener.onBeforeGetTickets();
    }

    @Override
    protected void handleResult(int result) {
        mListener.onAfterGetTickets(result, mResult, mMoreAvailable);
    }
}
