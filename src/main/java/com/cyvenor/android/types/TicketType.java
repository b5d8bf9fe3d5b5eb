/*
 * Ticket type scoped to a department by id, with a display order; shown by its title.
 */
package com.cyvenor.android.types;

public class TicketType extends BaseType {
    
    public int id;
    public int departmentId;
    public String title;
    public int displayOrder;
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return title;
    }
}
