/*
 * Base for ticket actions; subclasses return TYPE_CREATE, TYPE_MODIFY or TYPE_DELETE from getType.
 */
package com.cyvenor.android.types;

public abstract class PushAction {
    
    public static final int TYPE_CREATE = 1;
    public static final int TYPE_MODIFY = 2;
    public static final int TYPE_DELETE = 3;
    
    public abstract int getType();
}
