/*
 * Contract for sending a request, either as a data bean or as a DOM document, with the MsgContext
 * saying where and how.
 */
package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;

import org.w3c.dom.Document;

/**
 * Sends a request to a message consumer and returns its reply.
 */
public interface MsgService {

    IData service(IData reqBean, MsgContext msgContext) throws MsgServiceException;

    Document service(Document doc, MsgContext msgContext) throws MsgServiceException;
}
