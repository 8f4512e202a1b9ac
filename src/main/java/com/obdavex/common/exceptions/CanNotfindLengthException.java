/*
 * Unchecked; NetService.getContentLength throws it when no reply header gives a length.
 */
package com.obdavex.common.exceptions;

public class CanNotfindLengthException extends RuntimeException {
    public CanNotfindLengthException() {
    }

    public CanNotfindLengthException(String message) {
        super(message);
    }
}
