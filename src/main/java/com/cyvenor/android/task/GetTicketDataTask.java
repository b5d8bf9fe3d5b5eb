package com.cyvenor.android.task;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.TicketDataHandler;
import com.cyvenor.android.io.XmlHandler;

import org.xmlpull.v1.XmlPullParser;

public class GetTicketDataTask extends WebTask {
    private int mTicketId, mStart, mLimit;

    private Database mDatabase;
    private Listener mListener;

    public interface Listener {
        public void onBeforeGetData();
        public void onAfterGetData(int result, String message);
    }

    public GetTicketDataTask(Database db, Listener listener, int ticketId,
            int start, int limit) {
        mDatabase = db;
        mListener = listener;

        mTicketId = ticketId;
        mStart = start;
        mLimit = limit;
    }

    @Override
    protected XmlPullParser doWebRequest(UserAgent ua)
            throws UserAgent.UserAgentException {
        // The final flag is true only for pages after the first, i.e. when mStart > 0.
        return ua.doRetrieveTicketData(mTicketId, mStart, mLimit, mStart > 0);
    }

    @Override
    protected XmlHandler getHandler() {
        // The handler is bound to this ticket id so parsed rows attach to it.
        return new TicketDataHandler(mDatabase, mTicketId);
    }

    @Override
    protected void prePerform() {
        mListener.onBeforeGetData();
    }

    /**
     * For the first page, billing, links and custom field values of this ticket are removed before
     * the handler parses the response, so the stored rows come only from this fetch. Later pages
     * hold posts only and leave them.
     */
    @Override
    protected void beforeHandleResponse() throws WebTaskException {
        if (mStart > 0)
            return;
        mDatabase.deleteTicketBilling(mTicketId);
        mDatabase.deleteTicketLinks(mTicketId);
        mDatabase.deleteCustomFieldValues(mTicketId);
    }

    @Override
    protected void handleResult(int result) {
        mListener.onAfterGetData(result, mResult);
    }
}
