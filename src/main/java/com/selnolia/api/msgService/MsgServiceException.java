/*
 * Checked failure of a message service call, built from a message, a cause or both.
 */
package com.selnolia.api.msgService;

public class MsgServiceException extends Exception {

    public MsgServiceException(String message) {
        super(message);
    }

    public MsgServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public MsgServiceException(Throwable cause) {
        super(cause);
    }
}
