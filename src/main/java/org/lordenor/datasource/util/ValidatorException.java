/*
 * Checked exception that takes an optional message and adds nothing to Exception.
 */
package org.lordenor.datasource.util;

public class ValidatorException extends Exception {
    public ValidatorException() {
        super();
    }
    public ValidatorException(String log){
        super(log);
    }
}
