/*
 * Checked exception carrying only a message; it adds no fields.
 */
package org.lordenor.datasource;

public class DSRequestAlreadyStartedException extends Exception {

	public DSRequestAlreadyStartedException(String msg) {
		super(msg);
	}

}
