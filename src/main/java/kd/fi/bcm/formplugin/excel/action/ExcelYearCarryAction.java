package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;

/**
 * The year-start carry as the Excel add-in runs it: the cube cells of the orgs (entityIds, else entityId) at the
 * scenario and period of the year before are carried into the request's year (CarryServiceHelper.carryYear), and each
 * org's carry is recorded in bcm_carryentity (carrystatus "1", carried) as the carry dialog records it.
 */
public class ExcelYearCarryAction extends AbstractExcelAction {

    private static final String CARRY = "bcm_carryentity";

    public ExcelYearCarryAction(Map<String, Object> param) {
        super(param);
    }

    /** The model's templates, each marked with whether the org's carry is done in the period. */
    public List<YearCarryTemplate> getYearCarryDataCollectTemplate() {
        boolean carried = !getCarriedOrgs().isEmpty();
        List<YearCarryTemplate> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number,name",
                new QFilter[]{new QFilter("model", "=", getModelId())}, "number")) {
            YearCarryTemplate template = new YearCarryTemplate();
            template.setId(row.getLong("id"));
            template.setNumber(row.getString("number"));
            template.setName(row.getString("name"));
            template.setCarried(carried);
            result.add(template);
        }
        return result;
    }

    /** Carries the orgs' data of the year before into the year and records each org's carry. */
    public ExcelApiOutput yearCarryPerform() {
        Set<Long> orgIds = getOrgIds();
        CarryServiceHelper.carryYear(getModelId(), getScenarioId(), getYearId(), getPeriodId(), orgIds);
        List<DynamicObject> rows = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CARRY);
            row.set("model", getModelId());
            row.set("scene", getScenarioId());
            row.set("lastscene", getScenarioId());
            row.set("year", getYearId());
            row.set("period", getPeriodId());
            row.set("lastperiod", getPeriodId());
            row.set("org", orgId);
            row.set("carrystatus", "1");
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifydate", TimeServiceHelper.now());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return new ExcelApiOutput(true);
    }

    /**
     * Before a carry: refused (for the add-in to ask the user) when an org of the request is already carried in the
     * period, naming those orgs; else agreed.
     */
    public ExcelApiOutput yearCarryConfirmOperation() {
        Set<Long> carried = getCarriedOrgs();
        if (carried.isEmpty()) {
            return new ExcelApiOutput(true);
        }
        String cube = MemberReader.findModelNumberById(getModelId());
        StringBuilder names = new StringBuilder();
        for (Long orgId : carried) {
            names.append(names.length() == 0 ? "" : ",").append(MemberReader.findEntityMemberById(cube, orgId).getNumber());
        }
        return new ExcelApiOutput(false, String.format("组织%s已结转，是否重新结转？", names));
    }

    private Set<Long> getCarriedOrgs() {
        Set<Long> orgIds = getOrgIds();
        Set<Long> carried = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(CARRY, "org,carrystatus", new QFilter[]{
                new QFilter("model", "=", getModelId()), new QFilter("scene", "=", getScenarioId()),
                new QFilter("year", "=", getYearId()), new QFilter("period", "=", getPeriodId()), new QFilter("org", "in", orgIds)})) {
            if ("1".equals(row.getString("carrystatus"))) {
                carried.add(row.getLong("org"));
            }
        }
        return carried;
    }

    private Set<Long> getOrgIds() {
        Set<Long> ids = new LinkedHashSet<>();
        if (param.get("entityIds") instanceof List) {
            ((List<?>) param.get("entityIds")).forEach(id -> ids.add(LongUtil.toLong(id)));
        }
        if (ids.isEmpty()) {
            ids.add(getEntityId());
        }
        return ids;
    }
}
