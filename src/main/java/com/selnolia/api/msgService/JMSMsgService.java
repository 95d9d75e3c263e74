/*
 * Adds to MsgService one call that takes three JMS configuration strings.
 */
package com.selnolia.api.msgService;

/**
 * A MsgService that sends on a JMS queue found through JNDI.
 */
public interface JMSMsgService extends MsgService {

    void configureJMS(String icf, String qcf, String url) throws MsgServiceException;
}
