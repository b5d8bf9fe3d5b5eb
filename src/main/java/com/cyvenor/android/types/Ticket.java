/*
 * Mutable holder for one ticket's ids, requester details, subject, times, counts and flags. reset
 * returns every field to zero, false or an empty string, leaving no string null, so one instance
 * can be refilled.
 */
package com.cyvenor.android.types;

public class Ticket {
    
    public int id;
    public String displayId;
    public int departmentId;
    public int statusId;
    public int priorityId;
    public int typeId;
    public int slaPlanId;
    public int flagType;
    public int userId;
    public int ownerStaffId;
    public String userFullName;
    public String userOrganization;
    public String userEmail;
    public String subject;
    public int creationTime;
    public int lastActivity;
    public int replyDue;
    public int resolutionDue;
    public boolean isEscalated;
    public boolean hasAttachments;
    public boolean hasNotes;
    public boolean hasBilling;
    public String tags;
    public int replyCount;
    public String slaPlanTitle;
    public String lastReplier;
    
    /**
     * Without a reset, any field that the next fill leaves untouched keeps the previous ticket's
     * value.
     */
    public void reset() {
        id = 0;
        displayId = "";
        departmentId = 0;
        statusId = 0;
        priorityId = 0;
        typeId = 0;
        slaPlanId = 0;
        flagType = 0;
        userId = 0;
        ownerStaffId = 0;
        userFullName = "";
        userOrganization = "";
        userEmail = "";
        subject = "";
        creationTime = 0;
        lastActivity = 0;
        replyDue = 0;
        resolutionDue = 0;
        isEscalated = false;
        hasAttachments = false;
        hasNotes = false;
        hasBilling = false;
        tags = "";
        replyCount = 0;
        slaPlanTitle = "";
        lastReplier = "";
    }
}
