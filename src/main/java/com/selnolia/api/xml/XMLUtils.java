/*
 * Small DOM helpers. Serialization is delegated to DOMSerializer. Value lookup takes the first
 * element with the tag in document order and returns its trimmed text.
 */
package com.selnolia.api.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtils {

    public static String DOMtoString(Document doc) {
        return DOMSerializer.DOMtoString(doc);
    }

    /**
     * Text of the first element with the given tag name, or null when there is none.
     */
    public static String getValue(Document doc, String tagName) {
        // getElementsByTagName matches the qualified name, so a prefixed element such as q:Symbol
        // is not found under Symbol.
        NodeList nl = doc.getElementsByTagName(tagName);
        if (nl.getLength() == 0)
            return null;
        return getElementText((Element)nl.item(0));
    }

    public static String getElementText(Element e) {
        // getTextContent joins the text of all descendants, so an element that has children gives
        // their text run together.
        return e.getTextContent().trim();
    }
}
