package com.torlavex.tau;

/**
 * Collects the output of receiving processes
 *
 */
public interface ITtdSourceBuffer extends IUnknown {

    /**
     * Appends new text to the buffer end
     * @param text the text to append
     */
    void addText(String text);

}
