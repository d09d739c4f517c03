package org.lordenor.example;

/** The factory of a serverObject with lookupStyle "factory": what create() returns serves the call. */
public class DmiFactory {
	/**
	 * Each call builds a new DmiServer, so calls share no instance.
	 */
	public DmiServer create() {
		return new DmiServer();
	}
}
