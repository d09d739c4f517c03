package org.lordenor.example;

import java.util.Collections;
import java.util.Map;

public class DmiGreeterImpl implements DmiGreeter {
	public Object fetch(Map<String, Object> criteria) {
		// A missing name is concatenated as "null". A null criteria map throws
		// NullPointerException.
		return Collections.singletonMap("greeting", "Hello " + criteria.get("name") + " from the service");
	}

	/** Never called: a datasource-level serverObject serves CRUD operations only (crudOnly). */
	public Object validate() {
		return Collections.singletonMap("greeting", "validated by the service");
	}
}
