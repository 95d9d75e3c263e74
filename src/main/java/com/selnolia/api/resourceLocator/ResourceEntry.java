/*
 * Wraps the URL that ResourceLocator found for a name.
 */
package com.selnolia.api.resourceLocator;

import java.net.URL;

/**
 * A located resource.
 */
public class ResourceEntry {

    private URL url;

    public ResourceEntry(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
