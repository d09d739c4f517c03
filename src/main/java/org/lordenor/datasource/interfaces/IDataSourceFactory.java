package org.lordenor.datasource.interfaces;

/**
 * Declares no members, so it serves only as a marker type.
 */
public interface IDataSourceFactory {

}
