/*
 * Filter with an id and a title, shown by its title.
 */
package com.cyvenor.android.types;

public class Filter {
    
    public int id;
    public String title;
    
    @Override
    public String toString() {
        return title;
    }
}
