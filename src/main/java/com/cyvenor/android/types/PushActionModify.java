/*
 * Changes to one existing ticket: update flags, new ids, flag type, tags, and an optional note,
 * reply and billing entry, all three null until set.
 */
package com.cyvenor.android.types;

public class PushActionModify extends PushAction {
    
    public int ticketId;
    public boolean updateStatus;
    public boolean updateOwner;
    public boolean updateProperties;
    public NewTicketNote note;
    public NewTicketPost reply;
    public TicketBilling billing;
    public int statusId;
    public int typeId;
    public int departmentId;
    public int priorityId;
    public int ownerId;
    public int flagType;
    public String tags;
    
    @Override
    public int getType() {
        return TYPE_MODIFY;
    }
}
