package org.lordenor.datasource.util.js;

/**
 * An exception that occurs if something can't be converted properly.
 */
public class UnconvertableException extends Exception {
    /**
     * Thrown by IToJSON and IToJavaScript implementations when a value cannot be written as
     * JavaScript.
     */
    public UnconvertableException() {
    }

    public UnconvertableException(String string) {
        super(string);
    }

    public UnconvertableException(String string, Throwable throwable) {
        super(string, throwable);
    }
}
