package org.lordenor.datasource.util;

/**
 * Marker interface.
 */
public interface IDoNotAdapt {

}
