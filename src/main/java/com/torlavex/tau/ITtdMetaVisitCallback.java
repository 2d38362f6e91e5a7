package com.torlavex.tau;

/**
 * Note the inverted return: false descends into successors, true skips them; onAfterVisitedEntity
 * comes afterwards.
 */
public interface ITtdMetaVisitCallback extends IUnknown {

    /** Called by metaVisit function of ITtdEntity for every entity
     *  that is visited. User code must not delete the model element 
     *  of the call back.
     * @param entity
     * @return
     * false, if the nodes successors should be visited.
     * true otherwise.
     */
    boolean onVisitedEntity(ITtdEntity entity);

    /**
     * Called when all successors of a visited node has been
     * visited.
     * @param entity
     */
    void onAfterVisitedEntity(ITtdEntity entity);
    
    
}
