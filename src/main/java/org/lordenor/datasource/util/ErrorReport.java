package org.lordenor.datasource.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The validation errors of one record: field name to an ErrorMessage, or to a List of them when a
 * field has several.
 */
public class ErrorReport extends LinkedHashMap {

	public void addError(String fieldName, ErrorMessage error) {
		Object existing = get(fieldName);
		if (existing == null) {
			put(fieldName, error);
		} else if (existing instanceof List) {
			((List) existing).add(error);
		} else {
			// A second error turns the single entry into a list, with the first error kept ahead
			// of the new one.
			List list = new ArrayList();
			list.add(existing);
			list.add(error);
			put(fieldName, list);
		}
	}

	/**
	 * The form sent to the client: the errors of a single record stand alone rather than under
	 * their record path, and each error becomes its message text (a list only where a field has
	 * several).
	 */
	public static Map toImpliedForm(Map errors) {
		// A map whose only value is another map is unwrapped, repeatedly, so {"0": {"name": e}}
		// becomes {"name": "text"}.
		if (errors.size() == 1 && errors.values().iterator().next() instanceof Map) {
			return toImpliedForm((Map) errors.values().iterator().next());
		}
		Map result = new LinkedHashMap();
		for (Iterator i = errors.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			result.put(entry.getKey(), impliedValue(entry.getValue()));
		}
		return result;
	}

	private static Object impliedValue(Object value) {
		if (value instanceof ErrorMessage) return ((ErrorMessage) value).getErrorString();
		if (value instanceof Map) return toImpliedForm((Map) value);
		if (value instanceof List) {
			List list = new ArrayList();
			for (Object item : (List) value) list.add(impliedValue(item));
			// A list of one becomes its single text; longer lists stay lists.
			return list.size() == 1 ? list.get(0) : list;
		}
		return value;
	}
}
