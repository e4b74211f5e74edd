package com.jt18565.aAdv.util.io;

import android.content.Context;

import com.jt18565.kyss.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import util.io.IOOperationException;
import util.io.file.FileIOMaster;
import util.io.file.FolderIOListener;

public class ResourceExtractor {

	/**
	 * Extracts a zipped raw resource into a folder.
	 * @param context			Execution context
	 * @param resourceID		Raw resource identifier
	 * @param pathToStore		String for folder
	 * @param listener			FolderIOListener for operation management
	 * @return true on success, false on failure
	 */
	public boolean extractZippedResource( Context context, int resourceID, String pathToStore, FolderIOListener listener ) throws IOOperationException  {
		// The target folder is created when missing. If that fails, an IOOperationException with a
		// localized message is thrown before any unzip starts.
		File targetFolder = new File( pathToStore );
		
		if ( !targetFolder.exists() && !targetFolder.mkdirs() )
			throw new IOOperationException(context.getString(R.string.util_cannot_create_dirs) + " " + pathToStore);

		return new FileIOMaster().unzip( context.getResources().openRawResource( resourceID ), targetFolder, true, listener, null );
	}

	/**
	 * Computes a CRC32 over the raw resource. Read errors propagate as IOException.
	 */
	public long getResourceChecksum(Context context, int resourceID) throws IOException{
		long checksum = -1;
		InputStream is = null;
		try {
			byte[] buffer = new byte[1024];
			CRC32 checksumEngine = new CRC32();
			is = context.getResources().openRawResource(resourceID);
			// Stops when read returns 0 or -1 at end of stream.
			for (int bytesAvailable = is.read(buffer); bytesAvailable > 0; bytesAvailable = is.read(buffer))
				checksumEngine.update(buffer, 0, bytesAvailable);
			checksum = checksumEngine.getValue();
		} finally{
			// Close failures are swallowed so that they cannot replace the computed result or an
			// earlier exception.
			try{
				if (is != null)
					is.close();
			} catch(Exception e){
				/* Do nothing */
			}
		}
		return checksum;
	}
}
