/*
 * Per-widget String property holding the label shown on the widget, with no default.
 */
package com.jt18565.kyss.widget;

public class WidgetProperty_Name extends WidgetProperty<String> {
	private static final long serialVersionUID = 1L;

	/** @param id widget id */
	public WidgetProperty_Name(final int id) {
		super(id, "name", String.class);
	}
}
