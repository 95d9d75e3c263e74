/*
 * Returns a ResourceEntry for a name, or null.
 */
package com.selnolia.api.resourceLocator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds a resource by name: on the classpath first, then as a file path.
 */
public class ResourceLocator {

    /**
     * Null when neither a classpath resource nor an existing file has the name.
     */
    public ResourceEntry getResourceEntry(String name) {
        URL url = ResourceLocator.class.getClassLoader().getResource(name);
        File file = new File(name);
        // Only a regular file counts, not a directory, and a relative name is resolved against the
        // working directory. A classpath hit wins even when a file of that name also exists.
        if (url == null && file.isFile()) {
            try {
                url = file.toURI().toURL();
            }
            catch (MalformedURLException e) {
                return null;
            }
        }
        return url == null ? null : new ResourceEntry(url);
    }
}
