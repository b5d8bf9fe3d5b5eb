/*
 * Value of one custom field on one ticket; reset zeroes the ids and nulls the value.
 */
package com.cyvenor.android.types;

public class TicketCustomFieldValue {
    
    public int customFieldId;
    public int ticketId;
    public String value;
    public int selectedOptionId;
    
    public void reset() {
        customFieldId = 0;
        ticketId = 0;
        value = null;
        selectedOptionId = 0;
    }
}
