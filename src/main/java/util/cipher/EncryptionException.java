package util.cipher;

/**
 * The checked exception of the ciphers; InvalidKeyException and InvalidEncriptionWay extend it.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
