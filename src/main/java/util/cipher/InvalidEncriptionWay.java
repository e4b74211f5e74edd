/*
 * An EncryptionException subtype that callers can catch on its own; it takes a message and an
 * optional cause.
 */
package util.cipher;

public class InvalidEncriptionWay extends EncryptionException {
    
	private static final long serialVersionUID = 1L;

	public InvalidEncriptionWay(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidEncriptionWay(String message){
        super(message);
    }

}
