package com.jt18565.aAdv.util.io;

import java.io.IOException;

/**
 * Line reader that decodes UTF-8; a null return, not an empty string, marks end of input.
 */
public interface LineInputStream {
	/**
	 * Reads the next line and returns it as a UTF-8 string
	 * without the line delimiter.
	 * 
	 * @return			The line, or null if no more lines are found.
	 * @throws IOException 
	 */
	public String readUTFLine() throws IOException;
	
	/**
	 * Reads the next line of at most maxLength bytes and returns it
	 * as a UTF-8 string without the line delimiter.
	 * 
	 * @return		The line, or null if no more lines are found.
	 * @throws IOException 
	 */
	public String readUTFLine(int maxLength) throws IOException;
}
