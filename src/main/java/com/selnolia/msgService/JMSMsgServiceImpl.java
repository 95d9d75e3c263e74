/*
 * Sends request documents as JMS text messages to a queue found through JNDI. configureJMS must
 * run first: it builds the initial context and looks up the queue connection factory, keeps both
 * for later calls, and only then does service accept requests. service generates the request,
 * posts it and returns null, since no reply is read. Each post opens its own connection and
 * session, sends one message and closes the connection. Start and end times of both steps go to a
 * separate timer logger.
 */
package com.selnolia.msgService;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.JMSMsgService;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.xml.DOMSerializer;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class JMSMsgServiceImpl extends MsgServiceImpl 
        implements JMSMsgService{

    private static final Logger _log =
            Logger.getLogger(JMSMsgServiceImpl.class);
    private static final Logger _timerLog =
            Logger.getLogger("com.selnolia.msgService.timer.JMSMsgServiceImpl");
    private QueueConnectionFactory _qcFactory;
    private Context _ctx;
    /**
     * Set to true only after both JNDI steps in configureJMS succeed.
     */
    private boolean _isConfigured = false;
    
    /**
     * Any failure, checked or not, is logged and rethrown as a MsgServiceException that carries
     * only its message.
     */
    public void configureJMS(String icf, String qcf, String url) 
        throws MsgServiceException {
        try {
            _ctx = getInitialContext(icf, url);
            if ( _log.isDebugEnabled() ) {
                _log.debug("Got initial Directory Context" );
            }
            if ( _log.isDebugEnabled() )
            _log.debug("QCFLookUp is: " + qcf);
            
            _qcFactory = getConnectionFactoryFromJNDI(qcf);
            _isConfigured = true;
        }
        catch (Throwable t) {
            _log.error("Error during JMS initialization", t);
            throw new MsgServiceException(t.getMessage());
        }
    }

    /**
     * Builds the JNDI context from the given factory class name and provider URL.
     */
    private InitialContext getInitialContext(String icf, String url) throws MsgServiceException
    {
        InitialContext ictx = null;
        Hashtable environment = new Hashtable();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, icf);
        environment.put(Context.PROVIDER_URL, url   );

        // Referrals raise an exception instead of being followed
        environment.put(Context.REFERRAL,"throw");
        try {
            ictx = new InitialContext(environment);
        } catch (NamingException e) {
            throw new MsgServiceException("Cannot create initial context",e);
        }
        return ictx;
    }


    /**
     * Reads _ctx, so it can only work after getInitialContext has set the context.
     */
    private QueueConnectionFactory getConnectionFactoryFromJNDI(String name)
        throws MsgServiceException
    {
        QueueConnectionFactory factory = null;
        try
        {
            factory = (QueueConnectionFactory)_ctx.lookup(name);
            if(_log.isDebugEnabled())
            _log.debug("Retrieved Queue Connection Factory: " +
                       name + " from JNDI");
        }
        catch(NamingException e)
        {
            throw new MsgServiceException
               ("Cannot obtain Connection Factory from JNDI", e);
        }
        return factory;
    }
   
    /**
     * Looked up on every post, so each message context can name a different queue.
     */
    private Queue getQueueFromJNDI(String qName) throws MsgServiceException
    {
        Queue queue = null;
        try
        {
            queue = (Queue)_ctx.lookup(qName);
            if(_log.isDebugEnabled())
            _log.debug("Retrieved Queue: " + qName + " from JNDI");
        }
        catch(NamingException e)
        {
            throw new MsgServiceException("Cannot obtain Queue reference ", e);
        }

        return queue;
    }

     /**
      * Each BEGIN and END line logs System.currentTimeMillis(), so the difference within a pair
      * gives that step's duration in milliseconds.
      */
     public IData service(IData reqBean, MsgContext msgContext) throws MsgServiceException {
         if(!_isConfigured)
            throw new MsgServiceException("JMS is not configured");

        if(_timerLog.isInfoEnabled())
            _timerLog.info("<<BEGIN:Generate request [messageType=" + 
                msgContext.getMessageType() + "] = " +
                System.currentTimeMillis());
         Document reqDoc = generateRequest(reqBean, msgContext);
        if(_timerLog.isInfoEnabled())
            _timerLog.info(">>END:Generate request [messageType=" + 
                msgContext.getMessageType() + "] = " +
                System.currentTimeMillis());

        if(_timerLog.isInfoEnabled())
            _timerLog.info("<<BEGIN:Post request [messageType=" + 
            msgContext.getMessageType() + "] = " +   System.currentTimeMillis());

        postRequest(reqDoc,msgContext);
        if(_timerLog.isInfoEnabled())        
            _timerLog.info(">>END: Post request [messageType=" + 
                msgContext.getMessageType() + "] = " +
                System.currentTimeMillis());
            
        return null;
     }
     
     /**
      * Always returns null, because a queue send yields no reply document. A failed queue lookup
      * propagates as MsgServiceException without the JMS diagnostics below.
      */
     protected Document postRequest(Document reqDoc, MsgContext msgContext) throws 
             MsgServiceException {
        Queue queue  = null;
        QueueSender queueSender  = null;
        TextMessage message  = null;
        QueueConnection qConnection = null;
        QueueSession  qSession   = null;
        try
        {
            qConnection = _qcFactory.createQueueConnection();
            // assertLog only logs an error when the condition is false; it does not stop
            // execution.
            _log.assertLog( null != qConnection, "QueueConnectionFactory gave a null queue connection");

            // Non-transacted session with automatic acknowledgement, so the send takes effect
            // without a commit.
            qSession = qConnection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
            _log.assertLog( null != qSession, "QConnection gave a null queue session" );

            queue = getQueueFromJNDI(msgContext.getQueueName());

            queueSender = qSession.createSender(queue);
            message     = qSession.createTextMessage();

            String text = DOMSerializer.DOMtoString(reqDoc, msgContext.getEncoding());
            if(_log.isDebugEnabled())
                _log.debug("Text Message body: "+ text);
            message.setText(text);

            queueSender.send(message);

        }
        catch(JMSException e)
        {
            // Logs the JNDI factory, the provider URL and the queue name to help locate the
            // failure. A problem while gathering them is logged and does not hide the original
            // JMSException.
            _log.error("JMSException " + e + " has occurred while trying to send a Sync event");

            Hashtable env = null;
            try
            {
                env = _ctx.getEnvironment();
                if(env != null)
                {
                    String icf = (String)env.get(Context.INITIAL_CONTEXT_FACTORY);
                    String url = (String)env.get(Context.PROVIDER_URL);
                    String qName = null;

                    // queue is still null when the failure came from creating the connection or
                    // the session.
                    if(queue != null) {
                        qName = queue.getQueueName();
                    }

                    _log.error("JMS Configuration information for which an error has occurred");
                    _log.error("INITIAL_CTX_FACTORY = " + icf +
                                  "Provider URL = " + url +
                                  "Queue name = " + qName);
                }
            }
            catch(Exception ne)
            {
               _log.error("Exception while trying to glean more information on JMS failure", ne);
            }


            throw new MsgServiceException(e);
        }
        finally {
            // Closing the connection also closes the session and sender created from it, on
            // success and on failure.
            if(qConnection != null) {            
                try {
                    qConnection.close();
                }
                catch(JMSException e) {
                    // A close failure is logged at debug level only, so it never replaces the
                    // return value or the original exception.
                    if(_log.isDebugEnabled())
                        _log.debug(e, e);                    
                }
            }
        }
        return null;
     }
     
}
