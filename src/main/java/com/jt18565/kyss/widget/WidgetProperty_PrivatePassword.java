/*
 * Per-widget Boolean property holding the private password flag, defaulting to false.
 */
package com.jt18565.kyss.widget;

public class WidgetProperty_PrivatePassword extends WidgetProperty<Boolean> {
	private static final long serialVersionUID = 1L;

	/** @param id widget id */
	public WidgetProperty_PrivatePassword(final int id) {
		super(id, "private_password", Boolean.class, false);
	}
}
