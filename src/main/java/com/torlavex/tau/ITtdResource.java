package com.torlavex.tau;

/**
 * save writes this resource only; ITtdModel.save writes them all.
 */
public interface ITtdResource extends IUnknown {

    /**
     * Serialize this resources contents to disk
     * @throws APIError
     */
    void save() throws APIError;
    
}
