/*
 * Runs the request generation inherited from FormPostMsgServiceImpl and, at debug level, logs the
 * serialized request in the context's encoding, but never posts it. service always returns null,
 * and the logger sits under the SYNC. category prefix.
 */
package com.selnolia.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.xml.DOMSerializer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class DummyFormPostMsgServiceImpl extends FormPostMsgServiceImpl {
    private static final Logger log = Logger.getLogger(
        "SYNC." + DummyFormPostMsgServiceImpl.class.getName());


    public IData service(IData reqBean, MsgContext msgContext) throws MsgServiceException {
        Document reqDoc = generateRequest(reqBean, msgContext);
        if(log.isDebugEnabled()) {
            log.debug("Generated Request Document:");
            log.debug(DOMSerializer.DOMtoString(reqDoc, msgContext.getEncoding()));
        }
      return null;
    }

}
