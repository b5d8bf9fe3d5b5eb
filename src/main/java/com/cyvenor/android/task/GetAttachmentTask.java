/*
 * Downloads one attachment of a ticket through the UserAgent and lets an AttachmentHandler, built
 * once with the context and database, process the reply. The listener then receives either the
 * attachment id on success or an error message.
 */
package com.cyvenor.android.task;

import android.content.Context;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.io.AttachmentHandler;
import com.cyvenor.android.io.XmlHandler;

import org.xmlpull.v1.XmlPullParser;

public class GetAttachmentTask extends WebTask {
	private int mTicketId, mAttachmentId;

	private AttachmentHandler mHandler;
	private Listener mListener;

	public interface Listener {
		public void onAttachmentDownloaded(int attachmentId);
		public void onAttachmentDownloadFailed(String message);
	}

	public GetAttachmentTask(
			Context context, Database db, Listener listener,
			int ticketId, int attachmentId){
		
		mListener = listener;
		mHandler = new AttachmentHandler(context, db);

		mTicketId = ticketId;
		mAttachmentId = attachmentId;
	}

	@Override
	protected XmlPullParser doWebRequest(UserAgent ua) throws UserAgent.UserAgentException {
		return ua.doRetrieveAttachment(mTicketId, mAttachmentId);
	}

	@Override
	protected XmlHandler getHandler() {
		return mHandler;
	}

	@Override
	protected void handleResult(int result) {
		// A request-level SUCCESS can still fail inside the handler, which supplies its own
		// message. FAILURE passes on mResult instead, and any other result code calls neither
		// listener method.
		if (result == WebTask.SUCCESS) {
			if (mHandler.succeeded())
				mListener.onAttachmentDownloaded(mAttachmentId);
			else mListener.onAttachmentDownloadFailed(mHandler.getErrorMessage());
		}
		else if (result == WebTask.FAILURE)
			mListener.onAttachmentDownloadFailed(mResult);
	}
}
