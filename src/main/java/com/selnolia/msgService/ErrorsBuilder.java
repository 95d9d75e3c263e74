/*
 * SAX handler that collects an Errors list from a reply message. An Errors start tag creates the
 * list and each Error start tag creates a fresh entry. The end tags of ErrorCode, ErrorMessage,
 * StackTrace and Description fill the current entry from getTextValue(). The Error end tag adds
 * the entry to the list and clears it.
 */
package com.selnolia.msgService;

import com.selnolia.api.msgService.Errors;
import com.selnolia.api.xml.SAXDispatchHandler;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ErrorsBuilder extends SAXDispatchHandler {

    private static Logger log = Logger.getLogger(ErrorsBuilder.class);

    private Errors errors;
    private com.selnolia.api.msgService.Error error;


    public ErrorsBuilder() {
        super();
    }


    public Errors getErrors() {
        return errors;
    }


    /**
     * Tags are matched on the qualified name, so a prefixed tag such as e:Error does not match.
     */
    public void handleStartElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        if (qName.equals("Errors")) {
           errors = new Errors();
        }
        else if (qName.equals("Error")) {
            error = new com.selnolia.api.msgService.Error();
        }
    }


    public void handleEndElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("ErrorCode")) {
            try {
                // Text "42" becomes 42L; non-numeric text is logged and leaves the code unset.
                error.setErrorCode(Long.valueOf(getTextValue()));
            }
            catch (NumberFormatException nfe) {
                log.error("Invalid error code in reply message [" + getTextValue() + "]");
                nfe.printStackTrace();
            }
        }
        else if (qName.equals("ErrorMessage")) {
            error.setErrorMessage(getTextValue());
        }
        else if (qName.equals("StackTrace")) {
            error.setStackTrace(getTextValue());
        }
        else if (qName.equals("Description")) {
            error.setDescription(getTextValue());
        }
        else if (qName.equals("Error")) {
            errors.add(error);
            error = null;
        }
        else if (qName.equals("Errors")) {
         // Do nothing
        }
    }


    public Object getContentModel() {
        return errors;
    }


    public static void main(String[] args) {
    }
}
