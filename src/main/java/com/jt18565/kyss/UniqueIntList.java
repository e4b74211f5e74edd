/*
 * A list of Integers built on UniqueValueList, whose varargs constructor adds each given value in
 * order.
 */
package com.jt18565.kyss;

import com.jt18565.aAdv.util.UniqueValueList;

public class UniqueIntList extends UniqueValueList<Integer> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public UniqueIntList() {
		super();
	}

	/**
	 * Constructor
	 */
	public UniqueIntList(final Integer... args) {
		super(args.length);
		for (Integer val:args) {
			add(val);
		}
	}
}
