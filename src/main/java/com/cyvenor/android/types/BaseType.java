/*
 * Common base for lookup types that expose an integer id through getId.
 */
package com.cyvenor.android.types;

public abstract class BaseType {
    
    public abstract int getId();
}
