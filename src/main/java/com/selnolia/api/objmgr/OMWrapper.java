/*
 * Resolves names to classes through a lazily loaded, process-wide Properties mapping, and creates
 * instances through their no-argument constructors. The mapping is read once, on first use, and
 * kept. Without the resource, every name resolves to itself.
 */
package com.selnolia.api.objmgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The object manager: maps a name to the class that implements it. The mapping is the classpath
 * resource objmgr.properties (name = implementation class); a name with no entry stands for itself.
 */
public class OMWrapper {

    private static final String MAPPING_RESOURCE = "objmgr.properties";

    private static Properties mapping;

    /**
     * Synchronized so that concurrent first calls load the mapping only once.
     */
    private static synchronized Properties getMapping() {
        if (mapping == null) {
            mapping = new Properties();
            try (InputStream in = OMWrapper.class.getClassLoader().getResourceAsStream(MAPPING_RESOURCE)) {
                if (in != null)
                    mapping.load(in);
            }
            catch (IOException e) {
                throw new IllegalStateException("Can't read " + MAPPING_RESOURCE, e);
            }
        }
        return mapping;
    }

    public static Class getClass(String name) throws ObjMgrException {
        // The entry value is trimmed, so a line ending in spaces still names the class; an
        // unmapped name is loaded as itself.
        String className = getMapping().getProperty(name, name).trim();
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new ObjMgrException("Can't find the class [" + className + "] mapped to [" + name + "]", e);
        }
    }

    public static boolean isObjectMapped(Class type) {
        // True only when the type's full name has an entry, whatever class that entry names.
        return getMapping().containsKey(type.getName());
    }

    /**
     * A new instance of the class mapped to the type's name.
     */
    public static Object getObject(Class type) throws ObjMgrException {
        Class mapped = getClass(type.getName());
        try {
            // Needs an accessible no-argument constructor, so an unmapped interface or abstract
            // class fails here and the error is wrapped.
            return mapped.getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new ObjMgrException("Can't create an instance of [" + mapped.getName() + "]", e);
        }
    }
}
