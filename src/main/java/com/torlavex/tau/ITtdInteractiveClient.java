package com.torlavex.tau;

import java.util.List;

/**
 * A Client that interactively listens to a model
 * changes and reacts on those. Needs to be registered on 
 * a model.
 * 
 */
public interface ITtdInteractiveClient extends IUnknown {
    
    /**
     * Called when the user has executed an action
     * on the model.
     * @param server
     * @param elements
     */
    public void onExecute(ITtdInteractiveServer server, List<ITtdEntity> elements);
    
}
