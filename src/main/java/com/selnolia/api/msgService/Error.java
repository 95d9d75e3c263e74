/*
 * Holds one error's fields and writes them as an Error element when ReplyMessage.toXML builds its
 * output.
 */
package com.selnolia.api.msgService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One error of an error reply.
 */
public class Error {

    private Long errorCode;
    private String errorMessage;
    /**
     * description and stackTrace have no getters, so only toElement reads them.
     */
    private String description;
    private String stackTrace;

    public Long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Long errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Children come in the order ErrorCode, ErrorMessage, Description, StackTrace, and a null
     * field is left out. The code goes through toString, so code 500 is written as the text 500.
     */
    Element toElement(Document doc) {
        Element e = doc.createElement("Error");
        RequestMessage.appendText(e, "ErrorCode", errorCode);
        RequestMessage.appendText(e, "ErrorMessage", errorMessage);
        RequestMessage.appendText(e, "Description", description);
        RequestMessage.appendText(e, "StackTrace", stackTrace);
        return e;
    }
}
