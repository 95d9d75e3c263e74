/*
 * Sends a request message to a message consumer over LocalPost and turns the reply back into a
 * data bean. The IData form of service runs three stages in order. generateRequest wraps the bean
 * with a header that carries a fresh message ID and with the remote user's credentials, then
 * converts it to the target message category if needed. postRequest serializes the message and
 * posts it to the context's URL. processResponse converts the reply back and returns its first
 * data bean. The Document form of service runs only the posting stage. Message IDs come from one
 * static generator that all instances share and that is created on first use.
 */
package com.selnolia.msgService;

import com.selnolia.api.converter.Converter;
import com.selnolia.api.converter.ConverterException;
import com.selnolia.api.converter.ConverterFactory;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.IDGenerator;
import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.msgService.MessageHeader;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.msgService.RemoteUser;
import com.selnolia.api.msgService.ReplyMessage;
import com.selnolia.api.msgService.RequestMessage;
import com.selnolia.api.msgService.XMLMarshallingHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Implementation of the MsgService
 */
public class MsgServiceImpl implements MsgService {

    /**
     * _timerLog is a separately named logger that records wall-clock timestamps around each stage
     * at INFO level, so timing can be switched on apart from the debug dumps written to log.
     */
    private static final Logger log = Logger.getLogger(MsgServiceImpl.class);
    private static final Logger _timerLog = Logger.getLogger("com.selnolia.msgService.timer.MsgServiceImpl");

    private static final String DEFAULT_CONTENT_TYPE = "application/x-icc-xml";


    /**
     * Both names count as native in isNativeMsgCategory. The legacy name also stands in for a
     * missing source category in convertRequest, and it is the fixed target category when
     * responses are converted.
     */
    protected static final String DEFAULT_MESSAGE_CATEGORY = "Native";
    protected static final String LEGACY_DEFAULT_MESSAGE_CATEGORY = "Selnolia_4.0";

    /**
     * Shared by every instance and filled lazily by getMessageID under the class lock; once set,
     * it is never replaced.
     */
    protected static IDGenerator   idGen = null;

    public MsgServiceImpl() {
        super();
    }

