/*
 * Wraps ITtdProject with native methods. Unlike the entity wrappers, its static block loads the
 * "Studio" library, adding the same unicode and debug suffixes.
 */
package com.torlavex.tau;

public class ITtdProjectImpl extends CppObjectWrapper implements ITtdProject {

    static {
        APIUtilities.loadAPILibrary("Studio");
    }

    public ITtdProjectImpl(long addr) {
        super(addr);
    }
    
    protected native void finalize();
    
    public static native String getGUID();
    
    public native String getPath();
    
    public native String getName();

    // controlled domain
    
    public native IUnknown getModel();

}
