package com.torlavex.tau;

/**
 * Base interface for all API wrappers.
 *
 */
public interface IUnknown {

}
