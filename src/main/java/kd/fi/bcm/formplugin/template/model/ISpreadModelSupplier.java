package kd.fi.bcm.formplugin.template.model;

import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * A page that holds a spreadsheet model and keeps it in its page cache.
 */
public interface ISpreadModelSupplier {

    SpreadManager getSpreadModel();

    void cacheSpreadModel(SpreadManager spread);

    /**
     * The model as the text it is cached as.
     */
    default String toSerialSpreadModel(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }
}
