/*
 * Custom field definition for a ticket, tied to a group and ordered by displayOrder.
 */
package com.cyvenor.android.types;

public class TicketCustomField {
    
    public int ticketId;
    public int id;
    public int groupId;
    public String title;
    public int hasOptions;
    public String defaultValue;
    public boolean multiple;
    public boolean linked;
    public String filename;
    public int displayOrder;
    public String type;
    
    /**
     * Every string goes back to null rather than empty, so code that reads title, defaultValue,
     * filename or type after a reset must allow null.
     */
    public void reset() {
        id = 0;
        ticketId = 0;
        groupId = 0;
        title = null;
        hasOptions = 0;
        defaultValue = null;
        multiple = false;
        linked = false;
        filename = null;
        displayOrder = 0;
        type = null;
    }
}
