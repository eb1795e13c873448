/*
 * Serves read-only report files from the app's cache directory through content URIs, and maps file
 * endings to document MIME types. openFile resolves the URI path inside the cache directory and
 * refuses anything whose canonical path lands outside it. getType and the static helpers share one
 * suffix table in getMimeType. Insert, update, delete and query do no work.
 */
package com.vellevan.collectlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReportContentProvider extends ContentProvider {
	public static final String PDF_MIME = "application/pdf";
	public static final String HTML_MIME = "text/html";
	public static final String DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static final String EXCEL_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String DOC_MIME = "application/msword";
	public static final String CONTENT_PREFIX = "content://com.vellevan.collectlibrary/";
	
    
    public ReportContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	return 0;
    }

    @Override
    public String getType(Uri uri) {
    	// A null URI or path yields a null type.
    	String path = null;
    	String mime = null;
    	if(uri != null) 
    		path = uri.getPath();
    	if(path != null) path = path.toLowerCase();
		mime = getMimeType(path);
		return mime;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context ctxt;
        File f;
        File outDir;
        ParcelFileDescriptor pfd = null;
    	
    	ctxt = getContext();
    	// Without a context, the call falls back to the base ContentProvider behaviour.
    	if(ctxt != null){
	    	outDir = ctxt.getCacheDir();
	        // The URI path is appended to the cache directory, so "/reports/a.pdf" maps to
	        // cacheDir/reports/a.pdf.
	        f = new File(outDir, uri.getPath());// file may not exist
	        // Reject paths that resolve outside the cache directory
	        String cachePath;
	        String filePath;
	        try {
	        	cachePath = outDir.getCanonicalPath();
	        	filePath = f.getCanonicalPath();
	        } catch (IOException e) {
	        	throw new FileNotFoundException(uri.getPath());
	        }
	        // Canonical paths resolve ".." and links, so "/../files/x" fails this test. Adding the
	        // separator also rejects the cache directory itself and any sibling folder whose name
	        // merely starts with the same text, such as "cache2" next to "cache".
	        if (!filePath.startsWith(cachePath + File.separator)) {
	        	throw new FileNotFoundException(uri.getPath());
	        }
	        // The requested mode is not used; files always open read-only.
	        pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    	} else {
    		pfd = super.openFile(uri, mode);
    	}
        
        return pfd;          
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Maps PDF, DOCX, XLSX and HTML types to their dot-prefixed extension. Null or any other type,
     * DOC_MIME included, gives an empty string.
     */
    public static String getExtension(String mimeType) {
    	String ext = "";
    	
    	if(mimeType == null){
    		return ext;
    	} else if(mimeType.equals(PDF_MIME)){
    		ext = ".pdf";
    	} else if (mimeType.equals(DOCX_MIME)){
    		ext = ".docx";
    	} else if (mimeType.equals(EXCEL_MIME)){
    		ext = ".xlsx";
    	} else if (mimeType.equals(HTML_MIME)){
    		ext = ".html";
    	}
    	
    	return ext;
    }
    
    public static String getMimeType(String filePathLowerCase) {
    	String mime = null;
    	
    	// The input is lowercased again here, so "Report.PDF" still matches ".pdf".
    	if(filePathLowerCase != null && filePathLowerCase.toLowerCase().endsWith(".pdf")){
    		mime = PDF_MIME;
    	} else if (filePathLowerCase != null && filePathLowerCase.toLowerCase().endsWith(".html")){
    		mime = HTML_MIME;
    	} else if (filePathLowerCase != null && filePathLowerCase.toLowerCase().endsWith(".docx")){
    		mime = DOCX_MIME;
    	} else if (filePathLowerCase != null && filePathLowerCase.toLowerCase().endsWith(".xlsx")){
    		mime = EXCEL_MIME;
    	} else if (filePathLowerCase != null && filePathLowerCase.toLowerCase().endsWith(".doc")){
    		mime = DOC_MIME;
    	}
    	
    	return mime;
    }

	/**
	 * Goes through the MIME type, so "Q1.XLSX" gives EXCEL_MIME and then ".xlsx". A name with no
	 * known ending returns null, while a ".doc" name returns an empty string.
	 */
	public static String getFileExtension(String reportName) {
		String mime = null;
		String ext = null;
		
		mime = getMimeType(reportName);
		if(mime == null) return ext;
		ext = getExtension(mime);
		
		return ext;
	}
}
