/*
 * Callback taking one untyped context object and returning nothing.
 */
package org.lordenor.datasource;

public interface ICall {
	void call(Object ctx);
}
