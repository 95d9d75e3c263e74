/*
 * A SAX handler that builds a ReplyMessage from a reply document. It hands sub-elements to builder
 * classes taken from a dispatch map and collects the models they return. startHandler creates a
 * fresh ReplyMessage for each parse. As each dispatched sub-element ends, endDispatch stores its
 * model as the message header, reply header, errors or a data bean, depending on the element name.
 * The dispatch map is static, built once on first construction and shared by all instances. It
 * maps MessageHeader, ReplyHeader, Errors and BusinessObject to builder classes resolved through
 * the object manager.
 */
package com.selnolia.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.Errors;
import com.selnolia.api.msgService.MessageHeader;
import com.selnolia.api.msgService.ReplyHeader;
import com.selnolia.api.msgService.ReplyMessage;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.DispatchConfig;
import com.selnolia.api.xml.SAXDispatchHandler;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReplyBuilder extends SAXDispatchHandler {

    private static Logger log = Logger.getLogger(ReplyBuilder.class);

    /**
     * Replaced on every startHandler, so a builder reused for another parse drops the previous
     * reply; it is null before the first parse.
     */
    private ReplyMessage replyMsg;
    private static HashMap dispatchMap;

    /**
     * The shared dispatch map is filled, if still empty, before this instance registers itself as
     * a dispatcher.
     */
    public ReplyBuilder() {
        initDispatchMap();
        addDispatcher(this);

    }

    public ReplyMessage getReplyMessage() {
        return replyMsg;
    }

    public void startHandler() {
        super.startHandler();
        replyMsg = new ReplyMessage();

    }

    public void endHandler() {
        super.endHandler();
    }

    public void startDispatch (String uri, String localName, String qName, Attributes atts) throws SAXException {
        super.startDispatch(uri, localName, qName, atts);
        println(">>> ReplyBuilder.startDispatch ["+qName+"]");
    }


    /**
     * The three header element names are matched exactly. Any other dispatched element, such as
     * BusinessObject, counts as a data bean only if its model is an IData; a null or other model
     * is skipped with a trace line.
     */
    public void endDispatch (String handlerElementName, Object model) throws SAXException {
        super.endDispatch(handlerElementName, model);
        println("<<< ReplyBuilder.endDispatch ["+handlerElementName+"]");

        if ("MessageHeader".equals(handlerElementName)) {
            replyMsg.setMessageHeader((MessageHeader)model);
        } else if ("ReplyHeader".equals(handlerElementName)) {
            replyMsg.setReplyHeader((ReplyHeader)model);
        } else if ("Errors".equals(handlerElementName)) {
            replyMsg.setErrors((Errors)model);
        }  else {
            if (model == null || !(model instanceof IData)) {
                println("+++ endDispatch - unknown content ["+model+"]");
                return;
            }
            replyMsg.setDataBean((IData)model);
        }

    }

    /**
     * Both element callbacks are empty, so elements not listed in the dispatch map add nothing to
     * the reply.
     */
    public void handleStartElement (String uri, String localName, String qName, Attributes atts) throws SAXException {
    }

    public void handleEndElement (String uri, String localName, String qName) throws SAXException {
    }

    public Object getContentModel() {
        return replyMsg;
    }

    public HashMap getDispatchMap() {
        return dispatchMap;
    }

    /**
     * Synchronized and checked under the lock, so concurrent first constructions build the map
     * only once.
     */
    private static synchronized void initDispatchMap() {
        if (dispatchMap == null) {
            dispatchMap = new HashMap();
            DispatchConfig dc = new DispatchConfig("MessageHeader",
                    getMappedClass("com.selnolia.msgService.MessageHeaderBuilder"));
            dispatchMap.put("MessageHeader", dc);

            dc = new DispatchConfig("ReplyHeader",
                    getMappedClass("com.selnolia.msgService.ReplyHeaderBuilder"));
            dispatchMap.put("ReplyHeader", dc);

            dc = new DispatchConfig("Errors",
                    getMappedClass("com.selnolia.msgService.ErrorsBuilder"));
            dispatchMap.put("Errors", dc);

            dc = new DispatchConfig("BusinessObject",
                    getMappedClass("com.selnolia.api.dataservices.IXMLBeanBuilder"));
            dispatchMap.put("BusinessObject", dc);

        }
    }

    /**
     * On an ObjMgrException the stack trace is printed and null is returned, so that entry's
     * DispatchConfig holds a null class.
     */
    private static Class getMappedClass(String className) {
        Class mappedClass = null;
        try {
            mappedClass = OMWrapper.getClass(className);
        } catch (ObjMgrException e) {
            e.printStackTrace();
        }
        return mappedClass;
    }

}
