/*
 * Deletion of one ticket, identified by ticketId; reports TYPE_DELETE.
 */
package com.cyvenor.android.types;

public class PushActionDelete extends PushAction {
    
    public int ticketId;

    @Override
    public int getType() {
        return TYPE_DELETE;
    }
}
