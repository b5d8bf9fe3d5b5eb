/*
 * Ticket status scoped to a department, with a ticket count and display flags; shown by its title.
 */
package com.cyvenor.android.types;

public class Status extends BaseType {
    
    public int id;
    public int departmentId;
    public String title;
    public boolean markResolved;
    public int ticketCount;
    public boolean canChange;
    /**
     * Black is used until a value is assigned.
     */
    public String bgcolor = "#000000";
    public int displayOrder;
    public boolean hasNew;
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return title;
    }
}
