package com.lanrodex.bobsled.app;

import java.io.IOException;

/**
 * Manages the metadata for an application.
 */
public interface AppManager {
    /**
     * Retrieves the details of an application.
     * @param packageId the package ID of the application to retrieve details
     * for.
     * @return an AppDetails instance descrbing the application.
     */
    public AppDetails getAppDetails(String packageId) throws IOException;
}
