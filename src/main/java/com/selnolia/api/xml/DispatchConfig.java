/*
 * Immutable pair of an element name and the SAXDispatchHandler class instantiated, through its
 * no-argument constructor, when that element starts.
 */
package com.selnolia.api.xml;

/**
 * Names the SAXDispatchHandler class that takes over the events of one element.
 */
public class DispatchConfig {

    private String elementName;
    private Class handlerClass;

    public DispatchConfig(String elementName, Class handlerClass) {
        this.elementName = elementName;
        this.handlerClass = handlerClass;
    }

    public String getElementName() {
        return elementName;
    }

    public Class getHandlerClass() {
        return handlerClass;
    }
}
