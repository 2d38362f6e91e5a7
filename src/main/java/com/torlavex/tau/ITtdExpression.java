package com.torlavex.tau;

/**
 * Expression view of a model element; ITtdExpressionImpl adds it on top of the entity wrapper.
 */
public interface ITtdExpression extends IUnknown {
    /*
         * Returns the resulting type of the evaluated expression
         */
    ITtdEntity getType();

    /*
     * Evaluates this expression as an integral expression
     */
    int evaluateConstantIntegralExpression() throws APIError;

    /*
     * Returns the child expression of the instance represented by this.
     */
    ITtdExpression getInstanceChildExpression(String name) throws APIError;

}
