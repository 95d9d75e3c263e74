/*
 * Checked exception that XMLParser wraps around any failure, keeping the original as the cause.
 */
package com.selnolia.api.xml;

/**
 * Thrown when an XML document cannot be created or parsed.
 */
public class SelnoliaParserException extends Exception {

    public SelnoliaParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
