package com.jt18565.kyss.fs.search;

import com.jt18565.aAdv.util.io.LineInputStream;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reader of indexed-lines file as constructed by {@link IndexedLineFileWriter}
 *
 */
public class IndexedLineFileReader implements LineInputStream, Closeable {
	/** indexed-lines file */
	private IndexedLineFileWriter.IndexedFile indexedFile;
	/** reader for index */
	private RandomAccessFile indexReader;
	/** reader for data file */
	private RandomAccessFile fileReader;
	
	/**
	 * Constructs new reader of indexed-lines file
	 * @param indexedFile
	 * @throws FileNotFoundException
	 */
	public IndexedLineFileReader(IndexedLineFileWriter.IndexedFile indexedFile) throws FileNotFoundException {
		this.indexedFile = indexedFile;
		
		indexReader = new RandomAccessFile(this.indexedFile.getIndex(), "r");
		fileReader = new RandomAccessFile(this.indexedFile.getFile(), "r");
	}

	/**
	 * Reads line Identified by its number(lineNumber)
	 * @param lineNumber number of the line, starts from zero
	 * @return
	 * @throws IOException
	 */
	@Override
	public String readUTFLine(int lineNumber) throws IOException {
		String result = null;
		indexReader.seek(0);
		int lastLineNumber = indexReader.readInt();
		if(lineNumber <= lastLineNumber) {
			indexReader.seek(lineNumber * 4L + 4L);
			int addressOfLine = indexReader.readInt();
			
			fileReader.seek(addressOfLine);
			
			fileReader.readInt();
			
			result = fileReader.readUTF();
		}
		
		return result;
	}
	
	/**
	 * Reads next line
	 */
	@Override
	public String readUTFLine() throws IOException {
		// A non-zero control int is a jump left by a deletion, so jumps are followed until a live
		// record is reached. A jump to the end of the data file, left by deleting the last line,
		// ends in EOF and null.
		String result = null;

		try {
			int controlInt = fileReader.readInt();
			
			while(controlInt != 0) {
				fileReader.seek(controlInt);
				controlInt = fileReader.readInt();
			}
			
			result = fileReader.readUTF();
		} catch (EOFException e) {
			result = null;
		}
		
		return result;
	}

	@Override
	public void close() throws IOException {
		// Failures while closing the index are swallowed so the data file is still closed.
		try {
			try {
				if(indexReader != null) {
					indexReader.close();
				}
			} catch (Exception e) {
				/* just ignore */
			}
		} finally {
			if(fileReader != null){
				fileReader.close();
			}
		}
	}
}
