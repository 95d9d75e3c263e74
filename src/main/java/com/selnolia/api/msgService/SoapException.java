/*
 * Checked SOAP failure. Only the constructor taking a code and a message sets the code, so getCode
 * returns 0 for exceptions built any other way.
 */
package com.selnolia.api.msgService;

/**
 * A failure to read or write a SOAP message, with an optional error code.
 */
public class SoapException extends Exception {

    private long code;

    public SoapException(long code, String message) {
        super(message);
        this.code = code;
    }

    public SoapException(String message) {
        super(message);
    }

    public SoapException(String message, Throwable cause) {
        super(message, cause);
    }

    public SoapException(Throwable cause) {
        super(cause);
    }

    public long getCode() {
        return code;
    }
}
