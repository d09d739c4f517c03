/*
 * Checked exception type for a foreign key that cannot be found.
 */
package org.lordenor.datasource;

public class ForeignKeyNotFoundException extends Exception {

	public ForeignKeyNotFoundException(String msg) {
	}
}
