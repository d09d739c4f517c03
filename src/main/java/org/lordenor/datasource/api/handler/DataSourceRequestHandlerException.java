package org.lordenor.datasource.api.handler;

/**
 * Thrown by IDataSourceRequestHandler when a request could not be translated or run.
 */
public class DataSourceRequestHandlerException extends Exception {
	/**
	 * The cause holds the underlying translation or execution failure.
	 */
	public DataSourceRequestHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
