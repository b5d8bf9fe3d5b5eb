/*
 * Macro entry holding ticket field ids plus a title, content and tags; as a MacroItem it reports
 * TYPE_MACRO and its title.
 */
package com.cyvenor.android.types;

public class Macro implements MacroItem {
    
    public int id;
    public int statusId;
    public int priorityId;
    public int typeId;
    public int categoryId;
    public int departmentId;
    public int ownerId;
    public String title;
    public String content;
    public String tags;
    
    @Override
    public int getType() {
        return TYPE_MACRO;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
}
