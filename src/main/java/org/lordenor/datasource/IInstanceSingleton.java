/*
 * Contract for a type whose staticInstance returns an object and may throw.
 */
package org.lordenor.datasource;

public interface IInstanceSingleton {
	public Object staticInstance() throws Exception;
}
