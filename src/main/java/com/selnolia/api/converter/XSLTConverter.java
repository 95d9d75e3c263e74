/*
 * Holds compiled Templates plus the last source and target set. Each convert makes a fresh
 * Transformer from the Templates and writes the source's result into the target.
 */
package com.selnolia.api.converter;

import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Converts with an XSLT stylesheet, into a stream or into a document.
 */
public class XSLTConverter implements Converter {

    private Templates templates;
    private Document source;
    /**
     * Only one target is kept, so whichever setTarget ran last wins.
     */
    private Result target;

    public XSLTConverter(Templates templates) {
        this.templates = templates;
    }

    public void setSource(Document source) {
        this.source = source;
    }

    public void setTarget(OutputStream target) {
        this.target = new StreamResult(target);
    }

    public void setTarget(Document target) {
        // The result nodes are added under the given document.
        this.target = new DOMResult(target);
    }

    public void convert() throws ConverterException {
        try {
            templates.newTransformer().transform(new DOMSource(source), target);
        }
        catch (TransformerException e) {
            // Any TransformerException is wrapped, so callers only ever see ConverterException.
            throw new ConverterException("Error converting the message", e);
        }
    }
}
