package org.lordenor.datasource.interfaces;

/**
 * Checked exception, so callers must catch or declare it; every constructor passes its arguments
 * straight to Exception.
 */
public class PartialCommitException extends Exception {
    /**
     * Constructs an instance of <code>PartialCommitException</code> with no
     * detail message.
     */
    public PartialCommitException() {
    }

    /**
     * Constructs an instance of <code>PartialCommitException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public PartialCommitException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance of <code>PartialCommitException</code> with the
     * specified cause.
     *
     * @param cause
     */
    public PartialCommitException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public PartialCommitException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public PartialCommitException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // Passing false for enableSuppression or writableStackTrace skips the suppressed list or
        // the stack capture, making the exception cheaper to create.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
