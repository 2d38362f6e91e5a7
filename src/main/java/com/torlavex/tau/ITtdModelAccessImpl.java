/*
 * Implements ITtdModelAccess with native methods, keeping the native object address in the
 * inherited CppObjectWrapper field. The static block loads the U2DLL library, with unicode and
 * debug suffixes added, before any of these methods can link.
 */
package com.torlavex.tau;

public class ITtdModelAccessImpl extends CppObjectWrapper implements ITtdModelAccess {

    static {
        APIUtilities.loadAPILibrary("U2DLL");
    }

    public ITtdModelAccessImpl(long addr) {
        super(addr);
    }
    
    protected native void finalize();
    
    public static native String getGUID();

    public native ITtdModel createModel() throws APIError ;

    public native ITtdModel loadFile(String url, boolean add) throws APIError ;

    public native ITtdModel loadProject(String projectUrl, boolean getProject, ITtdMessageList messageList) throws APIError ;

    public native void writeMessage(String message);
    
}
