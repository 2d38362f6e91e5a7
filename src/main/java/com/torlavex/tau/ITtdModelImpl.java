package com.torlavex.tau;

import java.util.List;

/**
 * Adds the ITtdModel natives on top of the inherited ITtdEntityImpl natives, so a model instance
 * also satisfies ITtdEntity.
 */
public class ITtdModelImpl extends ITtdEntityImpl implements ITtdModel {

    static {
        APIUtilities.loadAPILibrary("U2DLL");
    }

    public ITtdModelImpl(long addr) {
        super(addr);
    }
    
    /**
     * Overrides ITtdEntityImpl.finalize; the collector invokes only the most derived finalize.
     */
    protected native void finalize();
        
    /**
     * Hides ITtdEntityImpl.getGUID; call it as ITtdModelImpl.getGUID() to get this class's value.
     */
    public static native String getGUID();

    // retrievals

    public native ITtdEntity findByGuid(String guid);

    // modifications 

    public native ITtdEntity New(String metaClassName) throws APIError ;

    // model input and output

    public native List <ITtdEntity> parse(String text, String referenceContext) throws APIError ;
    
    /**
     * Returns the generated elements as a list; failures surface as APIError.
     */
    public native List <ITtdEntity> XMLDecode(String xml_data) throws APIError ;


    /**
     * Saves all resources of the model.
     * @throws APIError
     */
    public native void save() throws APIError ;

    /**
     * Creates an empty resource of a certain type at a path
     * @param path
     * @return
     */
    public native ITtdResource createResource(String path) throws APIError ;

    /**
     * Make a file a known resource for studio. 
     * Example: Adding a known file to a project.
     * @param path
     * @param save
     * if set to true and the file is already in Tau Studio the file will
     * 		be saved to disk
     * @return
     */
    public native ITtdResource loadFile(String path, boolean save) throws APIError ;

    /**
     * Invokes am agent with a set of arguments at a specific context.
     * @param agent
     * @param context
     * @param actualParameters
     * @throws APIError
     */
    public native void invokeAgent(ITtdEntity agent, ITtdEntity context, List<Object> actualParameters) throws APIError ;

}
