/*
 * Reads one ticket's detail XML and writes its posts, attachments, notes, billing entries, custom
 * field groups, fields, options and values to the database, each keyed to the ticket id given at
 * construction. It supplies the callbacks for the parse loop in XmlHandler. A start tag resets one
 * reusable holder object and fills it from attributes, text events fill the parts carried as text,
 * and the end tag usually inserts the holder. Because holders are shared across elements, records
 * take their parent ids from the holder filled most recently: attachments from the current post,
 * options and values from the current field, and fields from the current group.
 */
package com.cyvenor.android.io;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.types.TicketAttachment;
import com.cyvenor.android.types.TicketBilling;
import com.cyvenor.android.types.TicketCustomField;
import com.cyvenor.android.types.TicketCustomFieldGroup;
import com.cyvenor.android.types.TicketCustomFieldOption;
import com.cyvenor.android.types.TicketCustomFieldValue;
import com.cyvenor.android.types.TicketNote;
import com.cyvenor.android.types.TicketPost;
import com.cyvenor.android.util.Utils;
import com.cyvenor.android.util.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TicketDataHandler extends XmlHandler {

	// Tickets
	private interface Tags {
		// Attachments
		static final String FILE = "file";		
		/**
		 * Element names matched against the tag passed to each callback. For custom fields, the
		 * type string stored in the database is the same as the tag name, except for select, which
		 * is stored as checkbox or radio.
		 */
		static final String POST = "post";
		static final String ATTACHMENT = "attachment";
		// Post
		static final String FULL_NAME = "fullname";
		static final String CREATION_TIME = "creationtime";
		static final String CONTENTS = "contents";
		// Note
		static final String NOTE = "note";
		// Billing
		static final String BILLING = "billing";
		// Custom Fields
		static final String GROUP = "group";
		static final String TEXT = "text";
		static final String TEXTAREA = "textarea";
		static final String PASSWORD = "password";
		static final String CHECKBOX = "checkbox";
		static final String RADIO = "radio";
		static final String SELECT = "select";
		static final String SELECTLINKED = "selectlinked";
		static final String OPTION = "option";
		static final String PARENTOPTION = "parentoption";
		static final String DATE = "date";		
	}

	/**
	 * Attribute names read from start tags. Notecolor is read for both notes and billing entries.
	 */
	private interface Attrs {
		// Attachments
		static final String ID = "id";
		static final String FILE_NAME = "filename";
		static final String FILE_SIZE = "filesize";
		static final String FILE_TYPE = "filetype";
		// Post
		static final String CREATION_DATE = "creationdate";
		static final String STAFF_NAME = "creatorstaffname";
		// Note		
		static final String NOTE_COLOR = "notecolor";
		// Billing
		static final String TIME_WORKED = "timeworked";
		static final String TIME_BILLABLE = "timebillable";
		static final String WORK_DATE = "workdate";
		static final String BILL_DATE = "billdate";
		static final String WORKER_NAME = "workerstaffname";
		// Custom Fields
		static final String TITLE = "title";
		static final String DEFAULT = "default";
		static final String DISPLAY_ORDER = "displayorder";
		static final String SELECTED = "selected";
		static final String LINKED = "linked";
		static final String MULTIPLE = "multiple";
	}

	// Instance
	private TicketAttachment		mAttachment;
	/**
	 * Attachments inserted while this post is open take its id and set its attachment flag. The
	 * post row itself is written only at the post end tag.
	 */
	private TicketPost       		mPost;
	private TicketNote       		mNote;
	private TicketBilling       	mBilling;
	// Custom fields
	private TicketCustomFieldGroup  mGroup;
	/**
	 * The field most recently started. Options, parent options and values all take its id as their
	 * custom field id.
	 */
	private TicketCustomField  		mCustomField;
	private TicketCustomFieldOption mOption;
	/**
	 * Two paths share this holder. Option-based fields insert it at once on a selected option's
	 * start tag. Text, textarea, password and date fields fill it from their text and insert it at
	 * the field's end tag.
	 */
	private TicketCustomFieldValue  mValue;
	
	private Database mDatabase;
	/**
	 * Every post, note, billing entry, attachment, group link and value row is written against
	 * this ticket.
	 */
	private int mTicketId;
	private int mCustomFieldId;
	// inside parent option
	private boolean mHasParent; 
	/**
	 * Id of the most recent parentoption. Options read inside it take it as their parent id.
	 */
	private int mParentOptionId;
	
	/**
	 * Allocates each holder once. Later elements reset and refill the same objects rather than
	 * creating new ones.
	 */
	public TicketDataHandler(Database db, int ticketId) {
		mPost = new TicketPost();
		mNote = new TicketNote();     
		mBilling = new TicketBilling();
		mAttachment = new TicketAttachment();
		// Custom field
		mGroup = new TicketCustomFieldGroup();
		mCustomField = new TicketCustomField();
		mOption = new TicketCustomFieldOption();
		mValue = new TicketCustomFieldValue();
		
		mDatabase = db;
		mTicketId = ticketId;
	}

	@Override
	public void handleStartNode(String tag, XmlPullParser parser) {
		// Creationtime, fullname and contents arrive later as text, so the post is inserted at its
		// end tag, not here.
		if (tag.equals(Tags.POST)) {
			mPost.reset();
			mPost.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);

		} else if (tag.equals(Tags.ATTACHMENT)) {
			// Marks the enclosing post as having attachments before that post is inserted. The
			// attachment row is keyed to mPost.id, the most recently started post.
			mPost.hasAttachments = true;
			mAttachment.reset();
			mAttachment.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mAttachment.name = parser.getAttributeValue(null, Attrs.FILE_NAME);
			mAttachment.size = XmlUtils.getAttributeInt(parser, null, Attrs.FILE_SIZE);
			mAttachment.type = parser.getAttributeValue(null, Attrs.FILE_TYPE);

		} else if (tag.equals(Tags.NOTE)) {
			mNote.reset();
			mNote.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mNote.creationTime = XmlUtils.getAttributeInt(parser, null, Attrs.CREATION_DATE);
			mNote.creator = parser.getAttributeValue(null, Attrs.STAFF_NAME);
			mNote.color = XmlUtils.getAttributeInt(parser, null, Attrs.NOTE_COLOR);

		} else if (tag.equals(Tags.BILLING)) {
			mBilling.reset();
			mBilling.timeWorked = XmlUtils.getAttributeInt(parser, null, Attrs.TIME_WORKED);
			mBilling.timeBillable = XmlUtils.getAttributeInt(parser, null, Attrs.TIME_BILLABLE);
			mBilling.workDate = XmlUtils.getAttributeInt(parser, null, Attrs.WORK_DATE);
			mBilling.billDate = XmlUtils.getAttributeInt(parser, null, Attrs.BILL_DATE);
			mBilling.staffName = parser.getAttributeValue(null, Attrs.WORKER_NAME);
			// Billing entries read their colour from the same notecolor attribute as notes.
			mBilling.color = XmlUtils.getAttributeInt(parser, null, Attrs.NOTE_COLOR);

		} else if (tag.equals(Tags.GROUP)) {
			// Fields inside the group take mGroup.id. The group row and its ticket link are
			// written only at the group end tag, after its fields.
			mGroup.reset();
			mGroup.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mGroup.title = parser.getAttributeValue(null, Attrs.TITLE);

		} else if (tag.equals(Tags.TEXT)) {
			// Text-like fields (text, textarea, password, date) keep a default value and get their
			// entered value from text content. The option-based fields below set hasOptions to 1
			// instead.
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.type = "text";
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.defaultValue = parser.getAttributeValue(null, Attrs.DEFAULT);
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);

		} else if (tag.equals(Tags.TEXTAREA)) {
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.type = "textarea";
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.defaultValue = parser.getAttributeValue(null, Attrs.DEFAULT);
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);

		} else if (tag.equals(Tags.PASSWORD)) {
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.type = "password";
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.defaultValue = parser.getAttributeValue(null, Attrs.DEFAULT);
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);

		} else if (tag.equals(Tags.CHECKBOX)) {
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.type = "checkbox";
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.hasOptions = 1;
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);

		} else if (tag.equals(Tags.RADIO)) {
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.type = "radio";
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.hasOptions = 1;
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);

		} else if (tag.equals(Tags.SELECT)) {
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.hasOptions = 1;
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);
			
			// A select with a multiple attribute is stored as a checkbox field, with the multiple
			// flag read from that attribute. Without the attribute it is stored as a radio field.
			if (null != parser.getAttributeValue(null, Attrs.MULTIPLE)) { 
				mCustomField.multiple = XmlUtils.getAttributeBoolean(parser, null, Attrs.MULTIPLE);
				mCustomField.type     = "checkbox";
				
			} else {
				mCustomField.type = "radio";
			}

		} else if (tag.equals(Tags.SELECTLINKED)) {
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.type = "selectlinked";
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.hasOptions = 1;
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);
			
		} else if (tag.equals(Tags.PARENTOPTION)) {
			// A parent option's data comes entirely from attributes, title included, so it is
			// inserted right here at the start tag rather than at its end tag.
			mOption.reset();
			mOption.id        = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mOption.isDefault = XmlUtils.getAttributeInt(parser, null, Attrs.DEFAULT);
			mOption.title     = parser.getAttributeValue(null, Attrs.TITLE);

			// if this is the selected option, add value/option to database
			int selected = XmlUtils.getAttributeInt(parser, null, Attrs.SELECTED);
			// A selected value of 1 records this option as the ticket's chosen value for the
			// current field. Any other value, or no attribute, writes no value row. Several
			// selected options each produce their own row.
			if (selected == 1) {
				mValue.reset();
				mValue.customFieldId = mCustomField.id;
				mValue.ticketId      = mTicketId;
				mValue.selectedOptionId = mOption.id;
				
				mDatabase.insertCustomFieldValue(mValue);
			}

			mDatabase.insertCustomFieldOption(mCustomField.id, mOption);
			// Options read before the matching end tag become children of this one. The flag is
			// cleared at the parentoption end tag.
			mHasParent = true;
			mParentOptionId = mOption.id;
			
		} else if (tag.equals(Tags.OPTION)) {
			// The title comes from the option's text in handleNode, so the option row is inserted
			// at its end tag rather than here.
			mOption.reset();
			mOption.id        = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mOption.isDefault = XmlUtils.getAttributeInt(parser, null, Attrs.DEFAULT);
			// Example: an option inside parentoption id 7 gets parentId 7, while an option outside
			// any parent option gets 0.
			mOption.parentId  = mHasParent ? mParentOptionId : 0;

			// if this is the selected option, add value/option to database
			int selected = XmlUtils.getAttributeInt(parser, null, Attrs.SELECTED);
			if (selected == 1) {
				mValue.reset();
				mValue.customFieldId = mCustomField.id;
				mValue.ticketId      = mTicketId;
				mValue.selectedOptionId = mOption.id;
				
				mDatabase.insertCustomFieldValue(mValue);
			}
			
		} else if (tag.equals(Tags.DATE)) {
			mCustomField.reset();
			mCustomField.id = XmlUtils.getAttributeInt(parser, null, Attrs.ID);
			mCustomField.type = "date";
			mCustomField.title = parser.getAttributeValue(null, Attrs.TITLE);
			mCustomField.defaultValue = parser.getAttributeValue(null, Attrs.DEFAULT);
			mCustomField.displayOrder = XmlUtils.getAttributeInt(parser, null, Attrs.DISPLAY_ORDER);
		}
	}

	@Override
	public void handleNode(String tag, String value, XmlPullParser parser)
		throws XmlPullParserException {
		
		// Note and billing text is the node's own content
		if (tag.equals(Tags.NOTE)) {
			// Text directly inside a note or billing element becomes its body, trimmed.
			mNote.contents = value.trim();

		} else if (tag.equals(Tags.BILLING)) {
			mBilling.note = value.trim();
		}
		
		// This is a separate if chain, but note and billing match none of its tags, so each tag
		// takes at most one branch. Fullname is stored as received, while contents is trimmed.
		if (tag.equals(Tags.CREATION_TIME)) {
			mPost.creationTime = Utils.stringToInt(value);

		} else if (tag.equals(Tags.FULL_NAME)) {
			mPost.fullName = value;

		} else if (tag.equals(Tags.CONTENTS)) {
			mPost.contents = value.trim();

		} else if (tag.equals(Tags.TEXT)) {
			// Each text-like field rebuilds mValue from its text. The value is inserted at the
			// field's end tag together with the field.
			mValue.reset();
			mValue.value            = value.trim();
			mValue.customFieldId    = mCustomField.id;
			mValue.ticketId         = mTicketId;

		} else if (tag.equals(Tags.TEXTAREA)) {
			mValue.reset();
			mValue.value            = value.trim();
			mValue.customFieldId    = mCustomField.id;
			mValue.ticketId         = mTicketId;

		} else if (tag.equals(Tags.PASSWORD)) {
			mValue.reset();
			mValue.value            = value.trim();
			mValue.customFieldId    = mCustomField.id;
			mValue.ticketId         = mTicketId;

		} else if (tag.equals(Tags.OPTION)) {
			// Sets the title of the option started in handleStartNode. The row is written at the
			// option's end tag.
			mOption.title = value.trim();

		} else if (tag.equals(Tags.DATE)) {
			mValue.reset();
			mValue.value            = value.trim();
			mValue.customFieldId    = mCustomField.id;
			mValue.ticketId         = mTicketId;
		}
	}

	@Override
	public void handleEndNode(String tag, XmlPullParser parser) {
		if (tag.equals(Tags.POST)) {
			mDatabase.insertTicketPost(mTicketId, mPost);

		} else if (tag.equals(Tags.ATTACHMENT)) {
			mDatabase.insertTicketAttachment(mTicketId, mPost.id, mAttachment);

		} else if (tag.equals(Tags.NOTE)) {
			mDatabase.insertTicketNote(mTicketId, mNote);

		} else if (tag.equals(Tags.BILLING)) {			
			mDatabase.insertTicketBilling(mTicketId, mBilling);
			
		} else if (tag.equals(Tags.GROUP)) {
			// Runs after every field of the group has been inserted. The link row ties the group
			// to this ticket.
			mDatabase.insertCustomFieldGroup(mGroup);
			mDatabase.insertCustomFieldLink(mTicketId, mGroup.id);

		} else if (tag.equals(Tags.TEXT)) {
			// Text-like fields insert both the field and the value built from their text.
			// Checkbox, radio, select and selectlinked insert only the field, because their values
			// were written at each selected option's start tag.
			mDatabase.insertCustomField(mGroup.id, mCustomField);
			mDatabase.insertCustomFieldValue(mValue);
			
		} else if (tag.equals(Tags.TEXTAREA)) {			
			mDatabase.insertCustomField(mGroup.id, mCustomField);
			mDatabase.insertCustomFieldValue(mValue);

		} else if (tag.equals(Tags.PASSWORD)) {
			mDatabase.insertCustomField(mGroup.id, mCustomField);
			mDatabase.insertCustomFieldValue(mValue);
			
		} else if (tag.equals(Tags.CHECKBOX)) {
			mDatabase.insertCustomField(mGroup.id, mCustomField);

		} else if (tag.equals(Tags.RADIO)) {
			mDatabase.insertCustomField(mGroup.id, mCustomField);

		} else if (tag.equals(Tags.SELECT)) {
			mDatabase.insertCustomField(mGroup.id, mCustomField);

		} else if (tag.equals(Tags.SELECTLINKED)) {
			mDatabase.insertCustomField(mGroup.id, mCustomField);

		} else if (tag.equals(Tags.OPTION)) {
			// The id, default flag and parent id set at the start tag and the title from text are
			// all in place by now.
			mDatabase.insertCustomFieldOption(mCustomField.id, mOption);
			
		} else if (tag.equals(Tags.PARENTOPTION)) {
			// Options read after this point get parent id 0.
			mHasParent = false;

		} else if (tag.equals(Tags.DATE)) {
			mDatabase.insertCustomField(mGroup.id, mCustomField);
			mDatabase.insertCustomFieldValue(mValue);
		}
	}
}
