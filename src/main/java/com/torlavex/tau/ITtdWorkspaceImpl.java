package com.torlavex.tau;

/**
 * Extends CppObjectWrapper directly and has no entity methods. Project lookups return null when
 * nothing matches, so check before use.
 */
public class ITtdWorkspaceImpl extends CppObjectWrapper implements ITtdWorkspace {

    static {
        // Loads Studio, as the project and studio-access wrappers do.
        APIUtilities.loadAPILibrary("Studio");
    }

    public ITtdWorkspaceImpl(long addr) {
        super(addr);
    }

    protected native void finalize();
    
    public static native String getGUID();
    
    // properties
    
    /**
     * Returns the path of the workspace.
     * @return
     */
    public native String getPath();

    // controlled domain
    
    /**
     * Locates the project that has a certain name in this workspace. If no
     * such project is found, null will be returned.
     * @param name
     * @return
     */
    public native ITtdProject getProject(String name);
    
    /**
     * Returns the currently active project, or null if there is no active project.
     * @return
     */
    public native ITtdProject getActiveProject();

    /**
     * Sets the active project
     * @param project
     */
    public native void setActiveProject(ITtdProject project);

}
