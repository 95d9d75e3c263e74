/*
 * Checks that MsgServiceInitHelper.init records its init params and loads the service map they
 * name, then probes lookups in that map.
 */
package com.selnolia.msgService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.initialization.KeyValuePair;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.util.Collections;

import org.junit.Test;

public class MsgServiceInitHelperTest {

    @Test
    public void initLoadsTheMapFromTheInitParam() throws Exception {
        new MsgServiceInitHelper().init(
                Collections.singletonList(new KeyValuePair(MsgServiceInitHelper.MSG_SERVICE_MAP, "testMsgServiceMap.xml")),
                Collections.emptyList(), new ResourceLocator());
        // The value can be read back through the static getInitParam, so it is kept in static
        // state that outlives this helper instance.
        assertEquals("testMsgServiceMap.xml", MsgServiceInitHelper.getInitParam(MsgServiceInitHelper.MSG_SERVICE_MAP));

        MsgServiceMap map = MsgServiceMap.getMsgServiceMap();
        MsgService first = map.getMsgService("Selnolia_4.0");
        assertTrue(first instanceof MsgServiceImpl);
        // A padded name with an inner blank also finds an MsgServiceImpl, and a different instance
        // from the first lookup, so lookup results are not shared.
        assertNotSame(first, map.getMsgService(" Selnolia 4.0 "));
        // Each of these names must throw MsgServiceException rather than return null.
        for (String category : new String[] {"Unknown", "Missing", "NotAService"}) {
            try {
                map.getMsgService(category);
                fail("a service for " + category);
            }
            catch (MsgServiceException expected) {
            }
        }
    }
}
