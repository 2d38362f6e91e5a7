package com.torlavex.tau;

/**
 * Not an entity, so it extends CppObjectWrapper directly. getApplicationPID returns a String,
 * while TauAccess.getTauApplicationWithPID takes an int, so parse it first. interpretTclScript
 * signals success with an empty string, unlike ITtdInteractiveServer, which returns null.
 */
public class ITtdStudioAccessImpl extends CppObjectWrapper implements ITtdStudioAccess {

    static {
        // Loads Studio, the same library as TauStudioAPI and the workspace and project wrappers.
        APIUtilities.loadAPILibrary("Studio");
    }

    public ITtdStudioAccessImpl(long addr) {
        super(addr);
    }
    
    /**
     * Native finalize, run once by the garbage collector after this wrapper becomes unreachable.
     */
    protected native void finalize();
    
    /**
     * Static and class-specific; call it on ITtdStudioAccessImpl itself, not through an instance.
     */
    public static native String getGUID();

    /**
     * Executes a predefined command.
     */
    public native void executeNamedCommand(String command) throws APIError;

    /**
     * Gets the Value as a string of the property.
     * @param path Path of the property
     * @throws APIError
     */
    public native String getProperty(String path) throws APIError;

    /**
     * Sets the Value of a property
     * @param path Path of the property
     * @param value Value to be set as a string
     * @throws APIError
     */
    public native void setProperty(String path, String value) throws APIError;

    /**
     * Returns a workspace that is opened by the application.
     * @param path Path of the workspace
     * @return
     */
    public native ITtdWorkspace openWorkspace(String path) throws APIError;

    /**
     * Creates a new workspace
     * @param path Path of the new workspace
     * @return
     * @throws APIError
     */
    public native ITtdWorkspace newWorkspace(String path) throws APIError;

    /**
     * Returns a project that is open in the currently active workspace
     * @param name Name of the project
     * @return
     * @throws APIError Throws an APIError when there is no project with the given name
     * in the workspace or when there is no active workspace.
     */
    public native ITtdProject openProject(String name) throws APIError;

    /**
     * Retrieves the domain object that is currently selected
     * of null if no qualifying domain object has been selected.
     * @return
     */
    public native IUnknown getSelection();

    /**
     * Returns the workspace that is active in the Tau application.
     * @return
     */
    public native ITtdWorkspace getWorkspace();

    /**
     * Interprets TCL commands on the applications side.
     * @param tcl
     * @return tcl error state or if succesfully returns an empty string
     */
    public native String interpretTclScript(String tcl) throws APIError;

    /**
     * Returns the name of the application.
     * @return the name of the application
     */
    public native String getApplicationName();

    /**
     * Returns the PID of the application.
     */
    public native String getApplicationPID();

    /**
     * Returns the APIVersion of the ITtdStudioAccess.
     * Version is a string MAJOR.MINOR.BUILDNUM  with an
     * optional VARIANT string (alphabetic).
     */
    public native String getApplicationVersion();

    /**
     * Returns the user e-mail address of the Tau application.
     * @return
     */
    public native String getApplicationUserName();
    
    /**
     * Sets the application to the front.
     */
    public native void showApplication();

}
