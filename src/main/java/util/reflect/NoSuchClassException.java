/*
 * Checked exception with the four usual Throwable constructors and no further state.
 */
package util.reflect;

public class NoSuchClassException extends Exception {

	/**
	 * Fixed serialization version for this class.
	 */
	public static final long serialVersionUID = 1L;

	public NoSuchClassException() {
	}

	public NoSuchClassException(String message) {
		super(message);
	}

	public NoSuchClassException(Throwable cause) {
		super(cause);
	}

	public NoSuchClassException(String message, Throwable cause) {
		super(message, cause);
	}

}
