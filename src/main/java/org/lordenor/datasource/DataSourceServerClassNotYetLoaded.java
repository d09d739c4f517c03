/*
 * Checked exception carrying only a message, with no state of its own.
 */
package org.lordenor.datasource;

public class DataSourceServerClassNotYetLoaded extends Exception {

    public DataSourceServerClassNotYetLoaded(String message) {
        super(message);
    }
}
