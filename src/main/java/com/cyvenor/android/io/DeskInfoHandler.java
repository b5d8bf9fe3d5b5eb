/*
 * Loads the help desk's reference data from one XML response into the database: summary counts,
 * ticket counts per department and status, departments, statuses, priorities, ticket types,
 * filters, email queues, staff groups, staff with their department assignments, nested macro
 * categories, macros and staff avatar images. Most elements are read from their start-tag
 * attributes and inserted at once. Macros and avatars take two steps, attributes at the start tag
 * and the body in handleNode, so fields carry state between the two calls. A stack of open macro
 * category ids, pushed at each category start and popped at its end, gives each category and macro
 * its parent.
 */
package com.cyvenor.android.io;

import android.content.Context;

import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.types.Department;
import com.cyvenor.android.types.EmailQueue;
import com.cyvenor.android.types.Filter;
import com.cyvenor.android.types.Macro;
import com.cyvenor.android.types.MacroCategory;
import com.cyvenor.android.types.Priority;
import com.cyvenor.android.types.Staff;
import com.cyvenor.android.types.StaffGroup;
import com.cyvenor.android.types.Status;
import com.cyvenor.android.types.Summary;
import com.cyvenor.android.types.TicketType;
import net.iharder.Base64;
import com.cyvenor.android.util.Utils;
import com.cyvenor.android.util.XmlUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeskInfoHandler extends XmlHandler {
	
	private interface Tags {
		String SUMMARY = "ticketsummary";
		String TICKET_COUNT = "ticketcount";
		String DEPARTMENT = "department";
		String STATUS = "ticketstatus";
		String PRIORITY = "ticketpriority";
		String TYPE = "tickettype";
		String FILTER = "ticketfilter";
		String EMAIL_QUEUE = "emailqueue";
		String STAFF_GROUP = "staffgroup";
		String STAFF = "staff";
		String MACRO_CATEGORY = "macrocategory";
		String MACRO = "macro";
		String AVATAR = "avatar";
	}
	
	private interface Attrs {
		String INBOX = "inbox";
		String MY_TICKETS = "mytickets";
		String UNASSIGNED = "unassiged";
		String TRASH = "trash";
		String DEPARTMENT_ID = "departmentid";
		String HAS_NEW = "new";
		String COUNT = "ticketcount";
		String STATUS_ID = "statusid";
		String ID = "id";
		String TITLE = "title";
		String ASSIGNED = "assigned";
		String PARENT_DEPARTMENT_ID = "parentdepartmentid";
		String BACK_COLOR = "bgcolor";
		String DISPLAY_ORDER = "displayorder";
		String MARK_RESOLVED = "markasresolved";
		String CAN_CHANGE = "canchangestatus";
		String EMAIL = "email";
		String FULL_NAME = "fullname";
		String USER_NAME = "username";
		String MOBILE = "mobile";
		String DEPARTMENTS = "departments";
		String MACRO_TITLE = "subject";
		String MACRO_DEPARTMENT_ID = "departmentid";
		String MACRO_OWNER_ID = "ownerstaffid";
		String MACRO_TYPE_ID = "tickettypeid";
		String MACRO_STATUS_ID = "ticketstatusid";
		String MACRO_PRIORITY_ID = "priorityid";
		String MACRO_TAGS = "tags";
		String AVATAR_STAFF_ID = "staffid";
		String AVATAR_IMAGE_FORMAT = "type";
	}
	
	private Database mDatabase;
	
	/**
	 * One reusable instance per record type is refilled for each element and passed to the
	 * database, so no new object is made per row; each branch sets every field it uses before
	 * inserting.
	 */
	private final Department mDepartment = new Department();
	private final Status mStatus = new Status();
	private final Priority mPriority = new Priority();
	private final TicketType mType = new TicketType();
	private final Filter mFilter = new Filter();
	private final EmailQueue mQueue = new EmailQueue();
	private final StaffGroup mGroup = new StaffGroup();
	private final Staff mStaff = new Staff();
	private final MacroCategory mMacroCategory = new MacroCategory();
	private final Macro mMacro = new Macro();
	
	/**
	 * Ids of the macro categories currently open, innermost first; addFirst pushes and remove pops
	 * the head.
	 */
	private LinkedList<Integer> mMacroCategoryIds = new LinkedList<Integer>();
	
	/**
	 * Set at the avatar start tag and used when its body arrives in handleNode.
	 */
	private String mAvatarFileName;
	private String mAvatarImageFormat;
	
	
	public DeskInfoHandler(Database database) {
		this.mDatabase = database;
	}
	
  @Override
  public void handleStartNode(String name, XmlPullParser xml) throws XmlPullParserException {
    
  	// summary section
  	if (name.equals(Tags.SUMMARY)) {
  		
  		Summary summary = new Summary();
  		
  		summary.inbox = XmlUtils.getAttributeInt(xml, null, Attrs.INBOX);
  		summary.myTickets = XmlUtils.getAttributeInt(xml, null, Attrs.MY_TICKETS);
  		summary.unassigned = XmlUtils.getAttributeInt(xml, null, Attrs.UNASSIGNED);
  		summary.trash = XmlUtils.getAttributeInt(xml, null, Attrs.TRASH);
  		
    	mDatabase.insertSummary(summary);
  		
  	} else if (name.equals(Tags.TICKET_COUNT)) {

  		int departmentId = XmlUtils.getAttributeInt(xml, null, Attrs.DEPARTMENT_ID);
  		int statusId = XmlUtils.getAttributeInt(xml, null, Attrs.STATUS_ID);
  		boolean hasNew = XmlUtils.getAttributeBoolean(xml, null, Attrs.HAS_NEW);
  		int count = XmlUtils.getAttributeInt(xml, null, Attrs.COUNT);
  		
  		// Ticket counts are keyed by both department and status, with a flag for whether that pair
  		// has new tickets.
  		mDatabase.insertTicketCount(departmentId, statusId, hasNew, count);
  		
  	} else if (name.equals(Tags.DEPARTMENT)) {
  		
  		mDepartment.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mDepartment.title = xml.getAttributeValue(null, Attrs.TITLE);
  		mDepartment.assigned = XmlUtils.getAttributeBoolean(xml, null, Attrs.ASSIGNED);
  		mDepartment.parentId = XmlUtils.getAttributeInt(xml, null, Attrs.PARENT_DEPARTMENT_ID);

  		mDatabase.insertDepartment(mDepartment);
  		
  	} else if (name.equals(Tags.STATUS)) {
  		
  		mStatus.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mStatus.title = xml.getAttributeValue(null, Attrs.TITLE);
  		mStatus.departmentId = XmlUtils.getAttributeInt(xml, null, Attrs.DEPARTMENT_ID);
  		mStatus.bgcolor = xml.getAttributeValue(null, Attrs.BACK_COLOR);
  		mStatus.displayOrder = XmlUtils.getAttributeInt(xml, null, Attrs.DISPLAY_ORDER);
  		mStatus.markResolved = XmlUtils.getAttributeBoolean(xml, null, Attrs.MARK_RESOLVED);
  		mStatus.canChange = XmlUtils.getAttributeBoolean(xml, null, Attrs.CAN_CHANGE);

  		mDatabase.insertStatus(mStatus);
  		
  	} else if (name.equals(Tags.PRIORITY)) {
  		
  		mPriority.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mPriority.title = xml.getAttributeValue(null, Attrs.TITLE);
  		mPriority.backColor = xml.getAttributeValue(null, Attrs.BACK_COLOR);
  		mPriority.displayOrder = XmlUtils.getAttributeInt(xml, null, Attrs.DISPLAY_ORDER);
  		
  		mDatabase.insertPriority(mPriority);
  		
  	} else if (name.equals(Tags.TYPE)) {
  		
  		mType.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mType.title = xml.getAttributeValue(null, Attrs.TITLE);
  		mType.departmentId = XmlUtils.getAttributeInt(xml, null, Attrs.DEPARTMENT_ID);
  		mType.displayOrder = XmlUtils.getAttributeInt(xml, null, Attrs.DISPLAY_ORDER);
  		
  		mDatabase.insertTicketType(mType);
  		
  	} else if (name.equals(Tags.FILTER)) {
  		
  		mFilter.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mFilter.title = xml.getAttributeValue(null, Attrs.TITLE);
  		
  		mDatabase.insertFilter(mFilter);
  		
  	} else if (name.equals(Tags.EMAIL_QUEUE)) {
  		
  		mQueue.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mQueue.email = xml.getAttributeValue(null, Attrs.EMAIL);
  		mQueue.departmentId = XmlUtils.getAttributeInt(xml, null, Attrs.DEPARTMENT_ID);
  		
  		mDatabase.insertEmailQueue(mQueue);
  		
  	} else if (name.equals(Tags.STAFF_GROUP)) {
  		
  		mGroup.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mGroup.title = xml.getAttributeValue(null, Attrs.TITLE);
  		
  		mDatabase.insertStaffGroup(mGroup);
  		
  	} else if (name.equals(Tags.STAFF)) {
  		
  		mStaff.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		mStaff.fullName = xml.getAttributeValue(null, Attrs.FULL_NAME);
  		mStaff.userName = xml.getAttributeValue(null, Attrs.USER_NAME);
  		mStaff.email = xml.getAttributeValue(null, Attrs.EMAIL);
  		mStaff.mobile = xml.getAttributeValue(null, Attrs.MOBILE);
  		
  		// The staff row is inserted before its assignments, which refer to mStaff.id.
  		mDatabase.insertStaff(mStaff);
  		
  		// insert department assignments for this staff member
  		String departments = xml.getAttributeValue(null, Attrs.DEPARTMENTS);
  		// The departments attribute is a comma-separated list of ids; "2,5" yields two
  		// assignments, one for department 2 and one for department 5, each converted with
  		// Utils.stringToInt.
  		String[] departmentIds = departments.split(",");
  		for (int i = 0; i < departmentIds.length; i++) {
      		mDatabase.insertStaffAssignment(mStaff.id, Utils.stringToInt(departmentIds[i]));
  		}
  		
  	} else if (name.equals(Tags.MACRO_CATEGORY)) {
  		
  		mMacroCategory.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		// The parent is read before this category's own id is pushed, so a top-level category gets
  		// -1 and a nested one gets the id of the category enclosing it.
  		mMacroCategory.parentId = getParentMacroCategoryId();
  		mMacroCategory.title = xml.getAttributeValue(null, Attrs.TITLE);
  		
  		mDatabase.insertMacroCategory(mMacroCategory);
  		
  		// Pushed after insertion so macros and subcategories inside this element see it as their
  		// parent until handleEndNode pops it.
  		mMacroCategoryIds.addFirst(mMacroCategory.id);
  		
  	} else if (name.equals(Tags.MACRO)) {
  		
  		mMacro.id = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
  		// A macro takes the innermost open category: inside category 3 and then category 7 it gets
  		// 7, and once category 7 closes a later macro in 3 gets 3.
  		mMacro.categoryId = getParentMacroCategoryId();
  		mMacro.title = xml.getAttributeValue(null, Attrs.MACRO_TITLE);
  		mMacro.departmentId = XmlUtils.getAttributeInt(xml, null, Attrs.MACRO_DEPARTMENT_ID);
  		mMacro.ownerId = XmlUtils.getAttributeInt(xml, null, Attrs.MACRO_OWNER_ID);
  		mMacro.typeId = XmlUtils.getAttributeInt(xml, null, Attrs.MACRO_TYPE_ID);
  		mMacro.statusId = XmlUtils.getAttributeInt(xml, null, Attrs.MACRO_STATUS_ID);
  		mMacro.priorityId = XmlUtils.getAttributeInt(xml, null, Attrs.MACRO_PRIORITY_ID);
  		// Nothing is inserted yet; the macro still lacks its content, which arrives in handleNode,
  		// so mMacro must keep these values until then.
  		mMacro.tags = xml.getAttributeValue(null, Attrs.MACRO_TAGS);
  		
  	} else if (name.equals(Tags.AVATAR)) {

  		// The staff id becomes the base of the avatar file name and the type attribute its
  		// extension.
  		mAvatarFileName = xml.getAttributeValue(null, Attrs.AVATAR_STAFF_ID);
  		mAvatarImageFormat = xml.getAttributeValue(null, Attrs.AVATAR_IMAGE_FORMAT);
  	}
  }
  
  @Override
  public void handleNode(String name, String value, XmlPullParser xml) throws XmlPullParserException {
    
  	if (name.equals(Tags.MACRO)) {
  		
  		// Completes the macro whose attributes were set at its start tag and only now inserts it.
  		mMacro.content = value;
  		mDatabase.insertMacro(mMacro);
  		
  	} else if (name.equals(Tags.AVATAR)) {

  		try {
  			
  			byte[] image = Base64.decode(value);
  			
  			// Writes to the app's private files directory as staffid.type, e.g. 12.png for staff
  			// 12 with type png; MODE_PRIVATE replaces any existing file of that name.
  			FileOutputStream fout = CyvenorMobileApp.getInstance().openFileOutput(mAvatarFileName + "." + mAvatarImageFormat, Context.MODE_PRIVATE);  			
  	    fout.write(image);
  	    fout.close();
  	    
			} catch (IOException e) {
				// A decode or write failure is only printed; parsing continues and no error is
				// reported to the caller.
				e.printStackTrace();
			}
  	}
  }
  
  @Override
  public void handleEndNode(String name, XmlPullParser xml) throws XmlPullParserException {

  	if (name.equals(Tags.MACRO_CATEGORY)) {
  		// Pops the category opened by the matching start tag, so the head is the enclosing
  		// category again.
  		mMacroCategoryIds.remove();
  	}
  }
  
  private int getParentMacroCategoryId() {
  	// Returns the head of the stack without removing it, or -1 when no category is open.
  	return (mMacroCategoryIds.size() > 0) ? mMacroCategoryIds.peek() : -1;
  }
}
