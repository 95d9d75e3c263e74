/*
 * Parses reply XML through XMLParser and XMLMarshallingHelper.convertToReplyMessage. It checks the
 * header fields, that several BusinessObjects come back in order, and how an Errors element turns
 * a reply into an error reply.
 */
package com.selnolia.msgService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.Error;
import com.selnolia.api.msgService.ReplyMessage;
import com.selnolia.api.msgService.XMLMarshallingHelper;
import com.selnolia.api.xml.XMLParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ReplyParsingTest {

    /**
     * Every test reply shares this header, with ID 8731 and an empty ReplyHeader, so only the body
     * that follows it varies.
     */
    static final String HEADER = "<MessageHeader><MessageType>QuoteReply</MessageType><MessageID>8731</MessageID></MessageHeader><ReplyHeader/>";

    static ReplyMessage parse(String body) throws Exception {
        // Body elements are placed after the header as siblings under ReplyMessage.
        String xml = "<ReplyMessage>" + HEADER + body + "</ReplyMessage>";
        return XMLMarshallingHelper.convertToReplyMessage(
                new XMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void twoBeansReplyGivesBoth() throws Exception {
        ReplyMessage rm = parse("<BusinessObject><Symbol>ABC</Symbol><Quantity>10</Quantity></BusinessObject>"
                + "<BusinessObject><Symbol>XYZ</Symbol></BusinessObject>");
        assertFalse(rm.isErrorReply());
        assertEquals("QuoteReply", rm.getMessageHeader().getMessageType());
        assertEquals("8731", rm.getMessageHeader().getMessageID());
        assertEquals(2, rm.getDataBeans().size());
        // Field maps keep document order, so toString lists Symbol before Quantity.
        assertEquals("{Symbol=ABC, Quantity=10}", ((IData)rm.getDataBeans().get(0)).getFields().toString());
        // The second bean holds only the fields present in its own XML; the first bean's Quantity
        // is not carried over.
        assertEquals("{Symbol=XYZ}", ((IData)rm.getDataBeans().get(1)).getFields().toString());
    }

    @Test
    public void errorsMakeAnErrorReplyAndABadCodeIsSkipped() throws Exception {
        ReplyMessage rm = parse("<Errors><Error><ErrorCode>42</ErrorCode><ErrorMessage>No quote</ErrorMessage></Error>"
                + "<Error><ErrorCode>x1</ErrorCode><ErrorMessage>Bad code</ErrorMessage></Error></Errors>");
        // An Errors element sets isErrorReply and leaves the bean list empty rather than null.
        assertTrue(rm.isErrorReply());
        assertTrue(rm.getDataBeans().isEmpty());
        Error first = rm.getErrors().getErrors().get(0);
        // The code 42 is parsed into a Long.
        assertEquals(Long.valueOf(42), first.getErrorCode());
        assertEquals("No quote", first.getErrorMessage());
        Error second = rm.getErrors().getErrors().get(1);
        // A code that is not a number, such as x1, gives a null code, but the error and its
        // message are still kept.
        assertNull(second.getErrorCode());
        assertEquals("Bad code", second.getErrorMessage());
    }
}
