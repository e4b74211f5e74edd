/*
 * Task property holding the key phrase charset name under key "KPCodePage", default null.
 */
package com.jt18565.kyss.task.crypto;

import com.jt18565.kyss.task.TaskProperty;

public class KeyPhraseCodePageProperty extends TaskProperty<String> {

	private static final long serialVersionUID = 1L;

	public KeyPhraseCodePageProperty(int ltaskId) {
		super(ltaskId, "KPCodePage", String.class, null);
	}

}
