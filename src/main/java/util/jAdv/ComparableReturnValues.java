/*
 * Shared result codes; NOTNULLS signals that both values are non-null.
 */
package util.jAdv;

public interface ComparableReturnValues {
	public final static int EQUAL = 0;
	public final static int GREATER = 1;
	public final static int SMALLER = -1;
	public final static int NOTNULLS = 2;
}
