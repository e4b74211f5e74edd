/*
 * An OutputStream that writes straight into a fixed byte array supplied by the caller, from index
 * 0 onward, without growing it. Each write checks the remaining space first and, if the data would
 * not fit, throws IOException before writing any byte.
 */
package util.jAdv;

import java.io.IOException;
import java.io.OutputStream;

public class ByteBufferOutputStream extends OutputStream {
	private byte[] buffer;
	/**
	 * Next index to write, which is also the number of bytes written so far.
	 */
	private int currentPosition = 0;
	
	public ByteBufferOutputStream(byte lbuffer[])
	{
		super();
		buffer = lbuffer;
	}

	public void write(int b) throws IOException
	{
		if(currentPosition+1 > buffer.length){
			throw new IOException("There is no enough space in the buffer");
		}
		buffer[currentPosition++] = (byte)(b&0x00FF);
	}
	   
	/**
	 * Writes b.length bytes from the specified byte array
	 * to this output stream.
	 */
	public void write(byte[] b) throws IOException
	{
		if(b.length+currentPosition > buffer.length){
			throw new IOException("There is no enough space in the buffer");
		}
		for(int i=0; i< b.length;i++){
			buffer[currentPosition++] = b[i];
		}
	}

    public void write(byte[] b, int off, int len) throws IOException
	{
		if(currentPosition+len > buffer.length){
			throw new IOException("There is no enough space in the buffer");
		}
		
		for(int i=0; i< len;i++){
			buffer[currentPosition++] = b[i+off];
		}
	}
    
    /**
     * Moving the position to the end makes any later non-empty write fail for lack of space.
     */
    public void close()throws IOException
    {
        super.close();
        if(buffer != null){
        	currentPosition = buffer.length;
        }
    }
}
