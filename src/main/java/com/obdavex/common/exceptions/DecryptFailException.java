/*
 * Unchecked, so callers need not declare it; carries an optional message.
 */
package com.obdavex.common.exceptions;

public class DecryptFailException extends RuntimeException {
    public DecryptFailException() {
    }

    public DecryptFailException(String message) {
        super(message);
    }
}
