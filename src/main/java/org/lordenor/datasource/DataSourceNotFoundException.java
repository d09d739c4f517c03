/*
 * Checked exception naming a DataSource that a request could not resolve.
 */
package org.lordenor.datasource;

public class DataSourceNotFoundException extends Exception {

    public DataSourceNotFoundException(String message) {
        super(message);
    }
}
