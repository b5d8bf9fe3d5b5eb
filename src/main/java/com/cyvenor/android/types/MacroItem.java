/*
 * Shared view of macros and categories: a type code and a title.
 */
package com.cyvenor.android.types;

public interface MacroItem {
    
    public static final int TYPE_MACRO = 1;
    public static final int TYPE_CATEGORY = 2;
    
    int getType();
    String getTitle();
}
