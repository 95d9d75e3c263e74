/*
 * Wraps JAXP DOM building so callers deal with one exception type. Each call makes a fresh
 * namespace-aware DocumentBuilder, so no builder is shared between calls. Every checked or runtime
 * failure, whether from creating the builder or from parsing, comes back as
 * SelnoliaParserException.
 */
package com.selnolia.api.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Namespace-aware JAXP parser that creates and reads DOM documents.
 */
public class XMLParser {

    public Document newDocument() throws SelnoliaParserException {
        return newDocumentBuilder().newDocument();
    }

    public Document parse(InputStream in) throws SelnoliaParserException {
        try {
            return newDocumentBuilder().parse(in);
        }
        catch (Exception e) {
            // The catch is broad, so SAX parse errors, stream IO errors and runtime errors all
            // arrive here with this message.
            throw new SelnoliaParserException("Error parsing the document", e);
        }
    }

    private DocumentBuilder newDocumentBuilder() throws SelnoliaParserException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the parsed elements are DOM Level 1 nodes, and
            // getLocalName and getNamespaceURI return null for them.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        }
        catch (Exception e) {
            throw new SelnoliaParserException("Error creating a document builder", e);
        }
    }
}
