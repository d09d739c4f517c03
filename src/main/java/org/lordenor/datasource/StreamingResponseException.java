/*
 * A checked exception that carries only a message and adds no state.
 */
package org.lordenor.datasource;

public class StreamingResponseException extends Exception {
    public StreamingResponseException(String msg) {
        super(msg);
    }
}
