/*
 * Per-widget String property for the key code page, defaulting to the name of the platform default
 * charset.
 */
package com.jt18565.kyss.widget;

import java.nio.charset.Charset;

public class WidgetProperty_KeyCodePage extends WidgetProperty<String> {
	private static final long serialVersionUID = 1L;

	/** @param id widget id */
	public WidgetProperty_KeyCodePage(final int id) {
		super(id, "keyCP", String.class, Charset.defaultCharset().name());
	}
}
