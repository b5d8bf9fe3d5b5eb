/*
 * Handles files the app attaches or saves: picks a non-clashing target file, reads names and sizes
 * from file and content URIs, copies content URIs into the cache, hashes files with MD5 and checks
 * storage write permission. The methods are independent static helpers; getUriInfo and
 * saveTempFile take their Context from the CyvenorMobileApp singleton, so that instance must exist
 * first.
 */
package com.cyvenor.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.types.UriInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    /**
     * Request code passed to requestPermissions by isPermitted; the activity gets it back in its
     * permission result callback.
     */
    public static final int REQUEST_ATTACH_FILE = 201;

    /**
     * Returns a File in the shared Download directory when external storage is mounted, otherwise
     * in the app cache directory; it only picks a name and does not create the file.
     */
    public static File getNewCacheFile(Context context, String filename) throws IOException {
        String extState = android.os.Environment.getExternalStorageState();
        File f;

        if (android.os.Environment.MEDIA_MOUNTED.equals(extState)) {
            File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
            dir.mkdirs();
            f = new File(dir, filename);

            // A taken name gets a counter starting at 2 before the last dot until a free name is
            // found, so "a.tar.gz" becomes "a.tar(2).gz", then "a.tar(3).gz".
            if (f.exists()) {
                int versionNumber = 1;
                String modifiedFileName;
                do {
                    // names without an extension get the counter appended at the end
                    int dotIndex = filename.lastIndexOf(".");
                    String beforeDot = dotIndex >= 0 ? filename.substring(0, dotIndex) : filename;
                    String afterDot = dotIndex >= 0 ? filename.substring(dotIndex, filename.length()) : "";
                    versionNumber++;
                    modifiedFileName = beforeDot + "(" + versionNumber + ")" + afterDot;
                    f = new File(dir, modifiedFileName);
                } while (f.exists());
            }
        } else {
            // This branch skips the clash check, so an existing file of the same name is returned
            // as is.
            f = new File(context.getCacheDir(), filename);
        }

        return f;
    }

    /**
     * File URIs give the whole path, not just the last segment; content URIs give DISPLAY_NAME
     * from the first row; any other scheme gives null.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String fileName = null;
        String scheme = uri.getScheme();

        if ("file".equals(scheme)) {
            fileName = uri.getPath();
        } else if ("content".equals(scheme)) {
            String[] proj = { OpenableColumns.DISPLAY_NAME };
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            fileName = cursor.getString(columnIndex);
            cursor.close();
        }
        
        return fileName;
    }
    
    /**
     * Streams the file in 1024-byte chunks into the digest and returns 32 lowercase hex
     * characters, two per digest byte.
     */
    public static String generateMd5(String filePath) throws NoSuchAlgorithmException, IOException {
    	MessageDigest md = MessageDigest.getInstance("MD5"); 
		InputStream is = new BufferedInputStream(new FileInputStream(filePath));
		byte[] dataBytes = new byte[1024];
		int nread;
		while ((nread = is.read(dataBytes)) != -1) { 
		  md.update(dataBytes, 0, nread);
		} 
		byte[] mdbytes = md.digest();
		is.close();
		
		StringBuffer sb = new StringBuffer();
		for (byte mdbyte : mdbytes) {
		  // & 0xff maps the signed byte to 0..255 before hex conversion, so -1 becomes ff and
		  // 5 becomes 05.
		  sb.append(String.format("%02x", mdbyte & 0xff));
		}		
		
		return sb.toString();
    }
    
    /**
     * Returns null for schemes other than file and content; size is kept as a string, from
     * File.length for files (0 when the file is missing) and from the SIZE column for content
     * URIs.
     */
    public static UriInfo getUriInfo(Uri uri) {
    	UriInfo uriInfo = null;
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
        	String pathToTheAttachment = uri.getPath();
            File f = new File(pathToTheAttachment);
            uriInfo = new UriInfo();
            uriInfo.displayName = f.getName();
            uriInfo.size = String.valueOf(f.length());
        } else if ("content".equals(scheme)) {
            String[] proj = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    		Cursor cursor = CyvenorMobileApp.getInstance().getContentResolver().query(uri, proj, null, null, null);
    		cursor.moveToFirst();

    		int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
    		int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

    		uriInfo = new UriInfo();
    		uriInfo.displayName = cursor.getString(nameIndex);
    		uriInfo.size = cursor.getString(sizeIndex);
    		
    		cursor.close();
        }
        
        return uriInfo;
    }
    
    /**
     * Copies the content behind the URI into a new attachment*.tmp file in the cache directory and
     * returns its absolute path; caught exceptions are printed and not rethrown, and out is closed
     * in each catch.
     */
    public static String saveTempFile(Uri contentUri) {
    	BufferedOutputStream out = null; 
    	InputStream in = null; 
    	File tempFile = null;
        Context context = CyvenorMobileApp.getInstance();
        ContentResolver cr = context.getContentResolver();

        try {
        	in = cr.openInputStream(contentUri);
			tempFile = File.createTempFile("attachment", null, context.getCacheDir());
			out = new BufferedOutputStream(new FileOutputStream(tempFile.getAbsoluteFile()));
			byte[] buffer = new byte[1024];
			int len;
			while((len = in.read(buffer)) != -1){
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if(out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} 
			}
		} 
        
        return tempFile.getAbsolutePath(); 
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it returns false
     * at once, and when no rationale is called for it also starts the request, whose answer
     * arrives later under REQUEST_ATTACH_FILE, so callers retry then.
     */
    static public boolean isPermitted(Activity activity) {
        boolean permitted = false;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        FileUtils.REQUEST_ATTACH_FILE);
            }
        } else {
            permitted = true;
        }
        return permitted;
    }
}
