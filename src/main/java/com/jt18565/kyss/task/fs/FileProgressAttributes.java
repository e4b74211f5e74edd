/*
 * Serializable holder pairing a file position with a second long named AC. toString prints the
 * position in decimal and AC in hexadecimal.
 */
package com.jt18565.kyss.task.fs;

import java.io.Serializable;

public class FileProgressAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    private long filePosition;
    private long fileAC;

    
    
    public FileProgressAttributes(long lfilePosition, long lfileAC) {
        
        filePosition = lfilePosition;
        fileAC = lfileAC;
        
    }

    public long getFilePosition() {
        return filePosition;
    }

    public void setFilePosition(long filePosition) {
        this.filePosition = filePosition;
    }

    public long getFileAC() {
        return fileAC;
    }

    public void setFileAC(long lfileAC) {
        this.fileAC = lfileAC;
    }
    
    @Override  
    public String toString(){
        
        // For example, position 10 with AC 255 gives "position = 10, AC = ff".
        return "position = " + this.filePosition + ", AC = " + Long.toHexString(this.fileAC);
    
    }
    
}
