package com.torlavex.tau;

/**
 * Utility functions for the TauAPI
 */

public class APIUtilities {

    /**
     * Appends "u" and then "d" to the name, as the version info requires, and lowercases the
     * result, e.g. U2DLL becomes u2dllud.
     */
    public static void loadAPILibrary(String name) {
        String libName = name;
        
    	// The first call initialises VersionInfo, which loads its own library before this one.
    	IVersionInfo info = VersionInfo.getVersionInfo();
        if (info.getCharacterEncoding().equals("unicode"))
            libName += "u"; // unicode specific;
        
        if (info.getConfiguration().equals("debug"))
            libName += "d"; // debug specific
        
        // load specific library
        System.loadLibrary(libName.toLowerCase());

    };

}
