/*
 * Runs each MsgService flavor end to end over HTTP against MessageConsumerStub, which is started
 * once on a free loopback port and stopped after all tests. That server echoes every
 * BusinessObject back and changes a message type ending in Request to end in Reply. It answers
 * with Errors when no bean arrives, and it keeps the last request body in a static field that the
 * tests inspect.
 */
package com.selnolia.msgService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.stubs.MessageConsumerStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Round trips against the message consumer stand-in.
 */
public class RoundTripTest {

    static HttpServer consumer;
    static String url;

    @BeforeClass
    public static void startConsumer() throws Exception {
        // Port 0 lets the OS pick a free port, and the port actually bound is read back for the
        // URL.
        consumer = MessageConsumerStub.start(0);
        url = "http://127.0.0.1:" + consumer.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopConsumer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        consumer.stop(0);
    }

    /**
     * Passes only when service throws MsgServiceException with exactly this message.
     */
    static void assertFails(MsgService service, IData bean, MsgContext ctx, String message) {
        try {
            service.service(bean, ctx);
            fail("no MsgServiceException");
        }
        catch (MsgServiceException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void beanComesBack() throws Exception {
        MsgServiceImpl service = new MsgServiceImpl();
        // With a null category the request goes out untranslated, and the reply bean shows both
        // fields back in order.
        IData reply = service.service(MsgServiceImplTest.bean(), MsgServiceImplTest.context(url, null));
        assertEquals("{Symbol=ABC, Quantity=10}", reply.getFields().toString());
        // a category with no stylesheets sends and reads the messages as they are
        reply = service.service(MsgServiceImplTest.bean(), MsgServiceImplTest.context(url, "Plain_1.0"));
        assertEquals("{Symbol=ABC, Quantity=10}", reply.getFields().toString());

        // A null bean sends no BusinessObject, so the server answers with Errors, and the service
        // turns that reply into this exception.
        assertFails(service, null, MsgServiceImplTest.context(url, null), "Received Error reply");
        // Nothing accepts connections on port 1, so the post itself fails.
        assertFails(service, MsgServiceImplTest.bean(), MsgServiceImplTest.context("http://127.0.0.1:1/", null),
                "Error posting the message to the message consumer");
    }

    @Test
    public void documentReplyComesBackAsSent() throws Exception {
        MsgServiceImpl service = new MsgServiceImpl();
        MsgContext ctx = MsgServiceImplTest.context(url, null);
        Document req = service.generateRequest(MsgServiceImplTest.bean(), ctx);
        // The Document overload returns the reply as DOM rather than as a bean.
        Document reply = service.service(req, ctx);
        assertEquals("ReplyMessage", reply.getDocumentElement().getNodeName());
        assertEquals("QuoteReply", XMLUtils.getValue(reply, "MessageType"));
        // The server copies the MessageID, so the reply's ID equals the one generated for the
        // request.
        assertEquals(XMLUtils.getValue(req, "MessageID"), XMLUtils.getValue(reply, "MessageID"));
        assertEquals("ABC", XMLUtils.getValue(reply, "Symbol"));
    }

    @Test
    public void bothConvertersApplyOnTheWire() throws Exception {
        IData reply = new MsgServiceImpl().service(MsgServiceImplTest.bean(), MsgServiceImplTest.context(url, "Partner_1.0"));
        // lastRequestBody is static and each post overwrites it, so it has to be read right after
        // the call it checks.
        assertTrue(MessageConsumerStub.lastRequestBody.contains("<Converted>Partner_1.0</Converted>"));
        // Partner_1.0 converts in both directions. The outgoing request gains a Converted element,
        // and on the way back Symbol is renamed to Ticker while the other fields stay.
        assertEquals("{Ticker=ABC, Quantity=10, Converted=Partner_1.0}", reply.getFields().toString());
    }

    @Test
    public void soapRoundTrip() throws Exception {
        SoapMsgServiceImpl service = new SoapMsgServiceImpl();
        // a category with no stylesheets: both messages go as they are
        MsgContext ctx = MsgServiceImplTest.context(url, "Plain_1.0");
        IData reply = service.service(MsgServiceImplTest.bean(), ctx);
        assertEquals("{Symbol=ABC, Quantity=10}", reply.getFields().toString());
        String sent = MessageConsumerStub.lastRequestBody;
        // The SOAP prefix is not fixed, so the pattern accepts any prefix. The header part carries
        // the message type QuoteRequestHeader, and the body carries QuoteRequest.
        assertTrue(sent, sent.matches("(?s).*:Header>.*<MessageType>QuoteRequestHeader</MessageType>.*</[\\w-]+:Header>.*"));
        assertTrue(sent, sent.matches("(?s).*:Body>.*<MessageType>QuoteRequest</MessageType>.*<Symbol>ABC</Symbol>.*</[\\w-]+:Body>.*"));
        try {
            // The cast selects the Document overload, which this service rejects.
            service.service((Document)null, ctx);
            fail("Document service is supported");
        }
        catch (MsgServiceException e) {
            assertEquals("Operation not supported", e.getMessage());
        }
    }

    @Test
    public void formPostSendsTheAttributesUrlEncoded() throws Exception {
        FormPostMsgServiceImpl service = new FormPostMsgServiceImpl();
        service.setParamNameForData("data");
        MsgContext ctx = MsgServiceImplTest.context(url, null);
        // The value contains a space so that the test can see it URL-encoded as +.
        ctx.setAttribute("channel", "web shop");
        IData reply = service.service(MsgServiceImplTest.bean(), ctx);
        assertEquals("{Symbol=ABC, Quantity=10}", reply.getFields().toString());
        String sent = MessageConsumerStub.lastRequestBody;
        // Context attributes come first as form fields, followed by the data param holding the
        // encoded XML declaration and request.
        assertTrue(sent, sent.startsWith("channel=web+shop&data=%3C%3Fxml"));
        assertTrue(sent, sent.contains("%3CSymbol%3EABC%3C%2FSymbol%3E"));
    }
}
