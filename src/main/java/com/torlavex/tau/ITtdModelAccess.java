/*
 * Declares how a client obtains an ITtdModel, by loading a project or file or by creating one, and
 * how it writes messages.
 */
package com.torlavex.tau;

public interface ITtdModelAccess {

    ITtdModel loadProject(String projectUrl, boolean getProject, ITtdMessageList messageList) throws APIError;

    ITtdModel loadFile(String url, boolean add) throws APIError;

    ITtdModel createModel() throws APIError;

    void writeMessage(String message);

}
