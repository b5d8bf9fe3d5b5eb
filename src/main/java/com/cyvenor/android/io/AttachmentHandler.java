/*
 * Decodes an attachment element from an XML response and stores it on the device: the start tag
 * supplies the attachment id and a file name, and the element's value is Base64-decoded into a new
 * cache file whose path is then recorded for that id in the database. An I/O failure is kept as a
 * flag and message, which callers read after parsing through succeeded and getErrorMessage.
 */
package com.cyvenor.android.io;

import android.content.Context;

import com.cyvenor.android.core.Database;
import net.iharder.Base64;
import com.cyvenor.android.util.FileUtils;
import com.cyvenor.android.util.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttachmentHandler extends XmlHandler {
	
	private interface Tags {
		String ATTACHMENT = "attachment";
	}
	
	private interface Attrs {
		String ID = "id";
		String FILENAME = "filename";
	}
	
	private Context mContext;
	private Database mDatabase;
  
	private int mAttachmentId;
	private String mFilename;
	
	private String mMessage;
	private boolean mSuccess;
	
	
	public AttachmentHandler(Context context, Database database) {
		
		this.mContext = context;
		this.mDatabase = database;
		// Starts true and only an IOException while writing turns it false, so a response with no
		// attachment element still reports success.
		this.mSuccess = true;
	}
	
  @Override
  public void handleStartNode(String name, XmlPullParser xml) {
    
    // set the attachment id and the filename
    if (name.equals(Tags.ATTACHMENT)) {
    	
    	mAttachmentId = XmlUtils.getAttributeInt(xml, null, Attrs.ID);
    	String filename = xml.getAttributeValue(null, Attrs.FILENAME);
    	// Only the last path component is kept, so a name such as a/b/report.pdf becomes
    	// report.pdf; a missing attribute leaves null.
    	mFilename = (filename != null) ? new File(filename).getName() : null;
    }
  }
  
  @Override
  public void handleNode(String name, String value, XmlPullParser xml) throws XmlPullParserException {
    
    try {
    	// decode the attachment and write it to a cache file
      if (name.equals(Tags.ATTACHMENT)) {
      	
      	File file = FileUtils.getNewCacheFile(mContext, mFilename);
      	
        FileOutputStream fout = new FileOutputStream(file);
        fout.write(Base64.decode(value));
        fout.close();

        // Runs only after the file has been written and closed, so the stored path points at the
        // complete decoded data.
        mDatabase.updateTicketAttachmentPath(mAttachmentId, file.getPath());
      }
    
    } catch (IOException e) {
    	
    	mSuccess = false;
    	mMessage = e.getMessage();
    	e.printStackTrace();
    }
  }
  
  public boolean succeeded() {
  	return mSuccess;
  }
  
  public String getErrorMessage() {
  	return mMessage;
  }
  
}
