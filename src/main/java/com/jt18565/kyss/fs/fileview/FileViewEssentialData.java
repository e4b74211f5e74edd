/*
 * Holds one shared table of file icons keyed by extension, filled from the app's drawables the
 * first time getInstance is called.
 */
package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jt18565.kyss.R;

import java.util.HashMap;

/**
 * Singleton
 *
 */
public class FileViewEssentialData {
	
	private HashMap<String, Drawable> iconMap;
	
	/**
	 * Created lazily: the context given on the first getInstance call supplies the resources for
	 * the table, and contexts passed later are ignored.
	 */
	private static FileViewEssentialData singleton = null;

	private FileViewEssentialData(Context context) {
		iconMap = new HashMap<String, Drawable>();
		// The "*" key holds the generic-file icon that getDefaultIcon returns.
		iconMap.put("*", 	context.getResources().getDrawable(R.drawable.some_file) );
		iconMap.put("txt", 	context.getResources().getDrawable(R.drawable.txt_file) );
		iconMap.put("cyt", 	context.getResources().getDrawable(R.drawable.some_encrypted_file) );
		// Keys are matched as whole strings, so a compound extension such as "txt.cyt" needs its
		// own entry.
		iconMap.put("txt.cyt", 	context.getResources().getDrawable(R.drawable.encrypted_txt_file) );
		iconMap.put("dyt", 	context.getResources().getDrawable(R.drawable.some_file) );
		
		iconMap.put("zip", 	context.getResources().getDrawable(R.drawable.zip_file) );
		
		iconMap.put("doc", 	context.getResources().getDrawable(R.drawable.word2003_file) );
		iconMap.put("docx", context.getResources().getDrawable(R.drawable.word_file) );

		iconMap.put("xls",  context.getResources().getDrawable(R.drawable.excel2003_file) );
		iconMap.put("xlsx", context.getResources().getDrawable(R.drawable.excel_file) );
		
		iconMap.put("pdf", 	context.getResources().getDrawable(R.drawable.pdf_file) );
		
		// rtf reuses the same Drawable object stored for doc instead of loading a second one.
		iconMap.put("rtf", 	iconMap.get("doc") );
	}
	
	/**
	 * 
	 * @param context
	 * @return singleton instance
	 */
	public static FileViewEssentialData getInstance(Context context) {
		if (singleton == null) {
			singleton = new FileViewEssentialData(context);
		}
		return singleton;
	}
	
	/**
	 * Gets the icon matching the file extension
	 * @param lfileExtension extension (specified as explicit name or wildcard (*)
	 * @return Drawable
	 */
	public synchronized Drawable getIcon(String lfileExtension) {
		// An unknown extension gives null, as HashMap does for a missing key.
		return iconMap.get(lfileExtension);
	}
	
	public synchronized void putIcon(String lfileExtension, Drawable ldrawable) {
		iconMap.put(lfileExtension, ldrawable);
	}
	
}
