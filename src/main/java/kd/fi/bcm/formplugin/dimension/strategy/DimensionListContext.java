package kd.fi.bcm.formplugin.dimension.strategy;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * What a member list strategy fills a cell from: the list's package-data event, the model and the
 * dimension shown.
 */
public class DimensionListContext {

    private final PackageDataEvent e;

    private final long modelId;

    private final long dimId;

    public DimensionListContext(PackageDataEvent e, long modelId, long dimId) {
        this.e = e;
        this.modelId = modelId;
        this.dimId = dimId;
    }

    public PackageDataEvent getE() {
        return e;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimId() {
        return dimId;
    }
}
