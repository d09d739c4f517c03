package org.lordenor.datasource.util;

/**
 * One validation error: its message text (a Velocity template until evaluated) and, for range
 * validators, the limit that was crossed.
 */
public class ErrorMessage {
	private String errorString;
	/**
	 * Set only by the two-argument constructor; null for errors that did not come from a range
	 * validator.
	 */
	private Object limit;

	public ErrorMessage(String errorString) {
		this.errorString = errorString;
	}

	public ErrorMessage(String errorString, Object limit) {
		this.errorString = errorString;
		this.limit = limit;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
}
