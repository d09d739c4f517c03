package org.lordenor.example;

import java.util.Map;

/** The OSGi service the DmiOsgi datasource calls (lookupStyle osgi). */
public interface DmiGreeter {
	/**
	 * Callers pass the criteria as a map read by key. DmiGreeterImpl reads only "name".
	 */
	Object fetch(Map<String, Object> criteria);
}
