package com.selnolia.msgService;

import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.initialization.KeyValuePair;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The class initializes MsgService for each of the message category
 */
public class MsgServiceInitHelper implements Initable {

    private static final Logger log = Logger.getLogger(MsgServiceInitHelper.class);

    public static final String MSG_SERVICE_MAP = "MsgServiceMap";

    /**
     * Static, so parameters are shared by all callers. A repeated init adds or overwrites keys but
     * never removes them.
     */
    private static Hashtable   initParamMap = new Hashtable();
    private static ResourceLocator resourceLocator;

    public MsgServiceInitHelper() {
    }


    /**
     *@see com.selnolia.api.initialization.Initable#init
     */
    public void init(List initParams, List configFragments, ResourceLocator resourceLocator) throws InitManagerException {

        log.info("Initializing MsgService...");
        // initialize params
        log.info("  initParams="+initParams);
        log.info("  configFragments="+configFragments);
        log.info("  resourceLocator="+resourceLocator);

        // For a duplicate key, the later value wins. Hashtable throws NullPointerException on a
        // null key or value.
        Iterator it = initParams.iterator();
        while(it.hasNext()) {
            KeyValuePair kv = (KeyValuePair)it.next();
            log.info("  InitParam="+kv);
            initParamMap.put(kv.getKey(), kv.getValue());
        }

        // Must be stored before the map is loaded, because getMessageServiceMap resolves the file
        // through this locator.
        MsgServiceInitHelper.resourceLocator = resourceLocator;
        MsgServiceMap.getMsgServiceMap().initMsgServiceMap(getMessageServiceMap());
    }

    /**
     * This is a static method that can be used anywhere to retrieve an initialization
     * parameter given its name.
     *
     * @param name: the name or key of the shared parameter.
     * @return String: the value of the shared parameter.
     */
    public static String getInitParam(String name) {
        // Null when the parameter was not supplied.
        return (String)initParamMap.get(name);
    }

    public static ResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    /**
     * Locate the resource through the resource locator
     * @return URL
     */
    public static URL locateResource( String resourceName ) {
        URL url = null;
        // Get the default resource entry from the resource locator
        ResourceEntry re = resourceLocator.getResourceEntry(resourceName);
        if ( re != null ) {
            url = re.getUrl();
            if ( log.isDebugEnabled() )
                log.debug("URL for resource[" + resourceName + "] is [" + url + "]");
        }
        else
            if ( log.isDebugEnabled() )
                log.debug("Can't locate resource[" + resourceName + "]");

        return url;
    }

    /**
     * Locate MsgServiceMap file
     * todo: cache URL
     */
    public static URL getMessageServiceMap () {
        URL url = null;
        String msgServiceMapName = getInitParam(MsgServiceInitHelper.MSG_SERVICE_MAP);
        if ( msgServiceMapName != null )
            url = locateResource (msgServiceMapName);
        return url;
    }

}
