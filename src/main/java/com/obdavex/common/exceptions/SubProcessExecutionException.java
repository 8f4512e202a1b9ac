/*
 * Unchecked, so it passes undeclared through callers; the message is optional.
 */
package com.obdavex.common.exceptions;

public class SubProcessExecutionException extends RuntimeException {
    public SubProcessExecutionException() {
    }

    public SubProcessExecutionException(String message) {
        super(message);
    }
}
