/*
 * Checked exception that takes an optional message and adds nothing to Exception.
 */
package org.lordenor.datasource.util;

public class TranslaterException extends Exception {

    public TranslaterException() {
        super();
    }
    public TranslaterException(String log){
        super(log);
    }
}
