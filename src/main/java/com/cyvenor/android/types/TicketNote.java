/*
 * Note on a ticket with creator, colour and contents; reset leaves creator empty but sets contents
 * to null.
 */
package com.cyvenor.android.types;

public class TicketNote {
    
    public int id;
    public int creationTime;
    public String creator;
    public int color;
    public String contents;
    
    public void reset() {
        id = 0;
        creationTime = 0;
        creator = "";
        color = 0;
        contents = null;
    }
}
