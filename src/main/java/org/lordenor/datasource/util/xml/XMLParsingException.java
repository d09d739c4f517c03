package org.lordenor.datasource.util.xml;

import java.util.List;

/**
 * Thrown when an XML document fails to parse; carries the parser's errors.
 */
public class XMLParsingException extends Exception {
	/**
	 * Null until setErrors is called.
	 */
	private List errors;

	public XMLParsingException(String message) {
		super(message);
	}

	public void setErrors(List errors) {
		this.errors = errors;
	}
}
