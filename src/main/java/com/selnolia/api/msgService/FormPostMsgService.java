/*
 * Adds to MsgService a setter for the name of the form parameter that carries the data.
 */
package com.selnolia.api.msgService;

/**
 * A MsgService that posts the request as one field of a form.
 */
public interface FormPostMsgService extends MsgService {

    void setParamNameForData(String paramName) throws MsgServiceException;
}
