/*
 * Converts a DOM source into one target, either a stream or a document; set the source and a
 * target before calling convert.
 */
package com.selnolia.api.converter;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Converts a message document from one message category to another.
 */
public interface Converter {

    void setSource(Document source);

    void setTarget(OutputStream target);

    void setTarget(Document target);

    void convert() throws ConverterException;
}
