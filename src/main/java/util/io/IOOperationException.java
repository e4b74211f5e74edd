/*
 * A checked InvalidArgumentException subtype, so handlers for that type catch it too; it takes a
 * message and an optional causing exception.
 */
package util.io;

import util.InvalidArgumentException;

public class IOOperationException extends InvalidArgumentException {

	private static final long serialVersionUID = 1L;

	public IOOperationException(String message) {
        super(message);
    }

    public IOOperationException(String message, Exception e) {
        super(message, e);
    }

}
