package org.lordenor.datasource.interfaces;

/**
 * Thrown when its imposible to add more requests to the queue because the queue alread
 * has been started for execution.<br />
 */
public class QueueAlreadyStartedException extends Exception {
    /**
     * Creates a new instance of
     * <code>QueueAlreadyStartedException</code> without detail message.
     */
    public QueueAlreadyStartedException() {
    }

    /**
     * Constructs an instance of
     * <code>QueueAlreadyStartedException</code> with the specified detail
     * message.
     *
     * @param msg the detail message.
     */
    public QueueAlreadyStartedException(String msg) {
        // Message only; the cause stays null, and initCause can still set it once later.
        super(msg);
    }

    /**
     * Constructs an instance of
     * <code>QueueAlreadyStartedException</code> with the specified cause.
     *
     * @param cause
     */
    public QueueAlreadyStartedException(Throwable cause) {
        // With a non-null cause, the message becomes cause.toString(); with a null cause, the
        // message is null.
        super(cause);
    }

    /**
     * Constructs an instance of
     * <code>QueueAlreadyStartedException</code> with the specified detail
     * message and cause.
     *
     * @param msg the detail message.
     * @param cause
     */
    public QueueAlreadyStartedException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructs an instance of
     * <code>QueueAlreadyStartedException</code> with the specified detail
     * message, cause, suppression enabled or disabled, and writable stack trace
     * enabled or disabled.
     *
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public QueueAlreadyStartedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // With writableStackTrace false, no stack trace is filled in and setStackTrace has no
        // effect; with enableSuppression false, addSuppressed is ignored.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
