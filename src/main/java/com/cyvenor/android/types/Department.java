/*
 * Department record with a parent link and ticket state; toString shows the title alone when
 * parentId is 0, and otherwise shows parentTitle, a comma, then title.
 */
package com.cyvenor.android.types;

public class Department extends BaseType {
    
    public int id;
    public String title;
    public int parentId;
    public String parentTitle;
    public int ticketCount;
    public boolean collapsed;
    public boolean hasNew;
    public boolean assigned;

    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return parentId == 0 ? 
                title : parentTitle + ", " + title;
    }
}
