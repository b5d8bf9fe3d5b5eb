/*
 * Staff member record with contact details, shown by full name.
 */
package com.cyvenor.android.types;

public class Staff extends BaseType {
    
    public int id;
    public String fullName;
    public String userName;
    public String email;
    public String mobile;
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return fullName;
    }
    
    /**
     * Builds a placeholder with id 0 and the label "-- Unassigned --"; userName, email and mobile
     * stay null.
     */
    public static Staff getUnassigned() {
        Staff info = new Staff();
        info.id = 0;
        info.fullName = "-- Unassigned --";
        return info;
    }
}
