package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the process dimension's members.
 */
public class ProcessAction extends DimemberBaseAction {

    public ProcessAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
