package com.selnolia.msgService;

import com.selnolia.api.converter.Converter;
import com.selnolia.api.converter.ConverterException;
import com.selnolia.api.converter.ConverterFactory;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.MessageHeader;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.msgService.RemoteUser;
import com.selnolia.api.msgService.ReplyMessage;
import com.selnolia.api.msgService.RequestMessage;
import com.selnolia.api.msgService.SoapLocalPost;
import com.selnolia.api.msgService.SoapObject;
import com.selnolia.api.msgService.XMLMarshallingHelper;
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
 * Implementation of the {@link com.selnolia.api.msgService.MsgService} interface
 * that uses SOAP as the remote procedure call mechanism.
 */
public class SoapMsgServiceImpl implements MsgService
{
   /**
    * Logger shared by all instances; the repeated isDebugEnabled checks below keep DOM
    * serialization off unless debug logging is enabled.
    */
   private static final Logger log = Logger.getLogger(SoapMsgServiceImpl.class);

   private static final String DEFAULT_CONTENT_TYPE = "text/xml";
   private static final String DEFAULT_MESSAGE_CATEGORY = "Native";
   private static final String LEGACY_DEFAULT_MESSAGE_CATEGORY = "Selnolia_4.0";
   private static final String SOAP_HEADER_SUFFIX = "Header";

   /**
    * Builds the header and body, posts them to the context's URL, then unwraps the reply. Every
    * failure reaches the caller as MsgServiceException.
    */
   public IData service(IData reqBean, MsgContext msgContext) throws MsgServiceException
   {
      SoapObject soapReq = generateSoapRequest(reqBean, msgContext);
      SoapObject soapResp = postRequest(soapReq, msgContext);
      IData replyBean = processResponse(soapResp, msgContext);

      return replyBean;
   }

   /**
    * The Document-in, Document-out form always throws; only the IData form is supported.
    */
   public Document service(Document doc, MsgContext msgContext) throws MsgServiceException
   {
      throw new MsgServiceException("Operation not supported");
   }

   /**
    * Customization(s) can be done at this level.
    */
   protected SoapObject generateSoapRequest(IData reqBean, MsgContext msgContext) throws MsgServiceException
   {
      // Both parts come from generateRequest; the header uses a cloned context with a different
      // message type.
      Document reqDoc = generateRequest(reqBean, msgContext);
      Document hdrDoc = generateHeader(reqBean, msgContext);

      SoapObject soapReq = new SoapObject(hdrDoc, reqDoc);

      return soapReq;
   }
   /**
    * Customization(s) can be done at this level.
    */
   protected Document generateRequest(IData reqBean, MsgContext msgContext) throws MsgServiceException
   {
      MessageHeader mh = createMessageHeader(msgContext);
      RemoteUser ru = createRemoteUser(msgContext);
      RequestMessage rm = new RequestMessage(mh, ru, reqBean);

      Document reqDoc;
      try
      {
         reqDoc = rm.toDOM();
      }
      catch (SelnoliaParserException e)
      {
         e.printStackTrace();
         throw new MsgServiceException("Error generating request message[" 
                                       + msgContext.getMessageType() + "]", e);
      }

      if (log.isDebugEnabled())
      {
         if (log.isDebugEnabled())
         {
            log.debug("Generated Request Message [" + msgContext.getMessageType() + "]:");
         }
         if (log.isDebugEnabled())
         {
            log.debug(DOMSerializer.DOMtoString(reqDoc, msgContext.getEncoding()));
         }
      }

      Document convertedReq = null;
      try
      {
         convertedReq = convertRequest(reqDoc, msgContext);
      }
      catch (ConverterException e1)
      {
         e1.printStackTrace();
         throw new MsgServiceException("Error converting the request message ["
                                       + msgContext.getMessageType() + "]", e1);
      }

      if (log.isDebugEnabled())
      {
         if (log.isDebugEnabled())
         {
            log.debug("Generated Request Message after conversion [" 
                      + msgContext.getMessageType() + ":");
         }
         if (log.isDebugEnabled())
         {
            log.debug(DOMSerializer.DOMtoString(convertedReq, msgContext.getEncoding()));
         }
      }

      return convertedReq;
   }
   /**
    * Customization(s) can be done at this level.
    */
   protected Document generateHeader(IData reqBean, MsgContext msgContext) throws MsgServiceException
   {
      MsgContext hdrMsgContext = null;
      try
      {
         // Cloning keeps the header's message type change out of the caller's context, so the body
         // and the response lookup still use the original type.
         hdrMsgContext = (MsgContext) msgContext.clone();
      }
      catch (CloneNotSupportedException cnse)
      {
         throw new MsgServiceException("Error cloning the MsgContext", cnse);
      }

      // For example, "OrderRequest" becomes "OrderRequestHeader".
      hdrMsgContext.setMessageType(getSoapHeaderMsgType(msgContext.getMessageType()));

      Document headerDoc = generateRequest(reqBean, hdrMsgContext);

      return headerDoc;
   }
   /**
    * Customization(s) can be done at this level.
    */
   protected SoapObject postRequest(SoapObject soapReq, MsgContext msgContext) throws MsgServiceException
   {
      SoapObject soapResp = null;
      try
      {
         SoapLocalPost iccPost = new SoapLocalPost(msgContext.getMsgURL(), null);
         soapResp = iccPost.postSoapObject(soapReq);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new MsgServiceException("Error posting SOAP message", e);
      }

      return soapResp;
   }
   /**
    * Customization(s) can be done at this level.
    */
   protected IData processResponse(SoapObject soapResp, MsgContext msgContext) 
      throws MsgServiceException
   {
      // take the body part of the soap message
      Document replyDoc = soapResp.getBodyPart();
      if (log.isDebugEnabled())
      {
         if (log.isDebugEnabled())
         {
            log.debug("Body part of soap response:\n" 
                      + DOMSerializer.DOMtoString(replyDoc, msgContext.getEncoding()));
         }
      }
      // The reply is converted before parsing because convertToReplyMessage reads the
      // Selnolia_4.0 form.
      Document convertedResponse = convertResponse(replyDoc, msgContext);
      if (log.isDebugEnabled())
      {
         if (log.isDebugEnabled())
         {
            log.debug("Converted Response:\n" 
                      + DOMSerializer.DOMtoString(convertedResponse));
         }
      }

      ReplyMessage rm = XMLMarshallingHelper.convertToReplyMessage(convertedResponse);

      if (log.isDebugEnabled())
      {
         if (log.isDebugEnabled())
         {
            log.debug("ReplyMessage:\n" + rm.toXML());
         }
      }
      // An error reply throws, and no beans are returned.
      if (rm.isErrorReply())
      {
         throw new MsgServiceException("Received Error reply");
      }

      List replyBeans = rm.getDataBeans();
      // A reply with no beans gives null rather than an exception. Only the first bean is
      // returned; any others are dropped.
      if (replyBeans == null || replyBeans.size() < 1)
      {
         return null;
      }
      return (IData) replyBeans.get(0);
   }

