package com.jt18565.aAdv.prop;

import java.util.List;

/**
 * List/collection of <T> named properties with no default value.
 * 
 * @param <T>
 *            type of item inside the list.
 * @param <CT>
 *            type of the collecion/list.
 */
public class ListNamedProperty<T, CT extends List<T>> extends NamedProperty<CT> {
	private static final long serialVersionUID = 1L;
	private Class<T> itemClass = null;

	/**
	 * The default is always null, so reads of list values must pass their own default.
	 */
	public ListNamedProperty(String name, Class<CT> valueClass, Class<T> itemClass) {
		super(name, valueClass, null);
		this.itemClass = itemClass;
	}

	public Class<T> getItemClass() {
		return itemClass;
	}

}
