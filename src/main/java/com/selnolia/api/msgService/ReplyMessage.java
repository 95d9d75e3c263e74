/*
 * Gathers the parts of a parsed reply and can write them back as XML text using RequestMessage's
 * helpers and DOMSerializer, with isErrorReply deciding whether an Errors element appears.
 */
package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parsed reply: its MessageHeader, ReplyHeader, Errors and data beans.
 */
public class ReplyMessage {

    private MessageHeader messageHeader;
    private ReplyHeader replyHeader;
    private Errors errors;
    /**
     * Raw list of IData; setDataBean appends to it rather than replacing anything.
     */
    private List dataBeans = new ArrayList();

    public MessageHeader getMessageHeader() {
        return messageHeader;
    }

    public void setMessageHeader(MessageHeader messageHeader) {
        this.messageHeader = messageHeader;
    }

    public void setReplyHeader(ReplyHeader replyHeader) {
        this.replyHeader = replyHeader;
    }

    public Errors getErrors() {
        return errors;
    }

    public void setErrors(Errors errors) {
        this.errors = errors;
    }

    /**
     * Adds one bean to the reply's beans.
     */
    public void setDataBean(IData bean) {
        dataBeans.add(bean);
    }

    public List getDataBeans() {
        return dataBeans;
    }

    /**
     * True when the reply holds at least one Error.
     */
    public boolean isErrorReply() {
        // A null Errors and an empty Errors both count as no error.
        return errors != null && !errors.getErrors().isEmpty();
    }

    /**
     * The reply in the message format; Errors is written only for an error reply.
     */
    public String toXML() {
        Document doc;
        try {
            doc = new XMLParser().newDocument();
        }
        catch (SelnoliaParserException e) {
            // If the parser setup fails, the exception's text is returned in place of XML.
            return e.toString();
        }
        Element root = doc.createElement("ReplyMessage");
        doc.appendChild(root);
        if (messageHeader != null)
            root.appendChild(messageHeader.toElement(doc));
        if (replyHeader != null)
            root.appendChild(doc.createElement("ReplyHeader"));
        if (isErrorReply()) {
            Element e = doc.createElement("Errors");
            root.appendChild(e);
            for (Error error : errors.getErrors())
                e.appendChild(error.toElement(doc));
        }
        // Children follow the order MessageHeader, ReplyHeader, Errors, then one BusinessObject
        // per bean. A null bean writes nothing.
        for (Object bean : dataBeans)
            RequestMessage.appendBean(root, (IData)bean);
        // The result starts with an XML declaration naming UTF-8.
        return DOMSerializer.DOMtoString(doc);
    }
}
