/*
 * Checked failure of a converter lookup or conversion, always carrying its cause.
 */
package com.selnolia.api.converter;

public class ConverterException extends Exception {

    public ConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
