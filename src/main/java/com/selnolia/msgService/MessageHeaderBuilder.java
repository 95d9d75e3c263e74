/*
 * SAX handler that records the MessageType and MessageID text as each of their end tags passes.
 * When MessageHeader closes, it builds the header from the values seen so far.
 */
package com.selnolia.msgService;

import com.selnolia.api.msgService.MessageHeader;
import com.selnolia.api.xml.SAXDispatchHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that builds a MessageHeader from its MessageType and MessageID.
 */
public class MessageHeaderBuilder extends SAXDispatchHandler {

    private String messageType;
    private String messageID;
    private MessageHeader header;

    public void handleStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    }

    /**
     * Order matters here. The header is built only from what came before the MessageHeader end
     * tag, so a missing child, or one placed after it, leaves that field null. getContentModel
     * gives null until that tag has closed.
     */
    public void handleEndElement(String uri, String localName, String qName) throws SAXException {
        // qName is the raw tag, so a prefixed tag such as h:MessageType does not match.
        if (qName.equals("MessageType")) {
            messageType = getTextValue();
        }
        else if (qName.equals("MessageID")) {
            messageID = getTextValue();
        }
        else if (qName.equals("MessageHeader")) {
            header = new MessageHeader(messageType);
            header.setMessageID(messageID);
        }
    }

    public Object getContentModel() {
        return header;
    }
}
