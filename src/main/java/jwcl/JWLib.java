/*
 * Holds the library's version constants and decodes a packed version number, whose major part sits
 * above the low byte: 1033 (0x409) yields major version 4.
 */
package jwcl;

public class JWLib {
	private static final int versionNumber = 1033;
	public static final int tagNumber = 1;
	public static final String versionName = "4.09";
	public static final String TAG =  "JWCipherLib";
	
	
	public static final int getMajorVersion(){
		return getMajorVersion(JWLib.versionNumber);
		
	}
	
	public static final int getMajorVersion(int version){
		  // Clears the low 8 bits, then shifts them away: 0x409 & ~0xff is 0x400, and 0x400 >>> 8
		  // is 4.
		  return(((version) & ~0xff) >>>  8);
	}
	
	public static final boolean isItVersionAtAll(int versionNumer){
    	// True only when no bit above bit 15 is set: 1033 passes, 0x10000 fails.
    	return ((versionNumer >>> 16) == 0);
    }
	
	public static final int getVersionNumber(){
		return versionNumber;
	}
	
}
