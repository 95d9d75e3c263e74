/*
 * Turns the SAX events of one BusinessObject element into a DataBean whose fields are the child
 * elements' names and trimmed texts.
 */
package com.selnolia.api.dataservices;

import com.selnolia.api.xml.SAXDispatchHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a DataBean from a BusinessObject element: each child element becomes a field. The object
 * manager maps the name com.selnolia.api.dataservices.IXMLBeanBuilder to this class.
 */
public class XMLBeanBuilder extends SAXDispatchHandler {

    private DataBean bean;

    public void handleStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // The first start event, for the BusinessObject itself, creates the bean.
        if (bean == null)
            bean = new DataBean();
    }

    public void handleEndElement(String uri, String localName, String qName) throws SAXException {
        // getTextValue holds only the text since the latest start tag, so an element Name holding
        // " x " gives the field Name = x.
        if (!"BusinessObject".equals(qName))
            bean.setField(qName, getTextValue());
    }

    public Object getContentModel() {
        return bean;
    }
}
