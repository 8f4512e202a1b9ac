/*
 * Unchecked exception with an optional message; it adds no fields or behaviour.
 */
package com.obdavex.common.exceptions;

public class SubProcessTimeOutException extends RuntimeException {
    public SubProcessTimeOutException() {
    }

    public SubProcessTimeOutException(String message) {
        super(message);
    }
}
