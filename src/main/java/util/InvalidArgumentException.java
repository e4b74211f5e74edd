/*
 * A checked exception for rejected arguments, carrying a message and, optionally, the exception
 * that caused it.
 */
package util;

public class InvalidArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message){
        super(message);
    }
    
    public InvalidArgumentException(String message, Exception e){
        super(message, e);
    }

}
