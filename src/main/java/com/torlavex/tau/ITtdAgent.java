package com.torlavex.tau;

import java.util.List;

/**
 * Interface for agent callbacks. Should be implemented by the client.
 *
 */
public interface ITtdAgent extends IUnknown {

    /**
     * Execute callback
     * @param agent
     * @param recursive
     * @param context
     * @param callFrame
     * @param args
     */
    void execute(ITtdEntity agent, boolean recursive, ITtdEntity context, IUnknown callFrame, List<Object> args);
}
