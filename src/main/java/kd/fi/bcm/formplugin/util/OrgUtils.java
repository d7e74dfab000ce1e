package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Helpers for the organisation (Entity dimension) fields of the pages.
 */
public class OrgUtils {

    private OrgUtils() {
    }

    /**
     * Id of the member in a base-data field; 0 when the page has no such field or it is empty.
     */
    public static Long getF7Id(IDataModel model, String key) {
        if (model == null || !model.getDataEntityType().getProperties().containsKey(key)) {
            return 0L;
        }
        Object value = model.getValue(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return LongUtil.toLong(value);
    }

    /**
     * Drops the org rows that take no part in the merge at the page's model, scenario, year and
     * period (nothing when one of them is not chosen).
     */
    public static void dealNoMergeOrgList(DynamicObjectCollection orgs, IDataModel model) {
        long modelId = getF7Id(model, "model");
        long scenarioId = getF7Id(model, "scenario");
        long yearId = getF7Id(model, "year");
        long periodId = getF7Id(model, "period");
        if (modelId == 0L || scenarioId == 0L || yearId == 0L || periodId == 0L) {
            return;
        }
        OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, scenarioId, yearId, periodId);
    }

    /**
     * As dealNoMergeOrgList, at the given scenario instead of the page's when one is given (null
     * takes the page's).
     */
    public static void dealNoMergeOrgs(DynamicObjectCollection orgs, IDataModel model, Long scenarioId) {
        long modelId = getF7Id(model, "model");
        long scenario = scenarioId == null ? getF7Id(model, "scenario") : scenarioId;
        long yearId = getF7Id(model, "year");
        long periodId = getF7Id(model, "period");
        if (modelId == 0L || scenario == 0L || yearId == 0L || periodId == 0L) {
            return;
        }
        OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, scenario, yearId, periodId);
    }

    /**
     * Keeps only the fuzzy-search rows (element 0 the member id) of organisations that belong to
     * the F7's consolidation scheme and, when the F7 carries scenario, year and period, to that
     * period's merge structure.
     */
    public static List<Object> resetBasedataFuzzySearchResult2Org(long modelId, Map<String, Object> customData, List<Object> queryData) {
        if (queryData == null || queryData.isEmpty() || customData == null) {
            return queryData;
        }
        Set<Long> ids = queryData.stream().map(row -> ConvertUtil.convertObjToLong(((List<?>) row).get(0))).collect(Collectors.toSet());
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "in", ids));
        long cslSchemeId = LongUtil.toLong(customData.get("cslscheme"));
        if (cslSchemeId != 0L) {
            filter.and(new QFilter("cslscheme", "=", cslSchemeId));
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent.id,cslscheme,level,dseq",
                new QFilter[] {filter});
        long sceneId = LongUtil.toLong(customData.get("scenarioId"));
        if (sceneId != 0L && customData.get("yearNum") != null && customData.get("periodId") != null) {
            FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, customData.get("yearNum").toString(),
                    LongUtil.toLong(customData.get("periodId")));
            EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        }
        Set<Long> keep = new HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            keep.add(org.getLong("id"));
        }
        List<Object> result = new ArrayList<>(keep.size());
        for (Object row : queryData) {
            if (keep.contains(ConvertUtil.convertObjToLong(((List<?>) row).get(0)))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * The name each organisation (by id) has in the period of the year, as its version there gives it.
     */
    public static Map<Long, String> getOrgChangeName2Map(long modelId, long yearId, long periodId, List<Long> orgIds) {
        Map<Long, String> names = new HashMap<>(orgIds.size());
        for (Long orgId : new HashSet<>(orgIds)) {
            String name = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, modelId, yearId, periodId);
            if (name != null) {
                names.put(orgId, name);
            }
        }
        return names;
    }

    /**
     * Gives each organisation row the name it has in the period of the year: under the property nameProp
     * ("name" when null), led by its number when withNumber.
     */
    public static void changeOrgName2Dy(long modelId, long yearId, long periodId, List<DynamicObject> orgs, String nameProp,
            boolean withNumber) {
        String prop = nameProp == null ? "name" : nameProp;
        for (DynamicObject org : orgs) {
            String name = EntityVersioningUtil.getEffOrgName(org, modelId, yearId, periodId);
            if (name != null) {
                org.set(prop, withNumber ? org.getString("number") + " " + name : name);
            }
        }
    }
}
