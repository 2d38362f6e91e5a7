package com.torlavex.tau;

import java.util.List;

/**
 * Server part of an interactive communication
 */
public interface ITtdInteractiveServer extends IUnknown {

    /**
     * Validates the license code. This needs to be done by the server, before the
     * communication is started.
     * @param license
     */
    public void validateLicense(String license);
    
    /**
     * Creates an entity collection needed for executing the action on the model.
     * @return
     */
    public List<ITtdEntity> createEntityCollection();    
    
    /**
     * Interprets the TCL script in the current context.
     * @parameter string
     * @parameter elements - can be null. 
     * @return NULL if the script was interpreted sucessfully, otherwise
     *      the error message.
     */
    public String interpretTclScript(String string, List<ITtdEntity> elements);
}
