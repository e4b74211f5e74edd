package com.jt18565.kyss.widget;

import com.jt18565.aAdv.prop.NamedProperty;

/**
 * Keys take the form "widget_<id>_<name>", e.g. id 7 and "file" give "widget_7_file". This keeps
 * widgets apart within one properties file.
 */
public abstract class WidgetProperty<V> extends NamedProperty<V> {
	private static final long serialVersionUID = 1L;

	public static final String PREFIX = "widget_";

	private int id;

	/** @param id widget id
	 * @param lpropertyName property name as in {@link NamedProperty}
	 * @param lvalueClass property value class as in {@link NamedProperty}
	 */
	public WidgetProperty(final int id, final String lpropertyName, final Class<V> lvalueClass) {
		// No default, so a missing value reads as null.
		super(PREFIX + id + "_" + lpropertyName, lvalueClass, null);

		this.id = id;
	}

	/** @param id widget id
	 * @param lpropertyName property name as in {@link NamedProperty}
	 * @param lvalueClass property value class as in {@link NamedProperty}
	 * @param ldefaultVaue default value
	 */
	public WidgetProperty(final int id, final String lpropertyName,
			final Class<V> lvalueClass, final V ldefaultVaue) {
		super(PREFIX + id + "_" + lpropertyName, lvalueClass, ldefaultVaue);

		this.id = id;
	}

	public int getId() {
		return id;
	}
}
