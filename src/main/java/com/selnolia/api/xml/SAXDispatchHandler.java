/*
 * Forms a tree of SAX handlers: a parent forwards every event to its single active child until the
 * dispatched element closes, then reads the child's content model. Subclasses supply
 * getDispatchMap, the handle methods and getContentModel. The child, childElement, childDepth and
 * text state belongs to each instance.
 */
package com.selnolia.api.xml;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that hands the events of selected elements to other handlers. When an element named
 * in a registered dispatch map starts, a new instance of its handler class receives every event up
 * to and including the element's end; its content model is then passed to endDispatch. All other
 * elements go to handleStartElement and handleEndElement.
 */
public abstract class SAXDispatchHandler extends DefaultHandler {

    private static final Logger log = Logger.getLogger(SAXDispatchHandler.class);

    /**
     * Maps element names to DispatchConfigs and is filled only through addDispatcher.
     */
    private HashMap dispatchers = new HashMap();
    private SAXDispatchHandler child;
    private String childElement;
    /**
     * Counts open elements with the dispatched name, so a nested element of the same name doesn't
     * end the dispatch early.
     */
    private int childDepth;
    /**
     * Cleared at each start tag this handler handles itself, so it holds only the text since then.
     */
    private StringBuffer text = new StringBuffer();

    /**
     * Maps element names to DispatchConfigs; null when the handler dispatches nothing.
     */
    public HashMap getDispatchMap() {
        // Default of no dispatching; addDispatcher reads this from the handler passed in.
        return null;
    }

    public void addDispatcher(SAXDispatchHandler handler) {
        HashMap map = handler.getDispatchMap();
        if (map != null)
            dispatchers.putAll(map);
    }

    public abstract Object getContentModel();

    public abstract void handleStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException;

    public abstract void handleEndElement(String uri, String localName, String qName) throws SAXException;

    public void startHandler() {
    }

    public void endHandler() {
    }

    public void startDispatch(String uri, String localName, String qName, Attributes atts) throws SAXException {
        DispatchConfig dc = (DispatchConfig)dispatchers.get(qName);
        try {
            // A new child is made for each dispatched element, so no state carries over between
            // elements.
            child = (SAXDispatchHandler)dc.getHandlerClass().getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new SAXException("Can't create the handler for [" + dc.getElementName() + "]", e);
        }
        childElement = qName;
        childDepth = 1;
        child.startHandler();
        // The child also receives the start tag that triggered the dispatch.
        child.startElement(uri, localName, qName, atts);
    }

    public void endDispatch(String handlerElementName, Object model) throws SAXException {
    }

    /**
     * Text gathered since the last start tag, trimmed.
     */
    public String getTextValue() {
        return text.toString().trim();
    }

    public void println(String msg) {
        if (log.isDebugEnabled())
            log.debug(msg);
    }

    public void startDocument() throws SAXException {
        startHandler();
    }

    public void endDocument() throws SAXException {
        endHandler();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (child != null) {
            // While a child is active, this handler only counts and forwards, bypassing its own
            // text buffer and dispatch map.
            if (qName.equals(childElement))
                childDepth++;
            child.startElement(uri, localName, qName, atts);
            return;
        }
        text.setLength(0);
        if (dispatchers.containsKey(qName))
            startDispatch(uri, localName, qName, atts);
        else
            handleStartElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (child == null) {
            handleEndElement(uri, localName, qName);
            return;
        }
        child.endElement(uri, localName, qName);
        // The child sees the end tag first, then endHandler runs and endDispatch gets the model.
        // For an element A nested in an element A, dispatched on A, the depth goes 1, 2, 1, 0 and
        // ends at the outer close.
        if (qName.equals(childElement) && --childDepth == 0) {
            SAXDispatchHandler done = child;
            // Cleared before the callbacks, so the next element's events come to this handler.
            child = null;
            done.endHandler();
            endDispatch(childElement, done.getContentModel());
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text inside a dispatched element goes to the child, not to this handler's buffer.
        if (child != null)
            child.characters(ch, start, length);
        else
            text.append(ch, start, length);
    }
}
