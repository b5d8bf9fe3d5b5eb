/*
 * Note for a ticket; type holds one of the three TYPE_ strings below.
 */
package com.cyvenor.android.types;

public class NewTicketNote {
    
    public static final String TYPE_TICKET = "ticket";
    public static final String TYPE_USER = "user";
    public static final String TYPE_USER_ORG = "organization";
    
    public String type;
    public String contents;
    public int color;
}
