/*
 * Checked exception with the four usual Throwable constructors and no further state.
 */
package util.reflect;

public class NoSuchAnnotationException extends Exception {

	public NoSuchAnnotationException() {
	}

	public NoSuchAnnotationException(String message) {
		super(message);
	}

	public NoSuchAnnotationException(Throwable cause) {
		super(cause);
	}

	public NoSuchAnnotationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Fixed serialization version for this class.
	 */
	public static final long serialVersionUID = 1L;

}
