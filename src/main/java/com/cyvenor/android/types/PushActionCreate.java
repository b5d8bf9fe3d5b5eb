/*
 * Data for creating a ticket: department, status, priority, type and owner ids, requester details,
 * subject, cc addresses, a first reply, tags and creator details. creatorType and creationType
 * take the string constants below.
 */
package com.cyvenor.android.types;

public class PushActionCreate extends PushAction {
    
    public int departmentId;
    public int statusId;
    public int priorityId;
    public int typeId;
    public int ownerId;
    public String fullName;
    public String email;
    public String subject;
    public String[] cc;
    public NewTicketPost reply;
    public String tags;
    public int flagType;
    public int mobileId;
    public String creatorType;
    public int creatorId;
    public int emailQueueId;
    public String creationType;
    public String phoneNumber;
    public boolean sendAutoresponder;
    
    public static final String CREATOR_TYPE_STAFF = "staff";
    public static final String CREATOR_TYPE_USER = "user";
    
    public static final String CREATION_TYPE_DEFAULT = "default";
    public static final String CREATION_TYPE_PHONE = "phone";
    
    public PushActionCreate() {
        // Creates the reply up front so callers can fill reply.contents without a null check;
        // reply.attachments itself still starts null.
        reply = new NewTicketPost();
    }
    
    @Override
    public int getType() {
        return TYPE_CREATE;
    }
}
