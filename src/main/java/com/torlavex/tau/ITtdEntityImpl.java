/*
 * Binds the ITtdEntity operations to native code. Each instance keeps the native object address
 * inherited from CppObjectWrapper, and every member except the constructor is native, so the work
 * happens in the library that the static block loads. ITtdModelImpl, ITtdExpressionImpl,
 * ITtdPresentationElementImpl and ITtdResourceImpl extend this class and so share the same
 * library.
 */
package com.torlavex.tau;

import java.util.List;

public class ITtdEntityImpl extends CppObjectWrapper implements ITtdEntity {

    static {
        // APIUtilities adds "u" for a unicode build and "d" for a debug configuration, then
        // lowercases the name. A unicode debug build therefore loads "u2dllud", and a non-unicode
        // build in any other configuration loads "u2dll".
        APIUtilities.loadAPILibrary("U2DLL");
    }

    /**
     * Stores addr in the inherited address field, which is the only per-instance state this
     * wrapper holds.
     */
    public ITtdEntityImpl(long addr) {
        super(addr);
    }

    /**
     * Runs on the garbage collector's schedule, not at any call from the client, and its effect
     * lies wholly in native code.
     */
    protected native void finalize();
    
    // properties

    public native String getValue(String name, int index) throws APIError;

    public native ITtdEntity getEntity(String name, int index) throws APIError;
    
    public native List<ITtdEntity> getEntities(String name) throws APIError;

    public native ITtdEntity getReference(String name, int index) throws APIError;

    public native ITtdEntity getOwner();
    
    public native String getMetaClassName();
    
    public native List<ITtdEntity> getReferingEntities(String name);

    // tagged values

    public native ITtdEntity getTaggedValue(String name, boolean recursive) throws APIError;

    // operations

    public native boolean isKindOf(String meta_class);

    public native String unparse() throws APIError;

    // properties 

    public native void setValue(String name, String value, int index) throws APIError;

    public native void setEntity(String name, ITtdEntity entity, int index) throws APIError;
    
    // tagged values

    public native void setTaggedValue(String name, String value, boolean create_if_not_exist) throws APIError;

    public native ITtdEntity create(String name, boolean compositeFilter, String metaClassName) throws APIError;

    public native ITtdEntity createInstance() throws APIError ;

    public native void delete();

    // complex

    public native String XMLEncode() throws APIError;

    public native void metaVisit(ITtdMetaVisitCallback callback, boolean filtered) throws APIError ;

    public native void bind(String asType) throws APIError ;

    public native void locate() throws APIError ;

    public native boolean hasAppliedStereotype(String stereotypeName, boolean direct);

    public native ITtdEntity clone(boolean asType, boolean noDiagrams) throws APIError;

    public native void move(ITtdEntity to, String asType, int position) throws APIError;

    public native ITtdModel getModel();

    public native ITtdEntity applyStereotype(ITtdEntity stereotype, TtdReferenceKind referenceKind, ITtdEntity where) throws APIError;

    public native void unlinkFromOwner() ;
    
    /**
     * Unlike the interface, this declaration lists no APIError. Callers holding an ITtdEntityImpl
     * need not catch it, but calls made through ITtdEntity still must.
     */
    public native void replace(ITtdEntity by);
    
    public native String getContainerMetaFeature();

    public native ITtdEntity findByName(String name);

    /**
     * Being static, each subclass's own getGUID hides this one rather than overriding it, so the
     * class named at the call decides which one runs.
     */
    public static native String getGUID();

    public native String getDescriptiveName();
}
