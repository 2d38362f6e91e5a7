package com.torlavex.tau;

/**
 * Gives access to information provided by the version resources.
 * 
 */
public class VersionInfo implements IVersionInfo {

    private VersionInfo() {
    }

    // can never be null
    private static IVersionInfo versionInfo = new VersionInfo();

    static {
        // Loaded by plain name with no suffixes, because APIUtilities needs this class to compute
        // them.
        System.loadLibrary("versioninfo");
    }

    /**
     * Same instance on every call; APIUtilities queries it before each suffixed library load.
     */
    public static IVersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns the character encoding that has been used to compile the DLL
     * @return
     */
    public native String getCharacterEncoding();

    /**
     * Returns the configuration of the DLL
     * @return
     */
    public native String getConfiguration();

    /**
     * Returns the name of the product as it has been set
     * upon installation.
     * @return
     */
    public native String getProductName();

    /**
     * Returns the company name that the product uses
     * when writing resources to the registry.
     * @return
     */
    public native String getRegistryCompanyName();

    /**
     * Returns the full version string
     * @return
     */
    public native String getVersionString();

}
