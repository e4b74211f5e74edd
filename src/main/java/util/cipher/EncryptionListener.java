/*
 * A listener type for cipher file runs that adds nothing to IOProgressListener.
 */
package util.cipher;

import util.io.IOProgressListener;

public interface EncryptionListener extends IOProgressListener {
	
}
