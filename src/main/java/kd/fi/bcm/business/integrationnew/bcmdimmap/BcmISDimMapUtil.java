/*
 * Gives each integration scheme of a model a target-default dimension mapping when it lacks one
 * for a dimension. The dimension record is read first: it supplies the new mapping's number and
 * name and the entity that holds its members. Each new bcm_isdimmap has one target entry naming
 * the dimension and one default-value row naming the member. All new mappings are saved together
 * at the end.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * Dimension mappings (bcm_isdimmap) of the model's integration schemes (bcm_isscheme).
 */
public class BcmISDimMapUtil {

    /**
     * Gives every scheme of the model that has no mapping for the dimension a target-default mapping of it: the
     * dimension as target with the member as its default value.
     */
    public void setDimMapTargDef(long modelId, long dimensionId, long memberId) {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        // An unknown dimension id ends the call before any scheme is touched.
        if (dimension == null) {
            return;
        }
        // The member is looked up in the dimension's own member entity; if it is missing, its
        // number is left null below but its id is still stored.
        DynamicObject member = QueryServiceHelper.queryOne(dimension.getString("membermodel"), "id,number",
                new QFilter[]{new QFilter("id", "=", memberId)});
        List<DynamicObject> maps = new ArrayList<>(8);
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            long schemeId = scheme.getLong("id");
            // A scheme is skipped when any of its mappings already targets this dimension, so
            // calling again for the same dimension adds nothing.
            if (QueryServiceHelper.exists("bcm_isdimmap", new QFilter[]{new QFilter("scheme", "=", schemeId),
                    new QFilter("isdimmaptargentry.tagdimension", "=", dimensionId)})) {
                continue;
            }
            DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            map.set("scheme", schemeId);
            map.set("number", dimension.getString("number"));
            map.set("name", dimension.getString("name"));
            map.set("mappedtype", DimMappTypeEnum.TARGET_DEFAULT.getCode());
            DynamicObject target = map.getDynamicObjectCollection("isdimmaptargentry").addNew();
            target.set("tagdimension", dimensionId);
            target.set("tagdimtype", "1");
            DynamicObjectCollection defaults = target.getDynamicObjectCollection("isdimmaptargdefval");
            DynamicObject def = defaults.addNew();
            def.set("tagmemb", memberId);
            def.set("targetmemnum", member == null ? null : member.getString("number"));
            maps.add(map);
        }
        // Nothing is saved when every scheme already had a mapping; otherwise one save call stores
        // them all.
        if (!maps.isEmpty()) {
            SaveServiceHelper.save(maps.toArray(new DynamicObject[0]));
        }
    }
}
