/*
 * Pairs a display string with any tag object and a boolean flag, all public and mutable; flag
 * starts false because no constructor sets it.
 */
package com.teldaria.model;

public class StringCus {

	public String value;
	public Object tag;
	public boolean flag;
	
	public StringCus(String value, Object tag) {
		super();
		this.value = value;
		this.tag = tag;
	}

	@Override
	public String toString() {
		return "StringCus [value=" + value + ", tag=" + tag + ", flag=" + flag
				+ "]";
	}
}
