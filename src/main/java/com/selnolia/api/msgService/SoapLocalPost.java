/*
 * Sends a SoapObject's bytes through LocalPost.post with a SOAPAction header and returns the reply
 * as a SoapObject.
 */
package com.selnolia.api.msgService;

import java.io.IOException;
import java.io.InputStream;

/**
 * Posts a SOAP message over HTTP with a SOAPAction header and reads the SOAP reply.
 */
public class SoapLocalPost extends LocalPost {

    private String soapAction;

    /**
     * A null soapAction sends an empty one.
     */
    public SoapLocalPost(String url, String soapAction) {
        super(url);
        this.soapAction = soapAction == null ? "" : soapAction;
    }

    public SoapObject postSoapObject(SoapObject request) throws IOException, SoapException {
        // The action is wrapped in double quotes, so urn:x is sent as "urn:x" and null as "". The
        // reply stream closes once the SoapObject is built.
        try (InputStream in = post(request.toByteArray(), DEFAULT_CONTENT_TYPE, "\"" + soapAction + "\"")) {
            return new SoapObject(in);
        }
    }
}
