/*
 * Sends a request document as a form-style post. postRequest serializes the document in the
 * context's encoding and stores it as a context attribute under the name set by
 * setParamNameForData. It then turns all context attributes into a URL-encoded string, posts that
 * string through LocalPost and returns the parsed reply. setParamNameForData has to be called
 * before posting, and the stored attribute stays on the context afterwards.
 */
package com.selnolia.msgService;

import com.selnolia.api.msgService.FormPostMsgService;
import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.xml.DOMSerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class FormPostMsgServiceImpl extends com.selnolia.msgService.MsgServiceImpl 
        implements FormPostMsgService {

    private static final Logger log = 
            Logger.getLogger(FormPostMsgServiceImpl.class);
    private String dataParamName = null;

    protected Document postRequest(Document reqDoc, MsgContext msgContext) 
        throws MsgServiceException{
        
        Document respDoc = null;
        try {
            LocalPost localPost = new LocalPost(msgContext.getMsgURL());
            
            final int timeout = msgContext.getTimeout();
            
            // A timeout of zero sets nothing and leaves LocalPost's own default.
            if (timeout != 0) {
                localPost.setRequestTimeout( new Integer(timeout) );
            }
            
            String contentType = msgContext.getContentType();
            
            String dataContents = DOMSerializer.DOMtoString(reqDoc, 
                    msgContext.getEncoding());
            
            msgContext.setAttribute(dataParamName, dataContents);
            
            String reqStr = generatePostString(msgContext);
            // A null or empty content type posts with LocalPost's default.
            if(contentType != null && contentType.length() != 0) {
                respDoc = localPost.postString(reqStr, contentType);
            }
            else {  
                respDoc = localPost.postString(reqStr);
            }
        }
        catch(Exception e) {
            // Any failure, including an unsupported encoding, is wrapped together with the target
            // URL.
            throw new MsgServiceException("Error posting the message to " + 
                    msgContext.getMsgURL(), e);
        }
        if(log.isDebugEnabled()) { 
            log.debug("Response message received:");
            log.debug(DOMSerializer.DOMtoString(respDoc));
        }
        
        return respDoc;
    }
    
    /**
     * Joins every context attribute as key=value pairs separated by &, in the map's iteration
     * order; only the values are URL-encoded. Example: a -> "x y" and data -> "<r/>" in UTF-8 give
     * a=x+y&data=%3Cr%2F%3E.
     */
    private String generatePostString(MsgContext msgContext) 
            throws IOException{

        StringBuffer postData = new StringBuffer();
        
        Map attrMap = msgContext.getAttributes();
        
        String encoding = msgContext.getEncoding();
        
        Set s = attrMap.entrySet();
        Iterator itr = s.iterator();
        int i = -1;
        while(itr.hasNext()) {
            // The counter starts at -1, so the first pair gets no leading &.
            if(++i > 0) postData.append("&");
            
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String)entry.getKey();
            String val = (String)entry.getValue();

            addParameter(key, val, encoding, postData);
        }
        return postData.toString();
    }
    public static void addParameter(String key, String value, String encoding, StringBuffer postData) throws UnsupportedEncodingException {
        postData.append(key);
        postData.append("=");
        postData.append(URLEncoder.encode(value, encoding));
    }
    
    public void setParamNameForData(String paramName) throws 
            MsgServiceException{
        
        this.dataParamName = paramName;
    }
}
