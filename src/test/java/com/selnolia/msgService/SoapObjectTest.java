/*
 * Checks that SoapObject reads SOAP 1.1 and 1.2 envelopes and exposes the first Body element as
 * message name, target namespace and a body document. On output it writes the same envelope
 * namespace under the SOAP-ENV prefix, and it rejects a Body with no element.
 */
package com.selnolia.msgService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.msgService.SoapException;
import com.selnolia.api.msgService.SoapObject;
import com.selnolia.api.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SoapObjectTest {

    static final String SOAP_1_1_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP_1_2_NS = "http://www.w3.org/2003/05/soap-envelope";

    private static SoapObject read(String ns, String body) throws SoapException {
        // The input uses the prefix env while the output uses SOAP-ENV, so the envelope must be
        // recognized by namespace and not by prefix.
        String msg = "<env:Envelope xmlns:env=\"" + ns + "\"><env:Body>" + body + "</env:Body></env:Envelope>";
        return new SoapObject(new ByteArrayInputStream(msg.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsBothVersionsAndWritesTheSameVersionBack() throws Exception {
        for (String ns : new String[] {SOAP_1_1_NS, SOAP_1_2_NS}) {
            SoapObject so = read(ns, "<q:Quote xmlns:q=\"urn:quotes\"><Symbol>ABC</Symbol></q:Quote>");
            assertEquals("Quote", so.getMessageName());
            assertEquals("urn:quotes", so.getTargetNamespace());
            assertEquals("ABC", XMLUtils.getValue(so.getBodyPart(), "Symbol"));
            // The body part is a document of its own, with Quote as its root and the q prefix
            // dropped from the local name.
            assertEquals("Quote", so.getBodyPart().getDocumentElement().getLocalName());

            StringWriter out = new StringWriter();
            so.marshal(out);
            // The output declares the namespace it was read with, so the SOAP version survives the
            // round trip.
            assertTrue(out.toString(), out.toString().contains("xmlns:SOAP-ENV=\"" + ns + "\""));
            SoapObject again = new SoapObject(new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)));
            // == compares references, which works here only because ns comes from the same
            // constants.
            assertEquals(ns == SOAP_1_2_NS ? "1.2" : "1.1", again.getSoapVersion());
            assertEquals("ABC", XMLUtils.getValue(again.getBodyPart(), "Symbol"));
        }
    }

    @Test
    public void emptyBodyFails() {
        try {
            // A Body with no child element must throw SoapException instead of giving an empty
            // body part.
            read(SOAP_1_1_NS, "");
            fail("an empty Body was accepted");
        }
        catch (SoapException expected) {
        }
    }
}
