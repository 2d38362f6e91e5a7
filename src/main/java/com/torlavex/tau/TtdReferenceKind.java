package com.torlavex.tau;

/**
 * Kind of reference format
 * 
 */
public enum TtdReferenceKind {

    /**
     * Only the GUID, should not be used in any unparse output
     * This is for TTD internal purpose.
     */
    TTD_RK_GUID, 
    /**
     * No qualifier
     */
    TTD_RK_NO_QUALIFIER, 
    /**
     * Full qualifier from root element
     */
    TTD_RK_FULL_QUALIFIER,
    /** 
     * Qualifier relative to requester
     */
    TTD_RK_RELATIVE_QUALIFIER, 
    /**
     * Minimal, name if inside same scope
     */
    TTD_RK_MINIMAL_QUALIFIER
}
