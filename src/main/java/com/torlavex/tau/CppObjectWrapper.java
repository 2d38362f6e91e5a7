package com.torlavex.tau;

/**
 * Base of the wrappers that hold the C++ object address given to the constructor.
 */
public class CppObjectWrapper {

    public CppObjectWrapper(long addr) {
        address = addr;
    }
    
    // contains the address of the C++ object. Do not change this value.
    public long address = 0;
}
