/*
 * Unchecked, needs no throws clause, carries an optional message.
 */
package com.obdavex.common.exceptions;

public class VideoMergeException extends RuntimeException {
    public VideoMergeException() {
    }

    public VideoMergeException(String message) {
        super(message);
    }
}
