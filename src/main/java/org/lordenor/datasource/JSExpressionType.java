/*
 * Turns a raw value into a JSExpression record: a String is wrapped directly, a DOM Element is
 * first reduced to its simple value, and any other input yields null.
 */
package org.lordenor.datasource;

import org.lordenor.datasource.util.js.JSExpression;
import org.lordenor.datasource.util.xml.XML;
import org.w3c.dom.Element;

public class JSExpressionType extends BasicDataSource {

	/**
	 * @return A JSExpression object
	 */
	@Override
	public Object toRecord(Object data, ValidationContext ctx) throws Exception {		
		if (data instanceof String) {
			return new JSExpression((String)data);	
		} else if (data instanceof Element) {
			return new JSExpression(XML.toSimpleValue((Element) data));
		}
		
		return null;
	}
	
}
