package kd.fi.bcm.business.adjust.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.param.ContinueParam;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Queries over adjustment entries: headers bcm_rptadjust (model, scenario, year, period, entity,
 * belongorg, status, sourcetype, ...) and their data rows bcm_rptadjustdata (adjust, model,
 * scenario, year, period, entity, olaporg, process, dimension fields ...). Header fields are
 * reached from the data rows as "adjust.xxx".
 */
public class AdjustQueryServiceHelper {

    private static final String ADJUST = "bcm_rptadjust";
    private static final String ADJUST_DATA = "bcm_rptadjustdata";

    private AdjustQueryServiceHelper() {
    }

    /**
     * Ids of the adjustments of the model, scenario, year and period that have a data row
     * matching the filters (data-row fields, header fields as "adjust.xxx"); with org ids, only
     * those whose data rows or belonging org are one of them.
     */
    public static Set<Long> queryAdjustIds(long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIds, List<QFilter> filters) {
        return queryAdjustIds(modelId, scenarioId, yearId, periodId, orgIds, filters, "adjust.id", false);
    }

    /**
     * As above, the ids in the given order (e.g. "adjust.createtime desc").
     */
    public static Set<Long> queryAdjustIds(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIds,
                                           List<QFilter> filters, String orderBy, boolean distinct) {
        List<QFilter> all = buildDataFilters(modelId, scenarioId, yearId, periodId, orgIds, filters);
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, "adjust.id", all.toArray(new QFilter[0]), orderBy)) {
            ids.add(row.getLong("adjust.id"));
        }
        return ids;
    }

    /**
     * Numbers of the orgs (of the given ids) that have adjustments in the model, scenario, year
     * and period; header filters (status, sourcetype, ...) narrow the adjustments counted.
     */
    public static Set<String> queryAdjustExistOrgSetFast(long modelId, long scenarioId, long yearId, long periodId,
                                                         Set<Long> orgIds, List<QFilter> headFilters) {
        Set<String> orgNumbers = new LinkedHashSet<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return orgNumbers;
        }
        List<QFilter> all = new ArrayList<>(8);
        all.add(new QFilter("model", "=", modelId));
        all.add(new QFilter("scenario", "=", scenarioId));
        all.add(new QFilter("year", "=", yearId));
        all.add(new QFilter("period", "=", periodId));
        all.add(new QFilter("entity", "in", orgIds));
        if (headFilters != null) {
            all.addAll(headFilters);
        }
        for (DynamicObject row : QueryServiceHelper.query(ADJUST, "entity.number", all.toArray(new QFilter[0]))) {
            orgNumbers.add(row.getString("entity.number"));
        }
        return orgNumbers;
    }

    /**
     * The adjustment data rows matching the filters, with the selected fields, ordered; top -1
     * means all rows.
     */
    public static DataSet queryAdjustEntryDataSet(Collection<String> selectFields, QFBuilder filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(AdjustQueryServiceHelper.class.getName(), ADJUST_DATA,
                String.join(",", selectFields), filters.toArray(), orderBy, top);
    }

    private static List<QFilter> buildDataFilters(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIds, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(8);
        all.add(new QFilter("model", "=", modelId));
        if (scenarioId != null) {
            all.add(new QFilter("scenario", "=", scenarioId));
        }
        if (yearId != null) {
            all.add(new QFilter("year", "=", yearId));
        }
        if (periodId != null) {
            all.add(new QFilter("period", "=", periodId));
        }
        if (orgIds != null) {
            all.add(new QFilter("entity", "in", orgIds).or(new QFilter("adjust.belongorg", "in", orgIds)));
        }
        if (filters != null) {
            all.addAll(filters);
        }
        return all;
    }

    /** The continue settings read per model. */
    private static final Map<Long, ContinueParam> CONTINUE_PARAMS = new ConcurrentHashMap<>(16);

    /**
     * The continue settings of the model (bcm_continuesetting), read again when reload is set;
     * a model without settings gets an empty record, so that the settings always open for edit.
     */
    public static ContinueParam getContinueParam(long modelId, boolean reload) {
        if (reload) {
            CONTINUE_PARAMS.remove(modelId);
        }
        return CONTINUE_PARAMS.computeIfAbsent(modelId, id -> {
            DynamicObject setting = QueryServiceHelper.queryOne("bcm_continuesetting", "id", new QFilter[]{new QFilter("model", "=", id)});
            if (setting != null) {
                return new ContinueParam(setting.getLong("id"));
            }
            DynamicObject created = BusinessDataServiceHelper.newDynamicObject("bcm_continuesetting");
            created.set("model", id);
            SaveServiceHelper.save(new DynamicObject[]{created});
            return new ContinueParam(created.getLong("id"));
        });
    }

    /**
     * The rows of the entity matching the filters, with the selected fields, ordered: as query rows
     * (DataSetRow) or as loaded business objects.
     */
    public static List<IDynamicObjectModel> loadDataFromDB(
            AdjustLoadTypeEnum loadType, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<IDynamicObjectModel> rows = new ArrayList<>(16);
        if (loadType == AdjustLoadTypeEnum.DataSetRow) {
            for (DynamicObject row : QueryServiceHelper.query(entity, selectFields, filters, orderBy)) {
                rows.add(IDynamicObjectModel.of(row));
            }
        } else {
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, selectFields, filters, orderBy)) {
                rows.add(IDynamicObjectModel.of(row));
            }
        }
        return rows;
    }

    /**
     * Whether the entries of the model, scenario, year and period can be found by their belonging
     * org on the header: true when every entry there has one (see the belonging org upgrade).
     */
    public static boolean isUseNewRefreshType(long modelId, long scenarioId, long yearId, long periodId) {
        for (DynamicObject row : QueryServiceHelper.query(ADJUST, "belongorg", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)})) {
            if (row.getLong("belongorg") == 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * The header filters of the entries of the orgs: by their belonging org (isBelongOrg), else by
     * their merge node; withScope adds the model, scenario, year and period.
     */
    public static QFBuilder buildBelongOrgQFilterForQuery(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds,
                                                          boolean isBelongOrg, boolean withScope) {
        QFBuilder builder = new QFBuilder();
        if (withScope) {
            builder.add("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId).add("period", "=", periodId);
        }
        if (orgIds != null) {
            builder.add(isBelongOrg ? "belongorg" : "entity", "in", orgIds);
        }
        return builder;
    }
}
