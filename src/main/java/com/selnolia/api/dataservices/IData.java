package com.selnolia.api.dataservices;

import java.util.Map;

/**
 * A data bean: named String fields, written as the children of a message's BusinessObject.
 */
public interface IData {

    /**
     * The fields by name, in their order.
     */
    Map<String, String> getFields();
}
