/*
 * Pairs a message type fixed at construction with a message ID set later, and writes both as a
 * MessageHeader element.
 */
package com.selnolia.api.msgService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The MessageHeader of a request or reply: the message type and the message ID.
 */
public class MessageHeader {

    private String messageType;
    private String messageID;

    public MessageHeader(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    /**
     * MessageType comes before MessageID, and a null ID is left out, so a header not yet given an
     * ID writes only its type.
     */
    Element toElement(Document doc) {
        Element e = doc.createElement("MessageHeader");
        RequestMessage.appendText(e, "MessageType", messageType);
        RequestMessage.appendText(e, "MessageID", messageID);
        return e;
    }
}
