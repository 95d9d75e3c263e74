/*
 * Checks JMSMsgServiceImpl against an in-VM ActiveMQ broker. A configured service sends the
 * generated request as one text message to the queue it looks up through JNDI, and returns null.
 * It fails with a distinct message for a queue JNDI does not know, and also when configureJMS was
 * never called.
 */
package com.selnolia.msgService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgServiceException;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class JMSMsgServiceImplTest {

    static final String ICF = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    /**
     * A non-persistent vm broker lives inside this JVM, and its messages are gone once it stops.
     */
    static final String BROKER = "vm://localhost?broker.persistent=false";

    static MsgContext context(String queueName) {
        // Reuses MsgServiceImplTest's fixture with no URL and no category.
        MsgContext ctx = MsgServiceImplTest.context(null, null);
        ctx.setQueueName(queueName);
        return ctx;
    }

    @Test
    public void sendsTheRequestAsATextMessage() throws Exception {
        // the consumer's connection keeps the embedded broker up between the sends
        Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("quotes"));

            JMSMsgServiceImpl service = new JMSMsgServiceImpl();
            service.configureJMS(ICF, "ConnectionFactory", BROKER);
            // The dynamicQueues/ prefix lets ActiveMQ's JNDI context supply the queue quotes on
            // lookup, which is the queue the consumer listens on. The send is one-way, so the
            // result is null.
            assertNull(service.service(MsgServiceImplTest.bean(), context("dynamicQueues/quotes")));

            // Waits up to 5000 ms. If nothing arrives, receive returns null and getText throws
            // NullPointerException, which fails the test.
            String text = ((TextMessage)consumer.receive(5000)).getText();
            assertTrue(text, text.contains("<MessageType>QuoteRequest</MessageType>"));
            assertTrue(text, text.contains("<BusinessObject><Symbol>ABC</Symbol><Quantity>10</Quantity></BusinessObject>"));
            // A second short receive that finds nothing proves that exactly one message was sent.
            assertNull(consumer.receive(200));

            try {
                // A plain name without the dynamicQueues/ prefix is not bound in JNDI, so the
                // lookup fails.
                service.service(MsgServiceImplTest.bean(), context("noSuchQueue"));
                fail("sent to a queue that JNDI does not know");
            }
            catch (MsgServiceException e) {
                // The expected message ends with a trailing space.
                assertEquals("Cannot obtain Queue reference ", e.getMessage());
            }
        }
        finally {
            connection.close();
        }
    }

    @Test
    public void serviceNeedsConfigureJMS() {
        try {
            new JMSMsgServiceImpl().service(MsgServiceImplTest.bean(), context("dynamicQueues/quotes"));
            fail("sent without configureJMS");
        }
        catch (MsgServiceException e) {
            assertEquals("JMS is not configured", e.getMessage());
        }
    }
}
