package kd.fi.bcm.formplugin.dimension.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Fills the cells of a dimension's member list that the list cannot read from the member row
 * itself; each dimension's strategy fills its own columns.
 */
public abstract class AbstractDimListStrategy {

    /**
     * Fills the cell of the event's column; the columns every member list shares come from the
     * member row, so nothing is filled here.
     */
    public void setValueOfDimField(DimensionListContext ctx) {
    }

    /**
     * The fields read for the members that have an enum item: the member id and the item's name.
     */
    protected String getSelectFields() {
        return "id,enumitem.name";
    }

    /**
     * The members of the model (and of the dimension, when dimId is not 0) that have an enum item,
     * read once per request thread.
     */
    protected DynamicObjectCollection getAllMemEnumNames(String entity, long modelId, long dimId, String selectFields) {
        return ThreadCache.get("bcm_mem_enum_names_" + entity + "_" + modelId + "_" + dimId, () -> {
            List<QFilter> filters = new ArrayList<>(3);
            filters.add(new QFilter("model", "=", modelId));
            filters.add(new QFilter("enumitem", "!=", 0));
            if (dimId != 0L) {
                filters.add(new QFilter("dimension", "=", dimId));
            }
            return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
        });
    }
}
