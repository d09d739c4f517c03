package org.lordenor.datasource;

/**
 * Thrown when a datasource does not support the operation type of a request.
 */
public class OperationNotSupportedException extends Exception {
	/**
	 * Only a message is kept, with no cause.
	 */
	public OperationNotSupportedException(String message) {
		super(message);
	}
}
