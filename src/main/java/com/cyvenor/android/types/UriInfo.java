/*
 * Display name and size, both held as strings.
 */
package com.cyvenor.android.types;

public class UriInfo {
    
    public String displayName;
    public String size;
}
