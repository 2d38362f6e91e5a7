package com.torlavex.tau;

import java.util.List;

/**
 * Extends only IUnknown, yet ITtdModelImpl extends ITtdEntityImpl, so an ITtdModelImpl is also an
 * ITtdEntity. parse and XMLDecode return lists of generated elements and throw APIError on
 * failure. save covers all resources, while ITtdResource.save covers one. loadFile here returns a
 * resource, unlike ITtdModelAccess.loadFile, which returns a model.
 */
public interface ITtdModel extends IUnknown {
    // retrievals

    /**
     * Locates an entity that has a given guid
     * @param guid
     * @return
     */
    ITtdEntity findByGuid(String guid);

    // modifications 

    /**
     * Creates a new entity that can be used by clients.
     * 
     * @param metaClassName
     * @return
     */
    ITtdEntity New(String metaClassName)  throws APIError;

    // model input and output

    /**
     * Parses a text and generates model elements 
     * based on the text.
     * @param text
     * @param referenceContext
     * @return
     */
    List<ITtdEntity>parse(String text, String referenceContext) throws APIError;

    /**
     * Parses an XML document and generates model elements based
     * on the text.
     * 
     * @param xml_data
     * @return
     */
    List<ITtdEntity>  XMLDecode(String xml_data) throws APIError;

    /**
     * Saves all resources of the model.
     * @throws APIError
     */
    void save()  throws APIError ;

    /**
     * Creates an empty resource of a certain type at a path
     * @param path
     * @return
     */
    ITtdResource createResource(String path) throws APIError ;

    /**
     * Make a file a known resource for studio. 
     * Example: Adding a known file to a project.
     * @param path
     * @param save
     * if set to true and the file is already in Tau Studio the file will
     * 		be saved to disk
     * @return
     */
    ITtdResource loadFile(String path, boolean save) throws APIError ;

    /**
     * Invokes am agent with a set of arguments at a specific context.
     * @param agent
     * @param context
     * @param actualParameters
     * @throws APIError
     */
    void invokeAgent(ITtdEntity agent, ITtdEntity context, List<Object> actualParameters) throws APIError ;
}
