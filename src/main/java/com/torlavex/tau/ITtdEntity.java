package com.torlavex.tau;

import java.util.List;

public interface ITtdEntity extends IUnknown {

    // properties

    /**
     * Retrieves the value of an attribute as a string.
     * @param name The name of the feature
     * @param index For arrays, -1 is used to specify the whole array,
     *         while other values are used to access specific elements.
     * @return
     * @throws APIError
     */
    String getValue(String name, int index) throws APIError;

    /**
     * Retrieves the value of an feature as entity.
     * @param name The name of the feature
     * @param index For arrays, -1 is used to specify the whole array,
     *         while other values are used to access specific elements.
     * @return
     */
    ITtdEntity getEntity(String name, int index) throws APIError;

    /**
     * Returns all entities for the feature
     * @param name The name of the feature
     * @return
     */
    List<ITtdEntity>getEntities(String name) throws APIError;

    /**
     * Retrieves the value of an feature as reference.
     * @param name The name of the feature
     * @param index For arrays, -1 is used to specify the whole array,
     *         while other values are used to access specific elements.
     * @return
     */
    ITtdEntity getReference(String name, int index) throws APIError;

    /**
     * Returns the owner of the entity.
     * @return
     */
    ITtdEntity getOwner();

    /**
     * Retrieves the name of the metaclass
     * @return
     */
    String getMetaClassName();

    
    /**
     * Get the set of entities that refer to this entity.
     * @param name The name of the feature that field that holds
     *              the reference or an empty string to match all kind of references.
     */
    List<ITtdEntity> getReferingEntities(String name);
    
    // tagged values

    /**
     * Finds a tagged value by it's name
     * @param name
     * @param recursive Specifies whether also inherited tagged values should be searched. 
     * @return
     * @throws APIError
     */
    ITtdEntity getTaggedValue(String name, boolean recursive) throws APIError;

    // operations

    /**
     * Checks if an entity matches some metaclass.
     * @param meta_class
     * @return
     */
    boolean isKindOf(String meta_class);

    /**
     * Returns a textual representation of the entity
     * @return
     * @throws APIError
     */
    String unparse() throws APIError;

    // properties 

    /**
	 * Assigns a value to an attribute 
	 * @param name The name of the feature
	 * @param index For arrays, -1 is used to specify the whole array,
	 *         while other values are used to access specific elements.
	 * @return 
	 */
    void setValue(String name, String value, int index) throws APIError;

    /**
     * Assigns an entity to a feature. 
     * @param name The name of the feature
     * @param index For arrays, -1 is used to specify the whole array,
	 *         while other values are used to access specific elements.
     */
    void setEntity(String name, ITtdEntity entity, int index) throws APIError;
    
    // tagged values

    /**
     * Sets a tagged value
     * @param name
     * @param value
     * @param create_if_not_exist If set to true, creates the tagged value if it does not already exist
     */
    void setTaggedValue(String name, String value, boolean create_if_not_exist) throws APIError;

    /**
     * Creates a new entity and assigns it to a feature.
     * @param name
     * @param compositeFilter If set to true, the entity to be created has to be a composite
     * @param metaClassName If set to an empty string, the created entity's class is determined by the
     * 			name of the feature
     */
    ITtdEntity create(String name, boolean compositeFilter, String metaClassName) throws APIError;

    /**
     * Creates a new instance of the entity
     */
    ITtdEntity createInstance() throws APIError;

    /**
     * Deletes an entity and it's children
     */
    void delete();

    // complex

    /**
     * Transforms a model element into XML
     * @return
     * @throws APIError
     */
    String XMLEncode() throws APIError;

    /**
     * Applies a tree traversal to the containment tree contained
     * by the entity. This implementation uses the meta data.
     * @param callback
     * @param filtered If set to true, all containers are visited, but only composite elements. 
     *              		If set to false, all elements are visited.
     * @throws APIError
     */
    public void metaVisit(ITtdMetaVisitCallback callback, boolean filtered) throws APIError ;

    /**
     *  Binds a reference to it's target
     * @param asType
     * @throws APIError
     */
    void bind(String asType) throws APIError ;

    /**
     * Locates a references binding
     * @throws APIError
     */
    void locate() throws APIError ;

    /**
     * Checks whether the entity has an applied stereotype
     * @param stereotypeName The name of the stereotype to be checked for
     * @param direct Set to true, if only direct applied stereotypes must be examined
     * @return
     */
    boolean hasAppliedStereotype(String stereotypeName, boolean direct);

    /**
     * Creates a deep copy of an entity and all its descendants.
     *  Call to CloneEntity() is for binary-valued "CLONE"
     *  properties (default: Set, except for use case packages, where
     *  the default is "Use Parameter")
     * @param asType If set to true, the clone is performed in terms of the type of
     * 		this element
     * @param noDiagrams If set to true, contained diagrams are not copied
     * @return
     * @throws APIError
     */
    ITtdEntity clone(boolean asType, boolean noDiagrams) throws APIError;

    /**
     *  Moves an entity and it's descendents to another part of the model.
     */
    void move(ITtdEntity to, String asType, int position) throws APIError;

    /**
     * Returns the model that the entity lives in
     * @return
     */
    ITtdModel getModel();

    /**
     * Applies a stereotype to an entity
     * @param stereotype
     * @param referenceKind
     * @param where if NULL, Studio shows a dialog box
     * @return
     */
     ITtdEntity applyStereotype(ITtdEntity stereotype, TtdReferenceKind referenceKind, ITtdEntity where) throws APIError;

     /**
      *  Removes an entity from the model. In case of a call to this
      *	 function the entity must be not an integral part of the model.
      */
     void unlinkFromOwner() ;
     
     /**
      * Replaces an entity by another.
      * @param by
      */
     void replace(ITtdEntity by) throws APIError;
     
     /**
      * Returns the name of the meta feature that represents the
      * containment of an entity.
      * @return
      */
      String getContainerMetaFeature();
    
     /**
      * Returns an entity with specific name. The entity must
      * have a name property.
      * @param name
      * @return
      */
      ITtdEntity findByName(String name);

      /**
       * Returns a descriptive name of the entity.
       * @return
       */
      String getDescriptiveName();
}
