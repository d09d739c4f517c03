/*
 * Checked exception carrying only a message, with no cause.
 */
package org.lordenor.datasource.jpa2;

public class UpdateWithoutPKException extends Exception {
	public UpdateWithoutPKException( String message ){
		super(message);
	}
}
