package com.jt18565.aAdv.util.io;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class FileAdv {
	public static final String DECRYPTED_FILE = "dyt";
	public static final String ENCRYPTED_FILE = "cyt";
	public static final String ENCRYPTED_TXT_FILE = "txt.cyt";
	public static final String PDF_FILE = "pdf";
	public static final String TXT_FILE = "txt";
	public static final String SOME_FILE = "*";
	public static final String PARENT_FOLDER = "..";
	public static final String ZIP_FILE = "zip";
	public static final String WORD_DOC_FILE = "doc";
	public static final String WORD_DOCX_FILE = "docx";
	public static final String EXCEL_XLS_FILE = "xls";
	public static final String EXCEL_XLSX_FILE = "xlsx";
	public static final String RTF_FILE = "rtf";
	
	/**
	 * Works depth-first without recursion. peek, not pop, keeps a folder on the stack until its
	 * children are gone, and it is deleted once listFiles comes back empty or null. The first
	 * failed delete returns false and leaves the tree partly removed. A plain file as root is
	 * deleted directly.
	 */
	public static boolean deleteFolder(File root){
		Stack<File> stack = new Stack<File>();
		stack.push(root);
		
		//Stops at the first file or folder which can't be deleted
		while(!stack.isEmpty()){
			File element = stack.peek();
			File[] files = element.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files)
					if(!file.isDirectory()){
						if(!file.delete())
							return false;
					}
					else
						stack.push(file);
			}
			else{
				if(!element.delete())
					return false;
				stack.remove(element);
			}
		}
		
		return true;
	}
	
	public static ArrayList<String> toStringList(List<File> fileList){
		ArrayList<String> filesNames = new ArrayList<String>(fileList.size());
		for(File file : fileList)
			filesNames.add(file.getAbsolutePath());
		return filesNames;
	}
	
    /**
     * Both separators count. For example, "a/b\c.txt" gives "c.txt". A path ending in a separator
     * gives "".
     */
    public static String getFileName(String path) {
        int slashPos = path.lastIndexOf('/');
        int backSlashPos = path.lastIndexOf('\\');
        int separatorPos = Math.max(slashPos, backSlashPos);
       
        if (separatorPos >= 0) 
            return path.substring(separatorPos + 1);
        else
            return path;
    }
    
	public static boolean doesMimeTypeMatch(String mimeType, String extension) {
		if (mimeType == null) {
			return extension == null;
		} else if (mimeType.equals("*/*")) {
			return true;
		} else {
			String fileMimeType = getMimeType(extension);
			if (fileMimeType == null)
				return false;
			String type1 = getMimeLeft(mimeType);
			final String type2 = getMimeLeft(fileMimeType);
			if (!type2.equalsIgnoreCase(type1) && !type1.equals("*"))
				return false;
			type1 = getMimeRight(mimeType);
			final String subtype2 = getMimeRight(fileMimeType);
			return subtype2.equalsIgnoreCase(type1) || type1.equals("*");
		}
	}
	
	/**
	 * A missing or leading slash yields "*", so a malformed type acts as a wildcard.
	 */
	public static String getMimeLeft(String mimeType) {
		int slash = mimeType.indexOf("/");
		if (slash > 0) {
			return mimeType.substring(0, slash);
		}
		return "*";
	}

	public static String getMimeRight(String mimeType) {
		int slash = mimeType.indexOf("/");
		if (slash > 0) {
			return mimeType.substring(slash + 1);
		}
		return "*";
	}	
	
	/**
	 * Extracts an extension from file name
	 * 
	 * @param file		Whose extension is about to be extracted
	 * @return			Returns an extension of the specified file.
	 * 		If no extension is found, then returns "*" string.
	 */
	public static String extractExtension(File file){
		// Lower-casing here matters because the suffix checks below are case-sensitive.
		return extractExtension(file.getName().toLowerCase(Locale.US));
	}
	
	/**
	 * Extracts an extension from file name
	 * 
	 * @param fileName	Which extension is about to be extracted
	 * @return			Returns an extension of the specified file.
	 * 		If no extension is found, then returns "*".
	 */
	public static String extractExtension(String fileName){
		String extension = null;

		// The compound ".txt.cyt" must be tested before ".cyt", or it would come back as "cyt".
		if (fileName.endsWith(".txt.cyt"))
			extension = ENCRYPTED_TXT_FILE;
		else if (fileName.endsWith(".cyt"))
			extension = ENCRYPTED_FILE;
		else if (fileName.endsWith(".txt"))
			extension = TXT_FILE;
		else {
			// Uri.fromFile escapes the name so it can be parsed as a URL. If that yields nothing,
			// the text after the last dot is used. No dot, or a trailing one, gives "*".
			String encoded = Uri.fromFile(new File(fileName)).toString();
			String extFromMap = MimeTypeMap.getFileExtensionFromUrl(encoded);
			if (extFromMap != null && extFromMap.length() != 0)
				extension = extFromMap.toLowerCase(Locale.getDefault());
			else {
				final int sep = fileName.lastIndexOf('.');
				if (sep == -1 || sep == fileName.length() - 1)
					extension = SOME_FILE;
				else
					extension = fileName.substring(sep + 1).toLowerCase(Locale.getDefault());
			}
		}
		return extension;
	}

	/**
	 * Returns a file name without an extension
	 * 
	 * @param fileName	Path to a file.
	 * @return			Name of a file without an extension.
	 */
	public static String getFileNameWithoutExt(String fileName){
		String res = getFileName(fileName);
		String ext = extractExtension(res.toLowerCase(Locale.getDefault()));
		if(ext != null && ext.length() > 0 && !ext.equals(SOME_FILE)) {
			// The search is case-insensitive and uses the last match. For example,
			// "/sd/notes.TXT.cyt" gives "notes".
			int extPos = res.toLowerCase(Locale.getDefault()).lastIndexOf("." + ext);
			if(extPos >= 0)
				res = res.substring(0, extPos);
		}
		return res;
	}
	
	public static Intent createIntentToViewFile(File file) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final String extension = extractExtension(file);
		final String mimeType = getMimeType(extension);
		
		// Without a known type, only the data is set, and the receiving app must infer the type.
		if(mimeType == null)
			intent.setData(Uri.fromFile(file));
		else
			intent.setDataAndType(Uri.fromFile(file), mimeType);
		
		return intent;
	}
	
	/**
	 * Returns a mime type of a file using its extension
	 * @param extension		Extension which needs to be resolved
	 * @return				Returns a mime type from {@link MimeTypeMap#getSingleton()} 
	 * 		or some of user-defined ones if extension isn't found in the map.
	 * 		Returns null if the extension is null, "*" or unknown.
	 */
	public static String getMimeType(String extension) {
		String type = null;
		if (extension == null || extension.equals(SOME_FILE))
			type = null;
		else {
			// Platform map first; the fixed list below covers only extensions it doesn't know.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (type == null) {
				if ("mkv".equals(extension))
					type = "video/mkv";
				else if (extension.equals(ENCRYPTED_TXT_FILE))
					type = "application/x-encrypter";
				else if (extension.equals(RTF_FILE))
					type = "text/rtf";
				else if (extension.equals("mobi"))
					type = "application/x-mobipocket-ebook";
				else if (extension.equals("epub"))
					type = "application/epub+zip";
				else if (extension.equals("lit"))
					type = "application/x-ms-reader";
				else if (extension.equals("lrf"))
					type = "application/x-sony-bbeb";

			}
		}
		return type;
	}	
}
