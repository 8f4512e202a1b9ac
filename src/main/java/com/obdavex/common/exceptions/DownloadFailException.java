/*
 * Unchecked failure type with an optional message and no extra state.
 */
package com.obdavex.common.exceptions;

public class DownloadFailException extends RuntimeException {
    public DownloadFailException() {
    }

    public DownloadFailException(String message) {
        super(message);
    }
}
