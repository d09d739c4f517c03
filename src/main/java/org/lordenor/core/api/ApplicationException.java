package org.lordenor.core.api;

/**
 * Checked application error carrying a message and its cause.
 */
public class ApplicationException extends Exception {
	/**
	 * The cause may be null, as Throwable allows.
	 */
	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
