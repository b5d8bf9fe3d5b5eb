/*
 * Billing entry with worked and billable time, dates, staff name, note and colour.
 */
package com.cyvenor.android.types;

public class TicketBilling {
    
    public int timeWorked;
    public int timeBillable;
    public int workDate;
    public int billDate;
    public String staffName;
    public String note;
    public int color;
    
    /**
     * color goes back to 1 while the other numbers go to 0, and both strings become empty.
     */
    public void reset() {
        timeWorked = 0;
        timeBillable = 0;
        workDate = 0;
        billDate = 0;
        staffName = "";
        note = "";
        color = 1;
    }
}
