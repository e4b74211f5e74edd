package com.jt18565.kyss.widget;

import com.jt18565.kyss.KyssConstants;

public class WidgetProperty_Retain extends WidgetProperty<Short> {
	private static final long serialVersionUID = 1L;

	private final static String NAME = "key_phrase_retention";

	/** @param id widget id */
	public WidgetProperty_Retain(final int id) {
		// The default comes from the shared key phrase retention default.
		super(id, NAME, Short.class, KyssConstants.SHARED_KEY_PHRASE_RETENTION
				.getDefaultValue());
	}

	/**
	 * Lets the caller supply its own default retention time.
	 */
	public WidgetProperty_Retain(final int id, final short defaultRetentionTime) {
		super(id, NAME, Short.class, defaultRetentionTime);
	}
}
