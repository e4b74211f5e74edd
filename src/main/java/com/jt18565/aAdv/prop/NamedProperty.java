package com.jt18565.aAdv.prop;

import java.io.Serializable;

import util.jAdv.JAdv;

/**
 * Named property instances declaration is used to access the
 * PropertiesProvider class instance methods combined with exact type of
 * property value that is where the name of property is used as a key.
 * 
 * @param <ValueType>
 *            class of property value, can not be null.
 */
public class NamedProperty<ValueType> implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name = null;
	private Class<ValueType> valueClass = null;
	/**
	 * The default is serialized with the property, so its type must be Serializable when instances
	 * are serialized.
	 */
	private ValueType defaultValue = null;

	public NamedProperty(String name, Class<ValueType> valueClass,
			ValueType defaultValue) {
		this.name = name;
		this.valueClass = valueClass;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Class<ValueType> getValueClass() {
		return valueClass;
	}

	/**
	 * Equality and hash use only the name; value class and default are ignored, so same-named
	 * properties collide as map keys.
	 */
	@Override
	public boolean equals(Object o) {
		boolean leq = false;
		if (o != null && o instanceof NamedProperty) {
			leq = JAdv.equals(name, ((NamedProperty<?>) o).getName());
		}
		return leq;
	}

	@Override
	public int hashCode() {
		int lc = 0;
		if (name != null) {
			lc = name.hashCode();
		}
		return lc;
	}

	/**
	 * @return the defaultValue
	 */
	public ValueType getDefaultValue() {
		return defaultValue;
	}

}
