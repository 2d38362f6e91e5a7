/*
 * Static native entry points to studio access, available once class initialization has loaded the
 * Studio library.
 */
package com.torlavex.tau;

public class TauStudioAPI {

    static {
        APIUtilities.loadAPILibrary("Studio");
    }

    public static native void intializeStudioAccess();    
    public static native void finalizeStudioAccess();
    
    public static native ITtdStudioAccess getStudioAccess();
    
}
