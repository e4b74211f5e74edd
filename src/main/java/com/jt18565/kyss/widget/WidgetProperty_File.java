/*
 * Per-widget String property holding the widget's file path, with no default.
 */
package com.jt18565.kyss.widget;

public class WidgetProperty_File extends WidgetProperty<String> {
	private static final long serialVersionUID = 1L;

	/** @param id widget id */
	public WidgetProperty_File(final int id) {
		super(id, "file", String.class);
	}
}
