/*
 * Group of custom fields; reset zeroes the id and nulls the title.
 */
package com.cyvenor.android.types;

public class TicketCustomFieldGroup {
    
    public int id;
    public String title;
    
    public void reset() {
        id = 0;
        title = null;
    }
}
