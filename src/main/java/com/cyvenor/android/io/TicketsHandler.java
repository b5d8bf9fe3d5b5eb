/*
 * Reads a ticket list response and writes one ticket row per ticket element, also linking each
 * ticket id to a request id when one is given. A single Ticket object is reset at each ticket
 * start tag, filled from the text of its child elements and inserted at the ticket end tag. A
 * counter records how many ticket elements were started.
 */
package com.cyvenor.android.io;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.types.Ticket;
import com.cyvenor.android.util.Utils;
import com.cyvenor.android.util.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TicketsHandler extends XmlHandler {

	// Tickets
	private interface Tags {
		static final String TICKET = "ticket";		
		static final String DISPLAY_ID = "displayid";
		static final String DEPARTMENT_ID = "departmentid";
		static final String STATUS_ID = "statusid";
		static final String PRIORITY_ID = "priorityid";
		static final String TYPE_ID = "typeid";
		static final String SLA_PLAN_ID = "slaplanid";
		static final String FLAG_TYPE = "flagtype";
		static final String USER_ID = "userid";
		static final String OWNER_STAFF_ID = "ownerstaffid";
		static final String USER_FULL_NAME = "fullname";
		static final String USER_ORGANIZATION = "userorganization";
		static final String USER_EMAIL = "email";
		static final String SUBJECT = "subject";
		static final String CREATION_TIME = "creationtime";
		static final String LAST_ACTIVITY = "lastactivity";
		static final String REPLY_DUE = "nextreplydue";
		static final String RESOLUTION_DUE = "resolutiondue";
		static final String IS_ESCALATED = "isescalated";
		static final String HAS_ATTACHMENTS = "hasattachments";
		static final String HAS_NOTES = "hasnotes";
		static final String HAS_BILLING = "hasbilling";
		static final String TAGS = "tags";
		static final String REPLIES = "replies";
		static final String SLA_PLAN_TITLE = "slaplantitle";
		static final String LAST_REPLIER = "lastreplier";
	}

	private interface Attrs {
		static final String ID = "id";
	}

	// Instance
	private Database mDatabase;
	/**
	 * When null, tickets are inserted without a request key. Otherwise each ticket is also
	 * recorded under this key.
	 */
	private String   mRequestId;
	/**
	 * Reused for every ticket and reset at each ticket start before being refilled.
	 */
	private final Ticket mTicket = new Ticket();

	/**
	 * Counts ticket start tags, so a ticket cut short before its end tag is still counted even
	 * though it is never inserted. Read it through getTicketCount after parse returns.
	 */
	private int mTicketCount;

	public TicketsHandler(Database db, String requestId) {
		mDatabase = db;
		mRequestId = requestId;
	}

	public int getTicketCount() {
		return mTicketCount;
	}

	@Override
	public void handleStartNode(String tag, XmlPullParser parser) {
		if (tag.equals(Tags.TICKET)) {
			mTicket.reset();
			// The ticket id comes from the start tag's attribute, and every other field comes from
			// child text.
			mTicket.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			
			mTicketCount++;
		}
	}

	@Override
	public void handleNode(String tag, String value, XmlPullParser parser)
		throws XmlPullParserException {
		
		// Skip text of more deeply nested nodes
		if (parser.getDepth() <= 4) {
			if (tag.equals(Tags.DISPLAY_ID)) {
				mTicket.displayId = value;

			} else if (tag.equals(Tags.DEPARTMENT_ID)) {
				mTicket.departmentId = Utils.stringToInt(value);

			} else if (tag.equals(Tags.STATUS_ID)) {
				mTicket.statusId = Utils.stringToInt(value);

			} else if (tag.equals(Tags.PRIORITY_ID)) {
				mTicket.priorityId = Utils.stringToInt(value);

			} else if (tag.equals(Tags.TYPE_ID)) {
				mTicket.typeId = Utils.stringToInt(value);

			} else if (tag.equals(Tags.SLA_PLAN_ID)) {
				mTicket.slaPlanId = Utils.stringToInt(value);

			} else if (tag.equals(Tags.FLAG_TYPE)) {
				mTicket.flagType = Utils.stringToInt(value);

			} else if (tag.equals(Tags.USER_ID)) {
				mTicket.userId = Utils.stringToInt(value);

			} else if (tag.equals(Tags.OWNER_STAFF_ID)) {
				mTicket.ownerStaffId = Utils.stringToInt(value);

			} else if (tag.equals(Tags.USER_FULL_NAME)) {
				mTicket.userFullName = value;

			} else if (tag.equals(Tags.USER_ORGANIZATION)) {
				mTicket.userOrganization = value;

			} else if (tag.equals(Tags.USER_EMAIL)) {
				mTicket.userEmail = value;

			} else if (tag.equals(Tags.SUBJECT)) {
				// Only subject is trimmed. Names, email, tags and the other strings are stored as
				// received.
				mTicket.subject = value.trim();

			} else if (tag.equals(Tags.CREATION_TIME)) {
				mTicket.creationTime = Utils.stringToInt(value);

			} else if (tag.equals(Tags.LAST_ACTIVITY)) {
				mTicket.lastActivity = Utils.stringToInt(value);

			} else if (tag.equals(Tags.REPLY_DUE)) {
				mTicket.replyDue = Utils.stringToInt(value);

			} else if (tag.equals(Tags.RESOLUTION_DUE)) {
				mTicket.resolutionDue = Utils.stringToInt(value);

			} else if (tag.equals(Tags.IS_ESCALATED)) {
				// These flags are true only when the number is exactly 1. A value of 0, 2 or
				// anything else gives false.
				mTicket.isEscalated = Utils.stringToInt(value) == 1;

			} else if (tag.equals(Tags.HAS_ATTACHMENTS)) {
				mTicket.hasAttachments = Utils.stringToInt(value) == 1;

			} else if (tag.equals(Tags.HAS_NOTES)) {
				mTicket.hasNotes = Utils.stringToInt(value) == 1;

			} else if (tag.equals(Tags.HAS_BILLING)) {
				mTicket.hasBilling = Utils.stringToInt(value) == 1;

			} else if (tag.equals(Tags.TAGS)) {
				mTicket.tags = value;

			} else if (tag.equals(Tags.REPLIES)) {
				mTicket.replyCount = Utils.stringToInt(value);

			} else if (tag.equals(Tags.SLA_PLAN_TITLE)) {
				mTicket.slaPlanTitle = value;

			} else if (tag.equals(Tags.LAST_REPLIER)) {
				mTicket.lastReplier = value;
			}
		}
	}

	@Override
	public void handleEndNode(String tag, XmlPullParser parser) {
		if (tag.equals(Tags.TICKET)) {
			// The row is written only here, after all child text has been applied.
			mDatabase.insertTicket(mTicket);
			
			if (mRequestId != null) {
	            mDatabase.insertTicketKey(mRequestId, mTicket.id);
	        }
		}
	}
}
