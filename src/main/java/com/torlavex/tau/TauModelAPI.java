/*
 * Static native entry points to model access, available once class initialization has loaded the
 * U2DLL library.
 */
package com.torlavex.tau;

public class TauModelAPI {

    static {
        APIUtilities.loadAPILibrary("U2DLL");
    }

    public static native void intializeModelAccess();    
    public static native void finalizeModelAccess();
    
    public static native ITtdModelAccess getModelAccess();
    
}
