/*
 * Null-aware comparison returning the ComparableReturnValues constants: null sorts before
 * non-null, and two nulls are equal. check returns NOTNULLS when both values are present, and the
 * compare methods then let the values decide.
 */
package util.jAdv;

import java.io.Serializable;

public class ComparableObjectChecker implements Serializable, ComparableReturnValues {

	private static final long serialVersionUID = 1L;

	public static int check(Object o1, Object o2)
	{
		if(o1 == null && o2 != null) return SMALLER;
		else if(o1 != null && o2 == null) return GREATER;
		else if(o1 == null && o2 == null) return EQUAL;
		else return NOTNULLS;
	}
	
	public static <T extends Comparable<T>> int compare(T o1, T o2)
	{
		int lcmp = check(o1, o2);
		if(lcmp == NOTNULLS) lcmp = o1.compareTo(o2);
		return lcmp;
	}
	
	/**
	 * If either string fails to parse as an int, the strings are compared as text, so "10" sorts
	 * before "9".
	 */
	public static int compareAsInt(String o1, String o2)
	{
		int lcmp = check(o1, o2);
		if(lcmp == NOTNULLS){
			try{
				lcmp = Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
			}
			catch(Exception e){lcmp = o1.compareTo(o2);}
		}
		return lcmp;
	}
	
	public static int compare(int o1, int o2){
		return o1 < o2 ? SMALLER : o1 == o2 ? EQUAL : GREATER;
	}

}
