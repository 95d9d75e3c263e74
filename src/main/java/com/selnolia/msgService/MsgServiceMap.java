/*
 * Maps message category names to MsgService implementation classes listed in an XML file, and
 * creates a new service instance on each lookup. initMsgServiceMap parses the file and reads each
 * MsgService element. It uses the element's msgCategory attribute as the key and its text as a
 * class name, keeping the class only if it loads and implements MsgService. getMsgService
 * normalizes the category with MsgServiceUtil.fixMsgCategoryName and instantiates the mapped class
 * through its no-argument constructor. One shared map is created lazily by getMsgServiceMap.
 */
package com.selnolia.msgService;

import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MsgServiceMap {

    private static final Logger log = Logger.getLogger(MsgServiceMap.class);


    public static final String MSG_SERVICE  = "MsgService";
    public static final String MSG_CATEGORY = "msgCategory";

    /**
     * Keys are the msgCategory attribute text as written in the file; values are Class objects
     * already checked to implement MsgService.
     */
    private HashMap serviceMap;
    private static MsgServiceMap theMap = null;

    private MsgServiceMap() {
        serviceMap = new HashMap();
    }

    /**
     * The single map is created on the first call and reused afterwards.
     */
    public static MsgServiceMap getMsgServiceMap() {

        if (theMap == null)
            theMap = new MsgServiceMap();

        return theMap;
    }

    /**
     * Each call returns a new instance, so services are not shared between callers. An unmapped
     * category and a failed instantiation both surface as MsgServiceException.
     */
    public MsgService getMsgService(String msgCategory) throws MsgServiceException {

        // todo: sync
        msgCategory = MsgServiceUtil.fixMsgCategoryName(msgCategory);

        Class msgServiceClass = (Class)serviceMap.get(msgCategory);
        MsgService msgService = null;

        if (msgServiceClass != null) {
            try {
                // InstantiationException covers abstract classes, interfaces and classes with no
                // no-argument constructor; IllegalAccessException covers a constructor that is not
                // accessible.
                msgService = (MsgService)msgServiceClass.newInstance();

            } catch (InstantiationException e) {
                // todo: add message
                log.error("Error creating message service instance for the message category:"+msgCategory);
                e.printStackTrace();
                throw new MsgServiceException(e);

            } catch (IllegalAccessException e) {
                // todo: add message
                log.error("Error creating message service instance for the message category:"+msgCategory);
                e.printStackTrace();
                throw new MsgServiceException(e);
            }

        } else {
            log.error("Can't find message service for the message category ["+msgCategory+"]");
            throw new MsgServiceException("Can't find message service for the message category ["+msgCategory+"]");
        }

        return msgService;
    }


    /**
     * Any failure to read or parse the file is logged and leaves the map unchanged; a null URL
     * fails inside the try and is caught as a Throwable. Good entries are added to the existing
     * map, and each bad entry is skipped on its own.
     */
    public void initMsgServiceMap(URL mapFileURL) {

        if (log.isDebugEnabled())
            log.debug("initMsgServiceMap URL="+mapFileURL);

        XMLParser parser = new XMLParser();
        Document doc = null;
        try {
            doc = parser.parse(mapFileURL.openStream());
        }
        catch (SelnoliaParserException ce) {
            log.error("Error initializing message service map ["+mapFileURL+"] - "+ce.getMessage());
            ce.printStackTrace();
        }
        catch (IOException ioe) {
            log.error("Error initializing message service map ["+mapFileURL+"] - "+ioe.getMessage());
            ioe.printStackTrace();
        }
        catch (Throwable t) {
            log.error("Error initializing message service map ["+mapFileURL+"] - "+t.getMessage());
            t.printStackTrace();
        }

        // the map file could not be read; the error is already logged
        if (doc == null)
            return;

        // getElementsByTagName finds MsgService elements at any depth, in document order.
        NodeList nl = doc.getElementsByTagName(MSG_SERVICE);

        for ( int i = 0 ; i < nl.getLength() ; ++i ) {
            Element e = (Element)nl.item(i);

            String msgCategory = e.getAttribute(MSG_CATEGORY);
            if (msgCategory == null || msgCategory.length() == 0) {
                log.error("Error in message service entry - invalid message category");
                continue;
            }

            if (log.isDebugEnabled())
                log.debug("Processing MsgService entry for ["+msgCategory+"]");
            // The element's text content is taken as the fully qualified class name.
            String msgServiceClassName = XMLUtils.getElementText(e);
            if ( msgServiceClassName == null || msgServiceClassName.length() == 0) {
                log.error("Error in the message service entry - invalid message service class");
                continue;
            }

            Class msgServiceClass = null;
            try {
                // Class.forName also runs the class's static initializers.
                msgServiceClass = Class.forName(msgServiceClassName);

            } catch (ClassNotFoundException e1) {
                log.error("Error in the message service entry - message service class ["+msgServiceClassName+"] not found");
                e1.printStackTrace();
                continue;
            } catch (java.lang.NoClassDefFoundError e1) {
                // If the module on which this message service depends is not available,
                // ignore this message service.
                log.warn("Cannot load msgServiceClassName=" + msgServiceClassName + "- " + e1);
                // A class whose dependencies cannot be loaded is skipped with only a warning,
                // unlike a class that is absent, which is logged as an error.
                continue;

            }

            // Only classes implementing MsgService are kept, so the cast in getMsgService holds.
            if ( ! MsgService.class.isAssignableFrom(msgServiceClass) ) {
                log.error("Error in the message service entry for category ["+msgCategory+"] - message service class [" +
                          msgServiceClassName+"] isn't a valid MsgService class");
                continue;
            }

            if (log.isDebugEnabled())
                log.debug("Adding MsgService entry for ["+msgCategory+"] to class ["+msgServiceClassName+"]");

            // A later entry with the same category replaces the earlier one.
            serviceMap.put(msgCategory, msgServiceClass);
        }

    }
}
