package com.torlavex.tau;

/**
 * Sizes and positions are in points; the implementation also exports images.
 */
public interface ITtdSymbol extends IUnknown {

    /**
     * Sets the symbol size
     * @param w Width in points
     * @param h Height in points
     */
    public void setSize(int w, int h);

    /**
     * Sets the symbol position
     * @param x Horizontal position in points
     * @param y Vertical position in points
     */
    public void setPosition(int x, int y);
    
}
