/*
 * Checked exception with the four usual Throwable constructors and no further state.
 */
package util.reflect;

public class NoGenericArgumentsException extends Exception {
	
	public NoGenericArgumentsException() {
	}

	public NoGenericArgumentsException(String message) {
		super(message);
	}

	public NoGenericArgumentsException(Throwable cause) {
		super(cause);
	}

	public NoGenericArgumentsException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Fixed serialization version for this class.
	 */
	public static final long serialVersionUID = 1L;

}
