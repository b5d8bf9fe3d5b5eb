/*
 * Reply text for a ticket together with Uris of attachments.
 */
package com.cyvenor.android.types;

import android.net.Uri;

import java.util.ArrayList;

public class NewTicketPost {
    
    public String contents;
    public ArrayList<Uri> attachments;
}
