/*
 * Attachment metadata with a local path; reset sets the numbers to 0 and the strings to empty.
 */
package com.cyvenor.android.types;

public class TicketAttachment {
    
    public int id;
    public String name;
    public int size;
    public String type;
    public String localPath;
    
    public void reset() {
        id = 0;
        name = "";
        size = 0;
        type = "";
        localPath = "";
    }
}
