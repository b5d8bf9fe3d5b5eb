/*
 * Ticket post with author name and contents; reset nulls both strings and clears the attachment
 * flag.
 */
package com.cyvenor.android.types;

public class TicketPost {
    
    public int id;
    public int creationTime;
    public String fullName;
    public String contents;
    public boolean hasAttachments;
    
    public void reset() {
        id = 0;
        creationTime = 0;
        fullName = null;
        contents = null;
        hasAttachments = false;
    }
}
