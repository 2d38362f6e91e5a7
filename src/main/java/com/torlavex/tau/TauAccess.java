package com.torlavex.tau;

import java.util.List;

/**
 * Main access point for client code to access the
 * Tau API
 *
 */
public class TauAccess implements ITtdTauAccess {

    /**
     * Private constructor; the static tauAccess field holds the single instance.
     */
    private TauAccess() {
    }

    // can never be null
    private static ITtdTauAccess tauAccess = new TauAccess();

    static {
        // Static initialisers run in text order, so the instance exists before this library loads.
        // That is harmless only while the constructor calls no native code.
        APIUtilities.loadAPILibrary("TauAccess");
    }

    /**
     * Returns the same instance on every call; the first use triggers class initialisation and the
     * library load.
     */
    public static ITtdTauAccess getTauAccess() {
        return tauAccess;
    }

    /**
     * Returns all running Tau applications 
     * The order is quasi-random.
     * @return
     * @throws APIError
     */
    public native List <ITtdStudioAccess> getRunningTauApplications() throws APIError;
    
    /**
     * Returns all running Tau applications within a range
     * The order is quasi-random.
     * @param firstVersion
     * @param lastVersion
     * @return
     * @throws APIError
     */
    public native List <ITtdStudioAccess> getRunningTauApplicationsInRange(int firstVersion, int lastVersion) throws APIError;
    
    /**
     * Creates, starts and returns a new applicatation.
     * @return
     * @throws APIError
     */
    public native ITtdStudioAccess startNewTauApplication() throws APIError;
    
    /**
     * Returns the access to the running application through a processID.
     * or NULL if no such is running.
     * Use getPID to retrieve a IStudioAccess.getPID from a IStudioAccess.
     * The PID is retrieved of the applications registry ID, so they are unique.
     * @param pid
     * @return
     */
    public native ITtdStudioAccess getTauApplicationWithPID(int pid);
    
    /**
     * Returns the access to a running Tau application at a networkLocation. If there is no application at the
     * location given, NULL will be returned.
     * @param host
     * @return
     */
    public native ITtdStudioAccess getTauApplicationAtNetworkLocation(String host, int portNumber) ;
    
}
