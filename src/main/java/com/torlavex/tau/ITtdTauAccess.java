package com.torlavex.tau;

import java.util.List;

/**
 * Main access point for client code to access the
 * Tau API
 *
 */
public interface ITtdTauAccess {

    /**
     * Returns all running Tau applications 
     * The order is quasi-random.
     * @return
     * @throws APIError
     */
    List <ITtdStudioAccess> getRunningTauApplications() throws APIError;
    
    /**
     * Returns all running Tau applications within a range
     * The order is quasi-random.
     * @param firstVersion
     * @param lastVersion
     * @return
     * @throws APIError
     */
    List <ITtdStudioAccess> getRunningTauApplicationsInRange(int firstVersion, int lastVersion) throws APIError;

    /**
     * Creates, starts and returns a new Tau application.
     * @return
     */
    ITtdStudioAccess startNewTauApplication() throws APIError;
    
    /**
     * Returns the access to the running Tau application through a processID.
     * or NULL if no such is running.
     * Use getPID to retrieve a IStudioAccess.getPID from a IStudioAccess.
     * The PID is retrieved of the applications registry ID, so they are unique.
     * @param pid
     * @return
     */
    ITtdStudioAccess getTauApplicationWithPID(int pid);
    
    /**
     * Returns the access to a running Tau application at a networkLocation. If there is no application at the
     * location given, NULL will be returned.
     * @param host
     * @return
     */
    ITtdStudioAccess getTauApplicationAtNetworkLocation(String host, int portNumber);
    
}
