/*
 * Named type that builds a value from input under a ValidationContext and may throw.
 */
package org.lordenor.datasource;

public interface IType {
	String getName();

	Object create(Object value, ValidationContext ctx) throws Exception;
}
