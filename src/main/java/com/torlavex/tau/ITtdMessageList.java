package com.torlavex.tau;

/**
 * Passed to ITtdModelAccess.loadProject; addMessage takes one of the four MessageSeverity values.
 */
public interface ITtdMessageList extends IUnknown {

    /**
     *
     * Writes a message into this message list.
     * @param message
     * @param ms_severity
     * @param pContext
     * @return
     */
    void addMessage(String message, MessageSeverity ms_severity, ITtdEntity pContext) throws APIError ;

}
