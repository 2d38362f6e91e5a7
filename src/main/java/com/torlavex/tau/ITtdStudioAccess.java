package com.torlavex.tau;

/**
 * Describes the API to access a running Tau application
 *
 */
public interface ITtdStudioAccess extends IUnknown {
    
    /**
     * Executes a predefined command.
     */
    void executeNamedCommand(String command) throws APIError;

    /**
     * Gets the Value as a string of the property.
     * @param path Path of the property
     * @throws APIError
     */
    String getProperty(String path) throws APIError;

    /**
     * Sets the Value of a property
     * @param path Path of the property
     * @param value Value to be set as a string
     * @throws APIError
     */
    void setProperty(String path, String value) throws APIError;

    /**
     * Returns a workspace that is opened by the application.
     * @param path Path of the workspace
     * @return
     */
    ITtdWorkspace openWorkspace(String path) throws APIError;

    /**
     * Creates a new workspace
     * @param path Path of the new workspace
     * @return
     * @throws APIError
     */
    ITtdWorkspace newWorkspace(String path) throws APIError;

    /**
     * Returns a project that is open in the currently active workspace
     * @param name Name of the project
     * @return
     * @throws APIError Throws an APIError when there is no project with the given name
     * in the workspace or when there is no active workspace.
     */
    ITtdProject openProject(String name) throws APIError;

    /**
     * Retrieves the domain object that is currently selected
     * of null if no qualifying domain object has been selected.
     * @return
     */
    IUnknown getSelection();

    /**
     * Returns the workspace that is active in the Tau application.
     * @return
     */
    ITtdWorkspace getWorkspace();

    /**
     * Interprets TCL commands on the applications side.
     * @param tcl
     * @return tcl error state or if succesfully returns an empty string
     */
    String interpretTclScript(String tcl) throws APIError;

    /**
     * Returns the name of the application.
     * @return the name of the application
     */
    String getApplicationName();

    /**
     * Returns the PID of the application.
     */
    String getApplicationPID();

    /**
     * Returns the APIVersion of the ITtdStudioAccess.
     * Version is a string MAJOR.MINOR.BUILDNUM  with an
     * optional VARIANT string (alphabetic).
     */
    String getApplicationVersion();

    /**
     * Returns the user e-mail address of the Tau application.
     * @return
     */
    String getApplicationUserName();
    
    /**
     * Sets the application to the front.
     */
    void showApplication();
}
