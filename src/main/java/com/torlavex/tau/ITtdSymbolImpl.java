package com.torlavex.tau;

/**
 * Deepest wrapper shown: symbol natives on top of the presentation element and entity natives.
 */
public class ITtdSymbolImpl extends ITtdPresentationElementImpl implements ITtdSymbol {

    static {
        APIUtilities.loadAPILibrary("U2DLL");
    }

    public ITtdSymbolImpl(long addr) {
        super(addr);
    }

    protected native void finalize();
    
    /**
     * Hides ITtdPresentationElementImpl.getGUID.
     */
    public static native String getGUID();

    /**
     * Sets the symbol size
     * @param w Width in points
     * @param h Height in points
     */
    public native void setSize(int w, int h);

    /**
     * Sets the symbol position
     * @param x Horizontal position in points
     * @param y Vertical position in points
     */
    public native void setPosition(int x, int y);
    

}
