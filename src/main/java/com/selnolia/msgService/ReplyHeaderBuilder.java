/*
 * SAX handler that ignores every element it sees. It always returns the ReplyHeader created when
 * the handler was constructed, and parsing never changes it, so any ReplyHeader content in a reply
 * is dropped.
 */
package com.selnolia.msgService;

import com.selnolia.api.msgService.ReplyHeader;
import com.selnolia.api.xml.SAXDispatchHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that builds the ReplyHeader.
 */
public class ReplyHeaderBuilder extends SAXDispatchHandler {

    private ReplyHeader replyHeader = new ReplyHeader();

    public void handleStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    }

    public void handleEndElement(String uri, String localName, String qName) throws SAXException {
    }

    public Object getContentModel() {
        return replyHeader;
    }
}
