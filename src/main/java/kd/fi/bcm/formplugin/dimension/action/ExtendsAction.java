package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of an extension dimension's members (bcm_structofextend), in the view they are cut in.
 */
public class ExtendsAction extends DimemberBaseAction {

    protected final long schemeId;

    public ExtendsAction(String id, String dimensionNumber, String entityId, String actionId, String modelId, long schemeId) {
        super(id, dimensionNumber, entityId, actionId, modelId);
        this.schemeId = schemeId;
    }
}
