package com.torlavex.tau;

public class ITtdExpressionImpl extends ITtdEntityImpl implements ITtdExpression {

    static {
        // Same library as ITtdEntityImpl; loading it again by the same name is a no-op.
        APIUtilities.loadAPILibrary("U2DLL");
    }

    public ITtdExpressionImpl(long addr) {
        super(addr);
    }

    protected native void finalize();
    
    /*
     * Returns the resulting type of the evaluated expression
     */
    public native ITtdEntity getType();

    /*
     * Evaluates this expression as an integral expression
     */
    public native int evaluateConstantIntegralExpression() throws APIError;

    /*
     * Returns the child expression of the instance represented by this.
     */
    public native ITtdExpression getInstanceChildExpression(String name) throws APIError;

    /**
     * Hides ITtdEntityImpl.getGUID; the class named at the call decides which one runs.
     */
    public static native String getGUID();

}
