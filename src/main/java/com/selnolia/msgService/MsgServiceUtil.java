/*
 * Normalizes message category names; a single static helper with no state.
 */
package com.selnolia.msgService;

public class MsgServiceUtil {

    /**
     * Null or blank gives null; otherwise the name is trimmed and each inner blank becomes "_", so
     * "Selnolia 4.0" gives "Selnolia_4.0".
     */
    public static String fixMsgCategoryName(String msgCategory) {
        if (msgCategory == null || msgCategory.trim().length() == 0)
            return null;
        // \\s matches one whitespace character at a time, tabs included, so runs are not merged:
        // "A  B" gives "A__B".
        return msgCategory.trim().replaceAll("\\s", "_");
    }
}
