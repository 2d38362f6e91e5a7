package com.torlavex.tau;

/**
 * Gives access to information provided by the version resources.
 * 
 */
public interface IVersionInfo {

    /**
     * Returns the configuration of the DLL
     * @return
     */
	String getConfiguration();

	/**
	 * Returns the character encoding that has been used to compile the DLL
	 * @return
	 */
    String getCharacterEncoding();

    /**
     * Returns the full version string
     * @return
     */
    String getVersionString();

    /**
     * Returns the company name that the product uses
     * when writing resources to the registry.
     * @return
     */
    String getRegistryCompanyName();

    /**
     * Returns the name of the product as it has been set
     * upon installation.
     * @return
     */
    String getProductName();
    
}
