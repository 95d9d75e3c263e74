/*
 * Stand-in for the message consumer, the server of the larger back end that the MsgService
 * implementations post to; that server can't be had here. Plain JDK only. For each POST it takes
 * the RequestMessage (the body, a form field holding XML, or the first element of a SOAP Body) and
 * answers a ReplyMessage computed from it: the MessageHeader with "Request" made "Reply", an empty
 * ReplyHeader and every BusinessObject copied back, or an Errors reply when there is none.
 * Start by hand: java stubs/com/selnolia/stubs/MessageConsumerStub.java PORT
 */
package com.selnolia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageConsumerStub {

    static final String SOAP_1_1_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP_1_2_NS = "http://www.w3.org/2003/05/soap-envelope";

    /** The body of the last POST, as received; tests read it to see what went on the wire. */
    public static volatile String lastRequestBody;

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MessageConsumerStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Message consumer stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastRequestBody = body;
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if ((contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
                    || !body.trim().startsWith("<"))
                body = xmlField(body);
            reply = serialize(answer(parse(body)));
        }
        catch (Exception e) {
            status = 400;
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The first form field whose decoded value is XML. */
    static String xmlField(String form) {
        for (String pair : form.split("&")) {
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8);
            if (value.trim().startsWith("<"))
                return value;
        }
        throw new IllegalArgumentException("No form field holds an XML request");
    }

    static Document answer(Document request) throws Exception {
        Element req = request.getDocumentElement();
        String envelopeNs = req.getNamespaceURI();
        boolean soap = "Envelope".equals(req.getLocalName())
                && (SOAP_1_1_NS.equals(envelopeNs) || SOAP_1_2_NS.equals(envelopeNs));
        if (soap)
            req = firstElement((Element)req.getElementsByTagNameNS(envelopeNs, "Body").item(0));

        Document doc = newDocument();
        Element reply = doc.createElement("ReplyMessage");
        Element header = append(reply, "MessageHeader", null);
        String type = text(req, "MessageType");
        append(header, "MessageType", type.endsWith("Request") ? type.substring(0, type.length() - 7) + "Reply" : type);
        append(header, "MessageID", text(req, "MessageID"));
        append(reply, "ReplyHeader", null);
        NodeList beans = req.getElementsByTagName("BusinessObject");
        if (beans.getLength() == 0) {
            Element error = append(append(reply, "Errors", null), "Error", null);
            append(error, "ErrorCode", "1");
            append(error, "ErrorMessage", "The request carries no BusinessObject");
        }
        for (int i = 0; i < beans.getLength(); i++)
            reply.appendChild(doc.importNode(beans.item(i), true));

        if (!soap) {
            doc.appendChild(reply);
            return doc;
        }
        Element envelope = doc.createElementNS(envelopeNs, "SOAP-ENV:Envelope");
        envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:SOAP-ENV", envelopeNs);
        doc.appendChild(envelope);
        envelope.appendChild(doc.createElementNS(envelopeNs, "SOAP-ENV:Body")).appendChild(reply);
        return doc;
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element)n;
        throw new IllegalArgumentException("The SOAP Body is empty");
    }

    static String text(Element parent, String name) {
        NodeList nl = parent.getElementsByTagName(name);
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
    }

    static Element append(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] serialize(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
