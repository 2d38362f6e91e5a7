/*
 * Exposes a project's path and name, and its model typed only as IUnknown.
 */
package com.torlavex.tau;

public interface ITtdProject extends IUnknown {

    // properties
    
    String getPath();
    
    String getName();
    
    // controlled domain
    
    IUnknown getModel();
    
}
