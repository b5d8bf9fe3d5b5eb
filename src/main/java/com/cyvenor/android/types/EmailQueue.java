/*
 * Email queue tied to a department by id; it displays as its email address.
 */
package com.cyvenor.android.types;

public class EmailQueue extends BaseType {
    
    public int id;
    public int departmentId;
    public String email;
    
    @Override
    public String toString() {
        return email;
    }

    @Override
    public int getId() {
        return id;
    }
}
