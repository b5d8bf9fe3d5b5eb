/*
 * Staff group with an id and a title, shown by its title.
 */
package com.cyvenor.android.types;

public class StaffGroup {
    
    public int id;
    public String title;

    public String toString() {
        return title;
    }
}
