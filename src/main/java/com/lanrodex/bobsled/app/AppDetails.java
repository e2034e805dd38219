package com.lanrodex.bobsled.app;

/**
 * Repository interface for retrieving application metadata.
 */
public interface AppDetails {

    /**
     * Retrieves the version of the app.
     * @return the version, or <code>null</code> if the version could not be
     * determined.
     */
    public String getVersion();

}
