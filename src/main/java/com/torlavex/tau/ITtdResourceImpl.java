/*
 * Adds a native save to the entity wrapper. As an ITtdEntityImpl subclass, it also carries every
 * native entity operation and the U2DLL library load.
 */
package com.torlavex.tau;

public class ITtdResourceImpl extends ITtdEntityImpl implements ITtdResource {

    static {
        APIUtilities.loadAPILibrary("U2DLL");
    }

    public ITtdResourceImpl(long addr) {
        super(addr);
    }
    
    protected native void finalize();
    
    public static native String getGUID();
    
    /**
     * Serialize this resources contents to disk
     * @throws APIError
     */
    public native void save() throws APIError;

}
