/*
 * Choice for a custom field, linked by customFieldId and parentId and shown by its title; reset
 * zeroes the numbers and nulls the title.
 */
package com.cyvenor.android.types;

public class TicketCustomFieldOption {
    
    public int id;
    public int customFieldId;
    public String title;
    public int isDefault;
    public int parentId;
    
    public void reset() {
        id = 0;
        customFieldId = 0;
        title = null;
        isDefault = 0;
        parentId = 0;
    }

    public String toString() {
        return title;
    }
}
