package kd.fi.bcm.business.adjust.model.param;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

/**
 * The continue settings of adjustment entries of one model (the bcm_continuesetting record).
 */
public class ContinueParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ORG = "bcm_entitymembertree";

    private final long pkId;

    public ContinueParam(long pkId) {
        this.pkId = pkId;
    }

    /** The id of the model's bcm_continuesetting record. */
    public long getPkId() {
        return pkId;
    }

    /**
     * The orgs, of orgIds, whose entries are continued into the period of the year in the scenario: a row of the
     * settings (execorgset) covers the orgs under its merge node (every org when it has none) in its scenarios (every
     * scenario when it has none); outside its effective periods it leaves out all those orgs, inside them its orgs
     * without effect. Without a settings record every org is continued.
     */
    public Set<Long> getContinueOrgs(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        Set<Long> result = new LinkedHashSet<>(orgIds);
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(pkId, "bcm_continuesetting");
        if (setting == null) {
            return result;
        }
        List<Long> allYears = DimensionServiceHelper.getYearIdsByModel(modelId);
        for (DynamicObject row : setting.getDynamicObjectCollection("execorgset")) {
            DynamicObjectCollection scenarios = row.getDynamicObjectCollection("scenarios");
            if (!scenarios.isEmpty() && !resolve(modelId, "Scenario", scenarios, "scenariomeb", "scenarioscope", "isexcept").contains(scenarioId)) {
                continue;
            }
            DynamicObject merge = row.getDynamicObject("merge");
            Set<Long> rowOrgs = new LinkedHashSet<>(merge == null ? orgIds
                    : DimensionScope.resolve(ORG, modelId, null, Collections.singletonMap(merge.getLong("id"), RangeEnum.VALUE_50.getValue())));
            if (ConvertDifferenceHandle.isApply(yearId, periodId, row.getDynamicObjectCollection("effective"), allYears)) {
                rowOrgs.retainAll(resolve(modelId, "Entity", row.getDynamicObjectCollection("subscope"), "member", "range", "except"));
            }
            result.removeAll(rowOrgs);
        }
        return result;
    }

    /** The members of the dimension that rows of a member selection (member, range, applicable or excepted) stand for. */
    private static Set<Long> resolve(long modelId, String dimension, DynamicObjectCollection rows, String member, String range, String except) {
        DimensionVersionScope scope = new DimensionVersionScope(modelId, SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber(dimension).getId());
        rows.forEach(row -> scope.addSelectMemberRange(row.getDynamicObject(member).getLong("id"), row.getInt(range), ExceptEnum.getExcepByCode(row.getString(except))));
        return scope.getResolveScopeMemIdSet(null);
    }
}
