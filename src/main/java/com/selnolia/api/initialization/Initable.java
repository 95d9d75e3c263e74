/*
 * Contract for components set up from raw lists of init parameters and configuration fragments
 * plus a ResourceLocator, failing with InitManagerException.
 */
package com.selnolia.api.initialization;

import com.selnolia.api.resourceLocator.ResourceLocator;

import java.util.List;

/**
 * A component that is started with its init parameters (KeyValuePairs), its configuration
 * fragments and a ResourceLocator.
 */
public interface Initable {

    void init(List initParams, List configFragments, ResourceLocator resourceLocator) throws InitManagerException;
}
