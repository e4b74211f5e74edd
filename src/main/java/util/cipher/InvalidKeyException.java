/*
 * An EncryptionException subtype that takes only a message and can be caught on its own.
 */
package util.cipher;

public class InvalidKeyException extends EncryptionException {

	private static final long serialVersionUID = 1L;

	public InvalidKeyException(String msg) {
        super(msg);
    }
}