    /**
     * Posts an already-built document and returns the raw reply. It does not assign a message ID,
     * convert the request or response, or check for an error reply.
     */
    public org.w3c.dom.Document service(org.w3c.dom.Document doc, MsgContext msgContext) throws MsgServiceException {
        if (_timerLog.isInfoEnabled()) {
            _timerLog.info("<<BEGIN:Post request [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }
        Document replyDoc = postRequest(doc, msgContext);
        if (_timerLog.isInfoEnabled()) {
            _timerLog.info(">>END: Post request [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }
        
        return replyDoc;
    }

    /**
     * Full round trip: any stage failing throws MsgServiceException and the later stages are
     * skipped. The result can be null when the reply carries no data bean.
     */
    public IData service(IData reqBean, MsgContext msgContext) throws MsgServiceException {
        
        if (_timerLog.isInfoEnabled()) {
            _timerLog.info("<<BEGIN:Generate request [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }
        Document reqDoc = generateRequest (reqBean, msgContext);
        if (_timerLog.isInfoEnabled()) {
            _timerLog.info(">>END:Generate request = [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }

        if (_timerLog.isInfoEnabled()) {
            _timerLog.info("<<BEGIN:Post request [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }
        Document replyDoc = postRequest(reqDoc, msgContext);
        if (_timerLog.isInfoEnabled()) {
            _timerLog.info(">>END: Post request [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }

        if (_timerLog.isInfoEnabled()) {
            _timerLog.info("<<BEGIN:Process response [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }
        IData replyBean = processResponse(replyDoc, msgContext);
        if (_timerLog.isInfoEnabled()) {
            _timerLog.info(">>END: Process response [messageType="+msgContext.getMessageType()+"] = "+System.currentTimeMillis());
        }

        return replyBean;
        
    }

    protected org.w3c.dom.Document generateRequest(IData reqBean, MsgContext msgContext) throws MsgServiceException {

        MessageHeader mh = createMessageHeader(msgContext);
        mh.setMessageID(getMessageID()); // assign message id 
        RemoteUser ru = createRemoteUser (msgContext);

        // build the request message
        RequestMessage rm = new RequestMessage(mh, ru, reqBean);
        Document reqDoc;
        try {
            reqDoc = rm.toDOM();
        }
        catch (SelnoliaParserException e) {
            e.printStackTrace();
            throw new MsgServiceException("Error generating request message", e);
        }

        // The request is dumped with the context's encoding both before and after conversion, so
        // the two forms can be compared in the debug log.
        if (log.isDebugEnabled()) {
            if (log.isDebugEnabled())
                log.debug("Generated Request Message:");
            if (log.isDebugEnabled())
                log.debug(DOMSerializer.DOMtoString(reqDoc, msgContext.getEncoding()));
        }

        // convert the message if needed
        Document convertedReq = null;
        try {
            // convertRequest hands back the same document when no conversion applies or no
            // outgoing converter is registered.
            convertedReq = convertRequest (reqDoc, msgContext);
        } catch (ConverterException e1) {
            e1.printStackTrace();
            throw new MsgServiceException("Error converting the request message", e1);
        }

        if (log.isDebugEnabled()) {
            if (log.isDebugEnabled())
                log.debug("Generated Request Message after conversion:");
            if (log.isDebugEnabled())
                log.debug(DOMSerializer.DOMtoString(convertedReq, msgContext.getEncoding()));
        }
        return convertedReq;

    }


    /**
     * A new LocalPost is made for each call from the context's URL. Any exception, runtime ones
     * included, is logged with that URL and wrapped in MsgServiceException.
     */
    protected org.w3c.dom.Document postRequest(org.w3c.dom.Document reqDoc, MsgContext msgContext) throws MsgServiceException {

        // post the request 
        Document respDoc = null;
        try {
            LocalPost localPost = new LocalPost(msgContext.getMsgURL());

            // set time-out value if needed
            int timeout = msgContext.getTimeout();
            // A timeout of 0 leaves LocalPost's own setting in place; any other value, negative
            // ones included, is passed on.
            if (timeout != 0)
                localPost.setRequestTimeout(new Integer(timeout));

            String contentType = msgContext.getContentType();
            String reqStr = DOMSerializer.DOMtoString(reqDoc, msgContext.getEncoding());

            // With a null or empty content type, the one-argument postString is used, so no
            // content type is passed explicitly.
            if (contentType != null && contentType.length() != 0)
                respDoc = localPost.postString(reqStr, contentType);
            else
                respDoc = localPost.postString(reqStr);
        }
        catch (Exception e) {
            // todo: add more specific exception handling (e.g, MisusageException)
            log.error("Posting message to "+msgContext.getMsgURL()+" failed", e);
            throw new MsgServiceException("Error posting the message to the message consumer", e);
        }

        // Unlike the request dumps, the response is serialized without the context's encoding.
        if (log.isDebugEnabled()) {
            if (log.isDebugEnabled())
                log.debug("Response message received:");
            if (log.isDebugEnabled())
                log.debug(DOMSerializer.DOMtoString(respDoc));
        }
        return respDoc;
    }


    /**
     * The reply is first converted back to the caller's source category. An error reply raises
     * MsgServiceException with no further detail; otherwise the first data bean is returned.
     */
    protected IData processResponse(Document replyDoc, MsgContext msgContext) throws MsgServiceException {

        // convert the response message to corresponding target message category
        Document convertedResponse = convertResponse (replyDoc, msgContext);

        // parse the response
        ReplyMessage rm = XMLMarshallingHelper.convertToReplyMessage(convertedResponse);
        if (rm.isErrorReply()) {
            // todo set MsgService specific error code
            throw new MsgServiceException("Received Error reply");
        }

        // return the bean
        List replyBeans = rm.getDataBeans();
        // Only the first of several beans is returned; a null or empty list gives null.
        if (replyBeans != null && replyBeans.size() >= 1) {
            return (IData)replyBeans.get(0);
        } else {
            return null;
        }
    }


    protected MessageHeader createMessageHeader(MsgContext context) {
        return new MessageHeader(context.getMessageType());
    }

    /**
     * User name, password and locale are all copied from the context.
     */
    protected RemoteUser createRemoteUser(MsgContext context) {
        RemoteUser ru = new RemoteUser(context.getRemoteUserName(), context.getRemotePassword());
        ru.setUserLocale(context.getLocale());
        return ru;
    }

    /**
     * Converts from the caller's source category to the context's message category, both
     * normalized by fixMsgCategoryName. Example: source "X" and target "x" need no conversion
     * because the comparison ignores case. With a null source and target "Y", the lookup is for
     * (messageType, "Selnolia_4.0", "Y"). The converter's output bytes are parsed into a new DOM.
     */
    protected org.w3c.dom.Document convertRequest (org.w3c.dom.Document doc, MsgContext context)
        throws ConverterException, MsgServiceException {

        //--- check if conversion is needed, if YES, find the corresponding converter and convert

        // get the message category of the target message
        String sourceMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getSourceMsgCategory());
        String targetMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getMessageCategory());

        // equalsIgnoreCase returns false for a null source, so a null source with a non-native
        // target goes on to the converter lookup.
        if (targetMsgCategory == null || isNativeMsgCategory(targetMsgCategory) ||
                targetMsgCategory.equalsIgnoreCase(sourceMsgCategory))
            return doc; // no conversion needed

        if (sourceMsgCategory == null)
            sourceMsgCategory = LEGACY_DEFAULT_MESSAGE_CATEGORY; // 4.0

        // get converter
        org.w3c.dom.Document convertedDoc = null;
        ConverterFactory cf = ConverterFactory.getConverterFactory ();
        if (log.isDebugEnabled())
            log.debug("Getting outgoing converter for msgType=" + context.getMessageType() + " & MsgCat=" +
                      targetMsgCategory);
        // The lookup uses the request's message type from the context.
        Converter converter = cf.getOutgoingConverter(context.getMessageType(), sourceMsgCategory, targetMsgCategory);

        if (converter != null) {
            converter.setSource(doc);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            converter.setTarget(out);
            try {
                converter.convert();
            } catch (ConverterException e) {
                throw new MsgServiceException("Error converting request message", e);
            }

            // The converter writes bytes to the buffer; they are reparsed so the caller gets a DOM
            // again.
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            XMLParser parser = new XMLParser();
            try {
                convertedDoc = parser.parse(in);

            } catch (SelnoliaParserException e) {
                throw new MsgServiceException("Error creating a valid request message (parse error after conversion)", e);
            }

        } else
            convertedDoc = doc;

        return convertedDoc;
    }

    /**
     * Runs in the reverse direction to convertRequest: the reply arrives in the context's message
     * category. It is left as is when that category is null, native, or equal to the source
     * category.
     */
    private org.w3c.dom.Document convertResponse(Document doc, MsgContext context) throws MsgServiceException {

        // get the message category of the target message
        String sourceMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getMessageCategory());
        String targetMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getSourceMsgCategory());

        if (sourceMsgCategory == null || isNativeMsgCategory(sourceMsgCategory) ||
                sourceMsgCategory.equalsIgnoreCase(targetMsgCategory))
            return doc; // no conversion needed

        // The type is read from the reply when present; otherwise it is derived from the request
        // type by getResponseMsgType.
        String msgType = getResponseMsgType(doc, context);
        ConverterFactory cf = ConverterFactory.getConverterFactory ();
        if (log.isDebugEnabled())
            log.debug("Getting incoming converter for msgType=" + msgType + " & MsgCat=" + sourceMsgCategory);
        // get converter
        Converter converter = null;
        try {
            // The target category passed is always the legacy name, whatever the context's source
            // category is.
            converter = cf.getIncomingConverter(msgType, sourceMsgCategory, LEGACY_DEFAULT_MESSAGE_CATEGORY); // todo: verify the from category
        } catch (ConverterException e1) {
            e1.printStackTrace();
            throw new MsgServiceException("Can't find converter to convert response message", e1);
        }

        // convert; with no converter the reply is parsed as received
        org.w3c.dom.Document convertedDoc = doc;
        if (converter != null) {
            converter.setSource(doc);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            converter.setTarget(out);
            try {
                converter.convert();
            } catch (ConverterException e) {
                throw new MsgServiceException("Error converting reponse message", e);
            }

            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            XMLParser parser = new XMLParser();
            try {
                convertedDoc = parser.parse(in);
            } catch (SelnoliaParserException e) {
                throw new MsgServiceException("Error creating a valid request message (parse error after conversion)", e);
            }

            // The converted message type is read only for the debug log.
            String convertedMsgType = XMLUtils.getValue(convertedDoc, "MessageType");
            if (log.isDebugEnabled())
                log.debug("Converted Message:" + convertedMsgType);

            if (log.isDebugEnabled()) {
                if (log.isDebugEnabled())
                    log.debug(DOMSerializer.DOMtoString(convertedDoc));
            }
        }

        return convertedDoc ;
    }

    /**
     * Prefers the reply's own MessageType value. Otherwise a trailing "Request" is swapped for
     * "Response": "GetQuoteRequest" becomes "GetQuoteResponse", and because lastIndexOf is used,
     * "RequestStatusRequest" becomes "RequestStatusResponse", while "Ping" stays "Ping". The
     * context's message type must be non-null when the reply has no MessageType.
     */
    protected String getResponseMsgType (Document doc, MsgContext context) {

        String msgType = XMLUtils.getValue(doc, "MessageType");
        if (msgType == null) {
            // guess response msg type
            String contextMsgType = context.getMessageType();

            // if not, most likely response msg type would be request msg type minus Request + "Response"
            if (!contextMsgType.endsWith("Request"))
                return contextMsgType;

            return contextMsgType.substring(0, contextMsgType.lastIndexOf("Request")) + "Response";
        }
        
        return msgType;
    }

    /**
     * The check ignores case, so "native" matches; null matches neither name and returns false.
     */
    protected boolean isNativeMsgCategory(String msgCategory) {
        if (!DEFAULT_MESSAGE_CATEGORY.equalsIgnoreCase(msgCategory) &&
            !LEGACY_DEFAULT_MESSAGE_CATEGORY.equalsIgnoreCase(msgCategory))
            return false;
        return true;
    }

    /**
     * static synchronized keeps creation to one generator and serializes generateID calls. A
     * generator mapped in the object manager is preferred; if none is mapped or lookup fails,
     * RandomIDGenerator is used instead.
     */
    protected static synchronized String getMessageID() {
        // Late initialization
        if (idGen == null) {
            // Try to get a MessageIDGenerator
            if (OMWrapper.isObjectMapped(IDGenerator.class)) {
                try {
                    idGen = (IDGenerator)OMWrapper.getObject(IDGenerator.class);
                }
                catch (ObjMgrException ome) {
                    // If we can't, use a random number
                    idGen = new RandomIDGenerator();
                }
            }
            else {
                idGen = new RandomIDGenerator();
            }
            // init runs once, right after the generator is created, before the first ID is
            // generated.
            idGen.init();
        }
        return idGen.generateID();
    }
}
