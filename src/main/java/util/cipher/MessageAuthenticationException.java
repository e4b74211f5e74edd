/*
 * A checked exception outside the EncryptionException family, so the decrypt methods declare it
 * separately; its message is optional.
 */
package util.cipher;

public class MessageAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageAuthenticationException() {
        super();
    }
    
    public MessageAuthenticationException(String message) {
        super(message);
    }

}
