package com.jt18565.kyss.intent;

/**
 * Custom intent action names, kept as constants so senders and receivers match the same string.
 */
public class Action {

	/**
	 * Activity Action: Edit a document.
	 */
	public static final String EDIT = "com.jt18565.kyss.intent.action.EDIT";


}
