/*
 * Task property holding the key phrase as a String under key "keyPhrase", default null.
 */
package com.jt18565.kyss.task.crypto;

import com.jt18565.kyss.task.TaskProperty;

public class KeyPhraseProperty extends TaskProperty<String> {

	private static final long serialVersionUID = 1L;

	public KeyPhraseProperty(int ltaskId) {
		super(ltaskId, "keyPhrase", String.class, null);
	}

}