   /**
    * Customization(s) can be done at this level.
    */
   protected MessageHeader createMessageHeader(MsgContext context)
   {
      return new MessageHeader(context.getMessageType());
   }
   /**
    * Customization(s) can be done at this level.
    */
   protected RemoteUser createRemoteUser(MsgContext context)
   {
      RemoteUser ru = new RemoteUser(context.getRemoteUserName(),
                                     context.getRemotePassword());
      ru.setUserLocale(context.getLocale());

      return ru;
   }

   /**
    * Customization(s) can be done at this level.
    */
   protected Document convertRequest(Document doc, MsgContext context) 
      throws ConverterException, MsgServiceException
   {
      String sourceMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getSourceMsgCategory());
      String targetMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getMessageCategory());

      // The request is sent unchanged if the target is unset, is Native or Selnolia_4.0 in any
      // case, or equals the source ignoring case. A null source never equals the target here.
      if ((targetMsgCategory == null) || isNativeMsgCategory(targetMsgCategory) ||
          (targetMsgCategory.equalsIgnoreCase(sourceMsgCategory)))
         return doc;

      // The Selnolia_4.0 default is applied only after the check above, so it does not affect
      // whether conversion is skipped.
      if (sourceMsgCategory == null)
         sourceMsgCategory = LEGACY_DEFAULT_MESSAGE_CATEGORY;

      Document convertedDoc = null;

      ConverterFactory cf = ConverterFactory.getConverterFactory();
      if (log.isDebugEnabled())
      {
         log.debug("Getting outgoing converter for msgType=" + context.getMessageType() + " & MsgCat=" + targetMsgCategory);
      }
      Converter converter = cf.getOutgoingConverter(context.getMessageType(), sourceMsgCategory, targetMsgCategory);

      // With no registered converter, the request goes out as built.
      if (converter != null)
      {
         converter.setSource(doc);
         XMLParser parser = new XMLParser();
         try
         {
            // The converter fills a new empty document.
            convertedDoc = parser.newDocument();
         }
         catch (SelnoliaParserException e)
         {
            e.printStackTrace();
            throw new MsgServiceException("Error creating new document", e);
         }
         converter.setTarget(convertedDoc);
         converter.convert();
      }
      else
      {
         convertedDoc = doc;
      }

      return convertedDoc;
   }
   /**
    * Converts the reply Document from the message category associated with the
    * service to the {@link #LEGACY_DEFAULT_MESSAGE_CATEGORY Selnolia_4.0} message
    * category so that the Reply message can be parsed.
    */
   private Document convertResponse(Document doc, MsgContext context) throws MsgServiceException
   {
      // Since this is a response message, reverse the message categories
      String sourceMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getMessageCategory());
      // Categories are reversed for the reply. The converter target below is always Selnolia_4.0,
      // whatever the source category was.
      String targetMsgCategory = MsgServiceUtil.fixMsgCategoryName(context.getSourceMsgCategory());
      if ((sourceMsgCategory == null) || isNativeMsgCategory(sourceMsgCategory) ||
          (sourceMsgCategory.equalsIgnoreCase(targetMsgCategory)))
         return doc;

      // The converter is looked up by the reply type, not the request type.
      String msgType = getResponseMsgType(doc, context);

      ConverterFactory cf = ConverterFactory.getConverterFactory();

      if (log.isDebugEnabled())
      {
         log.debug("Getting incoming converter for msgType=" + msgType + " & MsgCat=" + sourceMsgCategory);
      }
      Converter converter = null;
      try
      {
         converter = cf.getIncomingConverter(msgType, sourceMsgCategory, LEGACY_DEFAULT_MESSAGE_CATEGORY);
      }
      catch (ConverterException e1)
      {
         e1.printStackTrace();
         throw new MsgServiceException("Can't convert response message", e1);
      }

      // With no converter the reply is parsed as received.
      Document convertedDoc = doc;
      if (converter != null)
      {
         converter.setSource(doc);
         // Output is buffered as bytes and then parsed into a DOM. A ConverterException fails the
         // reply.
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         converter.setTarget(out);
         try
         {
            converter.convert();
         }
         catch (ConverterException e)
         {
            e.printStackTrace();
            throw new MsgServiceException("Error converting reponse message", e);
         }

         ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
         XMLParser parser = new XMLParser();
         try
         {
            convertedDoc = parser.parse(in);
         }
         catch (SelnoliaParserException e)
         {
            // Logged at info so that the raw output is visible even with debug logging off.
            log.info("Raw converted response:\n" + out.toString());
            e.printStackTrace();
            throw new MsgServiceException("Error converting reponse message", e);
         }
         String convertedMsgType = XMLUtils.getValue(convertedDoc, "MessageType");
         if (log.isDebugEnabled())
         {
            log.debug("Converted Message:" + convertedMsgType);
         }
         if (log.isDebugEnabled())
         {
            if (log.isDebugEnabled())
            {
               log.debug(DOMSerializer.DOMtoString(convertedDoc));
            }
         }
      }
      return convertedDoc;
   }
   /**
    * Determine the message type of the incoming reply. The default assumes that the
    * reply message type = request message type with Request replaced with Reply.
    */
   protected String getResponseMsgType(Document doc, MsgContext context)
   {
      String msgType = null;
      String contextMsgType = context.getMessageType();
      // Only a trailing "Request" is replaced. "OrderRequest" gives "OrderReply",
      // "RequestStatusRequest" gives "RequestStatusReply", and "OrderInquiry" is kept as is.
      if (!contextMsgType.endsWith("Request"))
      {
         msgType = contextMsgType;
      }
      else
      {
         msgType = contextMsgType.substring(0, contextMsgType.lastIndexOf("Request")) + "Reply";
      }
      return msgType;
   }
   /**
    * Returns true if the msgCategory is one of Native or Selnolia_4.0
    * @param msgCategory the message category to check
    * @return boolean
    */
   protected boolean isNativeMsgCategory(String msgCategory)
   {
      // The comparison ignores case. A null category returns false.
      if (!DEFAULT_MESSAGE_CATEGORY.equalsIgnoreCase(msgCategory) &&
          !LEGACY_DEFAULT_MESSAGE_CATEGORY.equalsIgnoreCase(msgCategory))
      {
         return false;
      }
      else
      {
         return true;
      }
   }
   /**
    * This is the message type that the client will use to retrieve the SOAP Header request. The message type
    * is based on the message type of the parent message.
    */
   protected String getSoapHeaderMsgType(String msgType)
   {
      return msgType + SOAP_HEADER_SUFFIX;
   }
}
