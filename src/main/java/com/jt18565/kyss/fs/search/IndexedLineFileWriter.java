package com.jt18565.kyss.fs.search;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The implementation allows to append and delete lines and provides indexes,
 * so it is possible to read lines
 * provided by {@link IndexedLineFileReader}
 * 
 * Lines contents can be read with {@link RandomAccessFile#readUTF()} 
 *
 */
public class IndexedLineFileWriter implements Closeable {
	/** indexed data files */
	private IndexedFile indexedFile;
	/** writer for data file */
	private RandomAccessFile fileWriter;
	/** writer for index file */
	private RandomAccessFile indexWriter;

	/**
	 * Allocates required data structures for provided indexed files
	 * @param indexedFile provided indexed files
	 * @throws FileNotFoundException
	 */
	public IndexedLineFileWriter(IndexedFile indexedFile) throws FileNotFoundException {
		this.indexedFile = indexedFile;
		
		fileWriter = new RandomAccessFile(indexedFile.getFile(), "rw");
		indexWriter = new RandomAccessFile(indexedFile.getIndex(), "rw");
	}
		
	/**
	 * Cleans indexed file if it exists, otherwise creates it 
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static IndexedFile getIndexedFile(String fileName) throws IOException {
		// Any existing data and index files are deleted and recreated empty; failure to create
		// either throws IOException.
		IndexedFile result = new IndexedFile(fileName);
		
		result.getFile().delete();
		if(!result.getFile().createNewFile()) {
			throw new IOException("Cannot create file \"" + result.getFile().getAbsolutePath() + "\"");
		}
		
		result.getIndex().delete();
		if(!result.getIndex().createNewFile()) {
			throw new IOException("Cannot create file \"" + result.getIndex().getAbsolutePath() + "\"");
		}			
		
		return result;
	}

	/**
	 * Cleans indexed file if it exists, otherwise creates it
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static IndexedFile getIndexedFile(File file) throws IOException {
		return getIndexedFile( file.getAbsolutePath());
	}
	
	/**
	 * Appends line in UTF format to the end of indexed-file
	 * @param line
	 * @throws IOException
	 */
	public void appendUTFLine(String line) throws IOException {
		// The index holds the last line number at offset 0 (-1 or missing when empty), then one
		// int address per line at 4 + n*4. A data record is an int control (0 when live) followed
		// by writeUTF bytes.
		indexWriter.seek(0);
		int lastLineNumber = -1;
		try {
			lastLineNumber = indexWriter.readInt();
		}
		catch (EOFException e) {
			// just ignore 
		}
		indexWriter.seek(0);

		// On an empty index the number reads as -1 here, so the first line gets number 0.
		lastLineNumber++;
		indexWriter.writeInt(lastLineNumber);
		indexWriter.seek(lastLineNumber * 4 + 4);
		// Addresses are stored as int, so the data file must stay below 2^31 bytes.
		indexWriter.writeInt((int) fileWriter.length());
		
		fileWriter.seek(fileWriter.length());
		fileWriter.writeInt(0);
		fileWriter.writeUTF(line);
	}
	
	/**
	 * Deletes indicated line: the line is skipped in the data file and
	 * the index entries of the following lines are shifted down
	 * @param lineNumber
	 * @throws IOException
	 */
	public void deleteLine(int lineNumber) throws IOException {
		// Nothing happens for a number above the last line or on an empty index. Data bytes are
		// never reclaimed; the record only becomes a jump for sequential reads.
		indexWriter.seek(0);
		int lastLineNumber = -1;
		try {
			lastLineNumber = indexWriter.readInt();
			
			if(lastLineNumber < lineNumber) {
				return;
			}
		}
		catch (EOFException e) {
			return;
		}
		
		indexWriter.seek(lineNumber * 4 + 4);
		int addressOfLine = indexWriter.readInt();
		
		if(lastLineNumber == lineNumber) {
			// The jump goes to the current end, so a sequential reader hits EOF. A later append is
			// written at exactly that offset and is then reached through this jump.
			fileWriter.seek(addressOfLine);
			fileWriter.writeInt((int) fileWriter.length());
		} else {
			indexWriter.seek((lineNumber + 1) * 4 + 4);
			int addressOfNextLine = indexWriter.readInt();
			
			// The next line may be deleted later too, which is why readers follow chains of jumps.
			fileWriter.seek(addressOfLine);
			fileWriter.writeInt(addressOfNextLine);
			
			for(int indexOfLine = lineNumber + 1; indexOfLine <= lastLineNumber; indexOfLine++) {
				indexWriter.seek(indexOfLine * 4 + 4);
				int addressOfCurrentLine = indexWriter.readInt();
				
				indexWriter.seek((indexOfLine - 1) * 4 + 4);
				indexWriter.writeInt(addressOfCurrentLine);
			}
		}
		
		// Deleting the only line leaves -1, which reads as empty.
		indexWriter.seek(lastLineNumber * 4 + 4);
		indexWriter.writeInt(0);
		
		indexWriter.seek(0);
		indexWriter.writeInt(lastLineNumber - 1);
	}

	@Override
	public void close() throws IOException {
		if(indexWriter != null) { 
			indexWriter.close();			
		}
		if(fileWriter != null) { 
			fileWriter.close();
		}
	}

	public static class IndexedFile {
		private File file;
		private File index;

		public IndexedFile(String fileName) {
			file = new File(fileName);
			// The index sits next to the data file, with ".idx" appended to its name.
			index = new File(fileName + ".idx");
		}
			
		public File getFile() {
			return file;
		}
		
		public File getIndex() {
			return index;
		}
		
		public void delete() {
			if(!file.delete()) {
				Log.w(KyssConstants.getLogTag(), "Cannot delete file", new Exception("Cannot delete file"));
			} else {
				Log.i(KyssConstants.getLogTag(), "Deleted found file buffer");
			}
			if(!index.delete()) {
				Log.w(KyssConstants.getLogTag(), "Cannot delete index", new Exception("Cannot delete index"));
			} else {
				Log.i(KyssConstants.getLogTag(), "Deleted found file buffer index");
			}
		}
		
		/**
		 * The result is the stored last number plus one. An empty index gives 0; a missing one
		 * also gives 0, after printing a stack trace.
		 */
		public int getLineCount() {
			int result = 0;

			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(index, "r");
				raf.seek(0);
				result = raf.readInt() + 1;
			} catch (EOFException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if(raf != null){
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return result;
		}
		
		public boolean exists() {
			return
				file != null && file.exists() &&
				index != null && index.exists();
		}
	}

}
