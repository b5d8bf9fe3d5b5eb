/*
 * Ticket priority with a display order and a background colour string; shown by its title.
 */
package com.cyvenor.android.types;

public class Priority extends BaseType {
    
    public int id;
    public String title;
    public int displayOrder;
    public String backColor;
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return title;
    }
}
