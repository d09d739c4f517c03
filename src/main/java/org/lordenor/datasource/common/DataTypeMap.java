/*
 * Typed getters over a backing map, to which AbstractMapDecorator passes all reads and writes. A
 * value already of the requested type is returned unchanged; anything else is converted from its
 * trimmed toString. An absent key gives the default, or null where none is taken.
 */
package org.lordenor.datasource.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.AbstractMapDecorator;

/**
 * A Map over a backing map, with getters that convert values (often strings read from settings
 * files) to the type asked for.
 */
public class DataTypeMap extends AbstractMapDecorator {

	public DataTypeMap() {
		super(new HashMap());
	}

	public DataTypeMap(Map map) {
		super(map);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	/** The value as a Boolean, null when absent. */
	public Boolean getBoolean(String key) {
		return getBoolean(key, (Boolean) null);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getBoolean(key, Boolean.valueOf(defaultValue));
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		Object value = get(key);
		if (value == null) return defaultValue;
		if (value instanceof Boolean) return (Boolean) value;
		String s = value.toString().trim();
		// For example " Yes " gives TRUE and "0" gives FALSE, while "2" or "maybe" falls back to
		// the default.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1")) return Boolean.TRUE;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0")) return Boolean.FALSE;
		return defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		Object value = get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		// A Number is truncated by intValue (2.9 gives 2); a string that is not a number throws
		// NumberFormatException instead of giving the default.
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	public Float getFloat(String key) {
		Object value = get(key);
		if (value == null || value instanceof Float) return (Float) value;
		// A Double 1.5 becomes 1.5f; a string is parsed, and an absent key gives null.
		return Float.valueOf(value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim()));
	}

	public List getList(String key) {
		return getList(key, null);
	}

	/** A List value as it is; any other value split on commas. */
	public List getList(String key, List defaultValue) {
		Object value = get(key);
		if (value == null) return defaultValue;
		if (value instanceof List) return (List) value;
		return getCommaSeparatedList(key);
	}

	public List<String> getCommaSeparatedList(String key) {
		Object value = get(key);
		if (value == null) return null;
		List<String> list = new ArrayList<String>();
		for (String item : value.toString().split(",")) {
			// Blank items are dropped, so "a, ,b," gives [a, b] and an empty string gives an empty
			// list, not null.
			if (item.trim().length() > 0) list.add(item.trim());
		}
		return list;
	}
}
