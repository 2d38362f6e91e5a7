package com.torlavex.tau;

/**
 * getProject and getActiveProject return null instead of throwing, unlike
 * ITtdStudioAccess.openProject, which throws APIError.
 */
public interface ITtdWorkspace extends IUnknown {

    
    // properties
    
    /**
     * Returns the path of the workspace.
     * @return
     */
    String getPath();

    // controlled domain
    
    /**
     * Locates the project that has a certain name in this workspace. If no
     * such project is found, null will be returned.
     * @param name
     * @return
     */
    ITtdProject getProject(String name);
    
    /**
     * Returns the currently active project, or null if there is no active project.
     * @return
     */
    ITtdProject getActiveProject();

    /**
     * Sets the active project
     * @param project
     */
    void setActiveProject(ITtdProject project);
}
