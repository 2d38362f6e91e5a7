package com.torlavex.tau;

/** 
 * Indicates an error in the API contracts. In case of an APIError
 * thrown, the application that uses this API is considered to be
 * faulty. Recovery from this error is not necessary.
 */

public class APIError extends Throwable {

    /**
     * Checked, because it extends Throwable directly; a catch of Exception or Error does not catch
     * it.
     */
    public APIError(String message) {
        super(message);
    }
}
