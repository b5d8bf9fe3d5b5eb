/*
 * Macro category linked to a parent by id; as a MacroItem it reports TYPE_CATEGORY and its title.
 */
package com.cyvenor.android.types;

public class MacroCategory implements MacroItem {
    
    public static final int ROOT_CATEGORY = 0;
    
    public int id;
    public int parentId;
    public String title;
    
    @Override
    public int getType() {
        return TYPE_CATEGORY;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
}
