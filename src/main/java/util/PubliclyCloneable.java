package util;

/**
 * A relevant class is expected to have publicly accessible clone() method 
 *
 */

public interface PubliclyCloneable extends Cloneable {
    /**
     * Redeclares clone() as public so it can be called through this interface.
     */
    Object clone() throws CloneNotSupportedException;
}
