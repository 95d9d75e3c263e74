/*
 * Sends a byte body with HTTP POST to a fixed URL and returns the reply body as a stream.
 * postString encodes the message as UTF-8, posts it and parses the reply into a DOM Document. A
 * timeout, when set, applies to both connecting and reading, and subclasses reuse post to add a
 * SOAPAction header.
 */
package com.selnolia.api.msgService;

import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

/**
 * Posts a message to a URL over HTTP and reads the reply.
 */
public class LocalPost {

    protected static final String DEFAULT_CONTENT_TYPE = "text/xml; charset=UTF-8";

    private String url;
    /**
     * Null leaves the connection's own timeout settings untouched.
     */
    private Integer requestTimeout;

    public LocalPost(String url) {
        this.url = url;
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public void setRequestTimeout(Integer millis) {
        this.requestTimeout = millis;
    }

    public Document postString(String message) throws IOException, SelnoliaParserException {
        return postString(message, DEFAULT_CONTENT_TYPE);
    }

    /**
     * Posts the message and parses the reply body.
     */
    public Document postString(String message, String contentType) throws IOException, SelnoliaParserException {
        // The body is always UTF-8 whatever contentType says, and try-with-resources closes the
        // reply stream once parsing ends.
        try (InputStream in = post(message.getBytes(StandardCharsets.UTF_8), contentType, null)) {
            return new XMLParser().parse(in);
        }
    }

    /**
     * Returns the reply body; a status other than 2xx throws.
     */
    protected InputStream post(byte[] body, String contentType, String soapAction) throws IOException {
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        if (requestTimeout != null) {
            con.setConnectTimeout(requestTimeout.intValue());
            con.setReadTimeout(requestTimeout.intValue());
        }
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", contentType);
        if (soapAction != null)
            con.setRequestProperty("SOAPAction", soapAction);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        int status = con.getResponseCode();
        // Integer division keeps the hundreds digit: 204 passes, while 302 and 404 throw.
        if (status / 100 != 2)
            throw new IOException("HTTP status " + status + " from " + url);
        // The caller owns the returned stream and must close it.
        return con.getInputStream();
    }
}
