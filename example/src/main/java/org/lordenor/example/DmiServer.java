/*
 * Plain methods that the DMI datasources invoke by name. Each builds its answer with record(), a
 * map holding a name and a note that shows which method ran and what it received.
 */
package org.lordenor.example;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.DSRequest;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.RequestContext;
import org.lordenor.datasource.common.util.Util;

/** Server methods of the DMI datasources: what they return becomes the response data. */
public class DmiServer {
	public List<Map<String, Object>> fetch(DSRequest request, Map<String, Object> criteria) {
		List<Map<String, Object>> data = new ArrayList<>();
		// Answers with a one-element list, and the note carries the request's operation type.
		data.add(record(criteria.get("name"), "fetched by " + request.getOperationType()));
		return data;
	}

	/**
	 * Unlike fetch, this returns a single record map rather than a list.
	 */
	public Map<String, Object> add(Map<String, Object> values) {
		return record(values.get("name"), "added");
	}

	public Map<String, Object> greet(String name) {
		return record(name, "Hello " + name);
	}

	/** Shows which object each parameter type receives. */
	public Map<String, Object> args(Map<String, Object> criteria, Connection connection, Util.Logger log, IDataSource ds, DSRequest request, RequestContext context) {
		// The note joins five values with spaces: whether connection is null, whether log is set,
		// the datasource's name, the request's operation id and whether context is set.
		return record(criteria.get("name"), (connection == null) + " " + (log != null) + " " + ds.getName() + " " + request.getOperationId() + " " + (context != null));
	}

	/**
	 * Both twice overloads share a name and arity and differ only in the parameter type, so the
	 * returned string shows which one the caller picked.
	 */
	public String twice(Map<String, Object> values) {
		return "map";
	}

	public String twice(DSRequest request) {
		return "request";
	}

	/**
	 * Builds a fresh HashMap, so a null name is kept as a null value.
	 */
	private static Map<String, Object> record(Object name, String note) {
		Map<String, Object> record = new HashMap<>();
		record.put("name", name);
		record.put("note", note);
		return record;
	}
}
