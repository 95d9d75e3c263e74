/*
 * Setting a name again replaces its value but keeps its first place: a=1, b=2, then a=3 leaves
 * a=3, b=2.
 */
package com.selnolia.api.dataservices;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generic data bean that keeps its fields in the order they were first set.
 */
public class DataBean implements IData {

    private Map<String, String> fields = new LinkedHashMap<String, String>();

    public void setField(String name, String value) {
        fields.put(name, value);
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
