/*
 * Builds the request document, a RequestMessage root holding MessageHeader, RemoteUser and
 * BusinessObject. It also supplies the static helpers that Error, MessageHeader, RemoteUser and
 * ReplyMessage use to write their own elements.
 */
package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A request: RequestMessage holding the MessageHeader, the RemoteUser and the bean as
 * BusinessObject.
 */
public class RequestMessage {

    private MessageHeader header;
    private RemoteUser remoteUser;
    private IData bean;

    public RequestMessage(MessageHeader header, RemoteUser remoteUser, IData bean) {
        this.header = header;
        this.remoteUser = remoteUser;
        this.bean = bean;
    }

    public Document toDOM() throws SelnoliaParserException {
        Document doc = new XMLParser().newDocument();
        Element root = doc.createElement("RequestMessage");
        doc.appendChild(root);
        // header and remoteUser are used without a null check; only the bean may be null.
        root.appendChild(header.toElement(doc));
        root.appendChild(remoteUser.toElement(doc));
        appendBean(root, bean);
        return doc;
    }

    /**
     * Writes the bean as a BusinessObject with one child element per field; a null bean writes
     * nothing.
     */
    static void appendBean(Element parent, IData bean) {
        if (bean == null)
            return;
        Element bo = parent.getOwnerDocument().createElement("BusinessObject");
        parent.appendChild(bo);
        // Each field name becomes an element name, so it must be a legal XML name or createElement
        // throws DOMException. Field order follows the map's iteration, which is insertion order
        // for a DataBean.
        for (Map.Entry<String, String> field : bean.getFields().entrySet())
            appendText(bo, field.getKey(), field.getValue());
    }

    /**
     * Adds a child element holding the text; a null value adds nothing.
     */
    static void appendText(Element parent, String name, Object value) {
        if (value == null)
            return;
        Element e = parent.getOwnerDocument().createElement(name);
        // toString turns non-string values into text, so a Long 42 becomes 42.
        e.setTextContent(value.toString());
        parent.appendChild(e);
    }
}
