/*
 * Unchecked exception that keeps a message and its cause, so methods that throw it need not
 * declare it.
 */
package com.galrovex.nrg.player.utils.db;

public final class DatabaseException extends RuntimeException {
    public DatabaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
