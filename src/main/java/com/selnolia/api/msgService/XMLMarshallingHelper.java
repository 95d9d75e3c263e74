/*
 * Replays a reply DOM as SAX events into a ReplyBuilder and returns the ReplyMessage that the
 * builder assembled.
 */
package com.selnolia.api.msgService;

import com.selnolia.msgService.ReplyBuilder;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;

/**
 * Turns reply documents into ReplyMessage objects.
 */
public class XMLMarshallingHelper {

    /**
     * Runs the document's SAX events through a new ReplyBuilder.
     */
    public static ReplyMessage convertToReplyMessage(Document doc) throws MsgServiceException {
        ReplyBuilder builder = new ReplyBuilder();
        try {
            // An identity transformer with a SAXResult walks the DOM and fires SAX events at the
            // builder. Any failure, including one raised by the builder, becomes a
            // MsgServiceException.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new SAXResult(builder));
        }
        catch (Exception e) {
            throw new MsgServiceException("Error parsing the reply message", e);
        }
        return builder.getReplyMessage();
    }
}
