/*
 * Tests request generation in MsgServiceImpl and the dummy form post. It also holds the shared
 * context and bean fixtures that the other msgService tests reuse.
 */
package com.selnolia.msgService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.selnolia.api.dataservices.DataBean;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.xml.XMLUtils;

import org.junit.Test;
import org.w3c.dom.Document;

public class MsgServiceImplTest {

    /**
     * url and category are left to callers because they choose the target and the conversion;
     * either may be null.
     */
    static MsgContext context(String url, String category) {
        MsgContext ctx = new MsgContext();
        ctx.setMsgURL(url);
        ctx.setMessageType("QuoteRequest");
        ctx.setRemoteUserName("ann");
        ctx.setRemotePassword("pw");
        ctx.setLocale("en_US");
        ctx.setMessageCategory(category);
        return ctx;
    }

    /**
     * RoundTripTest compares toString output against this insertion order, Symbol before Quantity.
     */
    static DataBean bean() {
        DataBean bean = new DataBean();
        bean.setField("Symbol", "ABC");
        bean.setField("Quantity", "10");
        return bean;
    }

    @Test
    public void generateRequestWritesTheBeanUserAndAFreshID() throws Exception {
        MsgServiceImpl service = new MsgServiceImpl();
        Document req = service.generateRequest(bean(), context(null, "Native"));
        assertEquals("QuoteRequest", XMLUtils.getValue(req, "MessageType"));
        assertEquals("ann", XMLUtils.getValue(req, "UserName"));
        assertEquals("pw", XMLUtils.getValue(req, "Password"));
        assertEquals("en_US", XMLUtils.getValue(req, "Locale"));
        assertEquals("ABC", XMLUtils.getValue(req, "Symbol"));
        assertEquals("10", XMLUtils.getValue(req, "Quantity"));
        // The Native category means no conversion, so no Converted element appears.
        assertNull(XMLUtils.getValue(req, "Converted"));
        // Two requests built one after the other must carry different MessageIDs; the second one
        // also shows that a null category is accepted.
        assertNotEquals(XMLUtils.getValue(req, "MessageID"),
                XMLUtils.getValue(service.generateRequest(bean(), context(null, null)), "MessageID"));
    }

    @Test
    public void generateRequestConvertsToANonNativeCategory() throws Exception {
        // The category contains a blank, yet Converted reads Partner_1.0: the blank has become an
        // underscore, as fixMsgCategoryName does.
        Document req = new MsgServiceImpl().generateRequest(bean(), context(null, "Partner 1.0"));
        assertEquals("Partner_1.0", XMLUtils.getValue(req, "Converted"));
        assertEquals("ABC", XMLUtils.getValue(req, "Symbol"));
    }

    @Test
    public void dummyFormPostPostsNothing() throws Exception {
        // nothing listens on port 1, so a post would fail
        assertNull(new DummyFormPostMsgServiceImpl().service(bean(), context("http://127.0.0.1:1/", null)));
    }
}
