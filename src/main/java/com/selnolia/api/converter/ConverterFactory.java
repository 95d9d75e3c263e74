/*
 * A single shared factory turns a message type and two category names into a classpath path. It
 * compiles the stylesheet found there into Templates and wraps them in a new XSLTConverter.
 * Outgoing and incoming lookups use the same path rule, so one stylesheet serves whichever
 * direction asks for it.
 */
package com.selnolia.api.converter;

import java.net.URL;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Finds the converter of a message type between two message categories: the classpath stylesheet
 * converters/&lt;from&gt;/&lt;to&gt;/&lt;msgType&gt;.xsl.
 */
public class ConverterFactory {

    private static final ConverterFactory theFactory = new ConverterFactory();

    public static ConverterFactory getConverterFactory() {
        return theFactory;
    }

    /**
     * Null when there is no stylesheet for the request type.
     */
    public Converter getOutgoingConverter(String msgType, String fromCategory, String toCategory) throws ConverterException {
        return getConverter(msgType, fromCategory, toCategory);
    }

    /**
     * Null when there is no stylesheet for the reply type.
     */
    public Converter getIncomingConverter(String msgType, String fromCategory, String toCategory) throws ConverterException {
        return getConverter(msgType, fromCategory, toCategory);
    }

    private Converter getConverter(String msgType, String fromCategory, String toCategory) throws ConverterException {
        // For msgType GetOrder from category A to category B the resource looked up is
        // converters/A/B/GetOrder.xsl, and each call compiles it again.
        URL xsl = ConverterFactory.class.getClassLoader().getResource(
                "converters/" + fromCategory + "/" + toCategory + "/" + msgType + ".xsl");
        if (xsl == null)
            return null;
        try {
            // Passing the URL as a system ID lets relative includes inside the stylesheet resolve
            // against the stylesheet's own location.
            return new XSLTConverter(TransformerFactory.newInstance().newTemplates(new StreamSource(xsl.toString())));
        }
        catch (TransformerConfigurationException e) {
            throw new ConverterException("Error reading the stylesheet " + xsl, e);
        }
    }
}
