/*
 * Walks a DOM tree recursively and writes markup straight to a Writer, after an XML declaration
 * naming the encoding. serialize writes UTF-8 bytes to a stream. DOMtoString returns a String
 * whose declaration names the requested encoding.
 */
package com.selnolia.api.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes DOM documents as XML text. Nodes are written as they stand, namespace declarations
 * included, with no namespace fixup. A null encoding means UTF-8; Java charset names such as
 * "UTF8" are accepted and written under their standard name.
 */
public class DOMSerializer {

    public static void serialize(Document doc, OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, "UTF-8");
        write(doc, "UTF-8", w);
        // Flushes without closing, so the caller's stream stays open.
        w.flush();
    }

    public static String DOMtoString(Document doc) {
        return DOMtoString(doc, null);
    }

    public static String DOMtoString(Document doc, String encoding) {
        StringWriter sw = new StringWriter();
        try {
            // The encoding only changes the declaration text: "UTF8" is declared as UTF-8, and an
            // unknown name throws an unchecked charset exception from Charset.forName.
            write(doc, encoding == null ? "UTF-8" : Charset.forName(encoding).name(), sw);
        }
        catch (IOException e) {
            // a StringWriter does not throw
        }
        return sw.toString();
    }

    private static void write(Document doc, String encoding, Writer w) throws IOException {
        // No newline follows the declaration; the root is written right after it.
        w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        // Only the document's children are visited. Node types other than element, text, CDATA,
        // comment and processing instruction, such as a doctype, are dropped.
        for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
            write(n, w);
    }

    private static void write(Node node, Writer w) throws IOException {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            w.write("<" + node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
                w.write(" " + attrs.item(i).getNodeName() + "=\"" + escape(attrs.item(i).getNodeValue()) + "\"");
            // An element without children is written self-closing.
            if (node.getFirstChild() == null) {
                w.write("/>");
                return;
            }
            w.write(">");
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
                write(n, w);
            w.write("</" + node.getNodeName() + ">");
            break;
        case Node.TEXT_NODE:
            w.write(escape(node.getNodeValue()));
            break;
        case Node.CDATA_SECTION_NODE:
            // CDATA, comment and processing instruction content is written without escaping.
            w.write("<![CDATA[" + node.getNodeValue() + "]]>");
            break;
        case Node.COMMENT_NODE:
            w.write("<!--" + node.getNodeValue() + "-->");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            w.write("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
            break;
        default:
            break;
        }
    }

    private static String escape(String s) {
        // The ampersand must be replaced first, because doing it last would turn a &lt; just
        // produced into &amp;lt;. With this order, a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
