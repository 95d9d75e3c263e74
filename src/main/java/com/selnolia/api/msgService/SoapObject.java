/*
 * Wraps a SOAP message as an Apache SOAP Envelope, built either by parsing a stream or by wrapping
 * caller-supplied DOM documents as the header and body entries. Parsed input whose envelope
 * namespace is SOAP 1.2 is rewritten to SOAP 1.1 and parsed again before unmarshalling. The
 * detected version is kept in m_soapVersion so that marshal can write the matching namespace back
 * out. The first body entry gives the target namespace and the message name, and getBodyPart
 * copies that entry into a standalone document on first use. toString and toByteArray both produce
 * their output through marshal.
 */
package com.selnolia.api.msgService;

import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.apache.soap.Body;
import org.apache.soap.Envelope;
import org.apache.soap.Header;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapObject {
    private static final Logger log = Logger.getLogger(SoapObject.class);
    private Envelope m_msgEnv = null;
    /**
     * Caller-supplied documents from the document constructors; for parsed messages m_bodyMsg
     * stays null until getBodyPart fills it.
     */
    private Document m_headerMsg = null;
    private Document m_bodyMsg = null;
    private String m_targetNamespace = null;
    private String m_msgName = null;
    /**
     * Attributes of the parsed envelope root, set only by unmarshal; getBodyPart copies them onto
     * the body element.
     */
    private NamedNodeMap m_envAttrs = null;
    /**
     * "1.1" or "1.2" after parsing; null for document-built messages unless setSoapVersion is
     * called. marshal treats any value other than "1.2" as 1.1.
     */
    private String m_soapVersion = null;

    /**
     * Charset name used by toByteArray() when no encoding is given.
     */
    private static final String DEFAULT_ENCODING = "UTF8";
    private static final String SOAP_1_2_NS =
            "http://www.w3.org/2003/05/soap-envelope";
    private static final String SOAP_1_1_NS =
            "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Parses the stream into the envelope, then reads the namespace URI and local name of the
     * first body entry. SoapExceptions pass through unchanged, and any other failure is wrapped in
     * a SoapException.
     */
    public SoapObject(InputStream soapStream) throws SoapException {
        try {
            m_msgEnv = unmarshal(soapStream);
            Body body = m_msgEnv.getBody();
            Element e = (Element)body.getBodyEntries().elementAt(0);
            if(e == null) {
                // A null first entry is reported with code -2 instead of failing later on the name
                // lookups.
                throw new SoapException(-2L, 
                        "Message envelope's body is empty!");
            }
            m_targetNamespace = e.getNamespaceURI();
            m_msgName = e.getLocalName();
            if(log.isDebugEnabled()) {
                log.debug("*** TargetNameSpace = " + m_targetNamespace);
            }
            if(log.isDebugEnabled()) {
                log.debug("*** MessageName = " + m_msgName);            
            }
                        
        }
        catch(SoapException se) {
            throw se;
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new SoapException(e);
        }
    }

    /**
     * Builds an envelope with no header whose single body entry is a deep copy of bodyDoc's root
     * element. The copy is imported into a fresh document, so the envelope does not share nodes
     * with the caller's document. Exceptions are printed, not thrown.
     */
    public SoapObject(Document bodyDoc) {
        try {
            m_bodyMsg = bodyDoc;
            m_msgEnv = new Envelope();
            Body msgBody = new Body();
            Vector bodyEntries = new Vector();
            Document doc = newDocument();            
            Node n = doc.importNode(m_bodyMsg.getDocumentElement(), true);
            bodyEntries.addElement(n);            
            msgBody.setBodyEntries(bodyEntries);            
            m_msgEnv.setBody(msgBody);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * Works like the body-only constructor, but also adds a header holding a copy of headerDoc's
      * root when headerDoc is non-null. It then logs the marshalled message at info level;
      * m_soapVersion is still null here, so that log uses the SOAP 1.1 namespace.
      */
     public SoapObject(Document headerDoc, Document bodyDoc) {     
        try {
            m_headerMsg = headerDoc;
            m_bodyMsg = bodyDoc;
            m_msgEnv = new Envelope();

            if(headerDoc != null) {
                Header header = new Header();
                Vector v = new Vector();
                Document doc = newDocument();
                Node n = doc.importNode(headerDoc.getDocumentElement(), true);
                v.addElement(n);
                header.setHeaderEntries(v);
                m_msgEnv.setHeader(header);
            }

            Body msgBody = new Body();

            Vector bodyEntries = new Vector();
            Document doc = newDocument();            
            Node n = doc.importNode(m_bodyMsg.getDocumentElement(), true);
            bodyEntries.addElement(n);            

            msgBody.setBodyEntries(bodyEntries);            
            m_msgEnv.setBody(msgBody);

            String soapStr = toString();
            log.info("SOAP message=\n" + soapStr);
        }        
        catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    public Envelope getEnvelope() {
        return m_msgEnv;
    }

    /**
     * Builds the body document lazily on the first call and returns the cached one afterwards;
     * document-constructed objects already hold their bodyDoc and return it directly. Each
     * envelope-root attribute is added to the body element only when that element has no non-empty
     * value under the same name, so the extracted body keeps prefixes declared on the envelope.
     * Example: the root declares xmlns:xsi and the body element does not, so xmlns:xsi is copied.
     * The attributes are set on the envelope's own element before it is imported.
     */
    public Document getBodyPart() {
        if(m_bodyMsg == null && m_msgEnv !=  null) {
              Body body = m_msgEnv.getBody();
              Element e = (Element) body.getBodyEntries().elementAt(0);
              XMLParser parser = new XMLParser();
              try {
                  m_bodyMsg = parser.newDocument();
              }
              catch(SelnoliaParserException e1) {
                  e1.printStackTrace();
                  // Nothing is cached on this path, so a later call tries again.
                  return null;
              }
              if(m_envAttrs != null) {
                  int i = m_envAttrs.getLength();
                  for(int j = 0; j < i; j++) {
                      Attr attr = (Attr)m_envAttrs.item(j);
                      String bodyAttr = e.getAttribute(attr.getName());
                      if(bodyAttr != null && bodyAttr.length() != 0) {
                          if(log.isDebugEnabled()) {
                              log.debug("**** attr Name=" + attr.getName() + 
                                  " already exist with value[" + bodyAttr + "] - so NOT adding");
                          }
                      }
                      else {
                          if(log.isDebugEnabled()) {
                              log.debug("**** adding attr Name=" + attr.getName() + 
                                " Value= " + attr.getValue());
                          }
                          e.setAttribute(attr.getName(),attr.getValue());
                      }
                  }
              }                
              Node n = m_bodyMsg.importNode(e, true);
              m_bodyMsg.appendChild(n);   
              if(log.isDebugEnabled()) {
                  log.debug("Soap body part=" + XMLUtils.DOMtoString(m_bodyMsg)); 
              }
        }
        return m_bodyMsg;
    }
    
    public String getTargetNamespace() {
        return m_targetNamespace;       
    }
    
    public String getMessageName() {
        return m_msgName;
    }

    public String getSoapVersion() {
        return m_soapVersion;
    }

    public void setSoapVersion(String version)
    {
        m_soapVersion=version;
    }

    private Envelope unmarshal(InputStream soapStream) throws SoapException {
        Document doc = null;
        try {
            DocumentBuilder xdb = newParsingDocBuilder();
            doc = xdb.parse(new InputSource(soapStream));
        } catch(java.io.IOException ioe) {
            ioe.printStackTrace();
            throw new SoapException("Parsing error", ioe);
        } catch(SAXException saxe) {
            saxe.printStackTrace();
            throw new SoapException("Parsing error", saxe);
        }
        if(doc != null) {
            // The map is live, so the 1.2-to-1.1 rewrite below also changes the value that
            // getBodyPart later copies.
            m_envAttrs = doc.getDocumentElement().getAttributes();
            m_soapVersion="1.1"; //by default assume 1.1
            String envNSAttr = null;
            if(m_envAttrs != null) 
            {
                int i = m_envAttrs.getLength();
                for(int j = 0; j < i; j++) 
                {
                    // Any root attribute whose value equals the SOAP 1.2 namespace marks the
                    // message as 1.2. Its name, for example xmlns:env, is kept so that this
                    // declaration can be rewritten; if several attributes match, the last one
                    // wins.
                    Attr attr = (Attr)m_envAttrs.item(j);
                    if(attr.getValue().equals(SOAP_1_2_NS)) {                    
                        m_soapVersion="1.2";
                        envNSAttr = attr.getName();
                    }
                }

            }
            Element docElement = doc.getDocumentElement();
            Document soap11Doc = doc;            
            if(m_soapVersion.equals("1.2")) {
            	if(log.isDebugEnabled())
                	log.debug("Setting attribute " + envNSAttr + " to " +
                           SOAP_1_1_NS + " value");
            	// Changing the declaration does not change the namespace URIs of elements already
            	// parsed, so the document is serialized and parsed again. The reparsed elements
            	// carry the SOAP 1.1 namespace, and that is what Envelope.unmarshall receives.
            	docElement.setAttribute(envNSAttr, SOAP_1_1_NS);
                

                ByteArrayOutputStream outStrm = 
                        new ByteArrayOutputStream();
                try {
                    DOMSerializer.serialize(doc, outStrm);
                    byte[] byteArr = outStrm.toByteArray();                
                    ByteArrayInputStream inStrm = 
                            new ByteArrayInputStream(byteArr);                
                    DocumentBuilder xdb = newParsingDocBuilder();
                    soap11Doc = xdb.parse(new InputSource(inStrm));
                }
                catch(Exception exc) {
                    log.error("Exception while unmarshaling the soap envelope", exc);
                    throw new SoapException("Parsing error while constructing Soap 1.1 envelope", exc);
                }
            }
                if(log.isDebugEnabled()) {
                    log.debug("Soap version of unmarshalled object = " + m_soapVersion);                 
                    log.debug("Namespace URI of the constructed SOAP11 document = " + 
							soap11Doc.getDocumentElement().getNamespaceURI());                
                }
            Envelope msgEnv = Envelope.unmarshall(soap11Doc.getDocumentElement());
            if(log.isDebugEnabled())                            
              log.debug("Message Envelope=" + msgEnv.toString());
            return msgEnv;
        }
        else {
            throw new SoapException("Parsing error, can't unmarshal the stream into SOAP envelope");
        }
    }

    /**
     * Sets the SOAP-ENV prefix declaration to the namespace of the recorded version, so a message
     * that arrived as 1.2 is written back as 1.2 even though it was unmarshalled as 1.1. The
     * attribute is set on the shared envelope and stays there for later calls.
     */
    public void marshal(Writer soapWriter) throws SoapException {
        try {
             if(log.isDebugEnabled())
                log.debug("Soap version of marshalled object = " + m_soapVersion);
            if("1.2".equals(m_soapVersion)) {
                m_msgEnv.setAttribute(new QName(
                    "http://www.w3.org/2000/xmlns/", "SOAP-ENV"), SOAP_1_2_NS);
            }
            else  {
                m_msgEnv.setAttribute(new QName(
                    "http://www.w3.org/2000/xmlns/", "SOAP-ENV"), SOAP_1_1_NS);
            }
            m_msgEnv.marshall(soapWriter, new XMLJavaMappingRegistry(), new SOAPContext());
        }
        catch(IllegalArgumentException iae) {
            throw new SoapException("Error writing SOAP object", iae);
        }
        catch(IOException ioe) {
            throw new SoapException("Error writing SOAP object", ioe);
        }
    }

    public void marshalBody(Writer soapWriter) throws SoapException {
        try {
            // Sets encodingStyle in the namespace of the message's SOAP version, as marshal does.
            // The attribute stays on the shared envelope for later marshal calls.
            m_msgEnv.setAttribute(
                    new QName("1.2".equals(m_soapVersion) ? SOAP_1_2_NS : SOAP_1_1_NS,
                    "encodingStyle"), "http://schemas.xmlsoap.org/soap/encoding/");
            m_msgEnv.marshall(soapWriter, new XMLJavaMappingRegistry(), new SOAPContext());
        }
        catch(IllegalArgumentException iae) {
            throw new SoapException("Error writing SOAP object", iae);
        }
        catch(IOException ioe) {
            throw new SoapException("Error writing SOAP object", ioe);
        }
    	
    }

    /**
     * Returns an empty string when there is no envelope and null when marshalling fails.
     */
    public String toString() {
        if(m_msgEnv == null) return "";
        StringWriter sw = new StringWriter();
        try {
            marshal(sw);
        }
        catch(SoapException se) {
            se.printStackTrace(); return null;
        }
        return sw.toString();
    }

    public byte[] toByteArray() {
        return toByteArray(DEFAULT_ENCODING);
    }

    /**
     * Marshals through a writer in the given charset, falling back to the platform default with a
     * warning when the charset name is not supported. Returns null when there is no envelope or
     * when writing fails.
     */
    public byte[] toByteArray(String enc) {
        if(m_msgEnv == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer w = null;
        try {
            w = new OutputStreamWriter(out, enc);
        } catch (UnsupportedEncodingException uee) {
            log.warn("Unsupported encoding while marshalling SOAP Object [" +
                enc + "]");
            w = new OutputStreamWriter(out);
        }
        try {
            marshal(w);
        }
        catch(SoapException se) {
            se.printStackTrace(); return null;
        }
        try {
            // OutputStreamWriter buffers the encoded bytes, so without the flush the array could
            // lack the end of the message.
            w.flush();
        }
        catch(IOException ioe) {
            ioe.printStackTrace(); return null;
        }
        return out.toByteArray();
    }

     /**
      * Returns the document builder from Apache SOAP's XMLParserUtils with an entity resolver that
      * answers every external entity with an in-memory reader, so parsing does not fetch the
      * entity's system or public id.
      */
     private static DocumentBuilder newParsingDocBuilder()
     {
         DocumentBuilder xdb = XMLParserUtils.getXMLDocBuilder();
         xdb.setEntityResolver(new EntityResolver() {
             public InputSource resolveEntity(String publicId, String systemId) {
                 return new InputSource(new StringReader(""));
             }
         });
         return xdb;
     }

     /**
      * Fresh empty document that owns the imported header and body copies.
      */
     private Document newDocument()
     {
         DocumentBuilder xdb = XMLParserUtils.getXMLDocBuilder();
         Document doc = xdb.newDocument();
         return doc;
     }

    /**
     * Command-line check that parses the named file and extracts its body part, printing the error
     * and stack trace on failure.
     */
    public static void main(String [] args) {
        if(args.length != 1) {
            System.out.println("Usage: SoapObject <SOAP message filename>");
            return;
        }
        System.out.println("Parsing the SOAP message: [" + args[0]);
        SoapObject soapObject = null;
        try (FileInputStream in = new FileInputStream(args[0])) {
            soapObject = new SoapObject(in);
            soapObject.getBodyPart();
        }
        catch(Exception e) {
            System.out.println("Error parsing the document [" + args[0] + 
                "]: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
