/*
 * Four ticket counts held together in one plain holder.
 */
package com.cyvenor.android.types;

public class Summary {
    
    public int myTickets;
    public int unassigned;
    public int trash;
    public int inbox;
}
