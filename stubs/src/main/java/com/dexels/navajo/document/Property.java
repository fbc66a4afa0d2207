// Stand-in for Navajo's Property: a named value; the typed value is kept for JSON.
package com.dexels.navajo.document;

public class Property {

	private final String name;
	private final Object value;

	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/** The value as a String, null when unset. */
	public String getValue() {
		return value == null ? null : value.toString();
	}

	public Object getTypedValue() {
		return value;
	}
}
