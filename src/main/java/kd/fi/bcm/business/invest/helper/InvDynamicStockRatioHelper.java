package kd.fi.bcm.business.invest.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The dynamic shareholding ratios (bcm_dynamicstockratio) kept under a merge org (its base member, "merge")
 * per scenario, year and period; status "0" live, "1" deleted.
 */
public class InvDynamicStockRatioHelper {

    private static final String ENTITY = InvDynamicStockRatioConstant.ENTITY;

    private InvDynamicStockRatioHelper() {
    }

    /** The filter of the live ratios of the merge orgs in the scenario, year and period. */
    public static QFBuilder qfBuilderQueryEffectiveList(long scenarioId, long yearId, long periodId, Set<Long> mergeIds) {
        QFBuilder builder = new QFBuilder("scenario", "=", scenarioId);
        builder.add("year", "=", yearId);
        builder.add("period", "=", periodId);
        builder.add("merge", "in", mergeIds);
        builder.add("status", "=", "0");
        return builder;
    }

    /**
     * The ratios of the merge org in the scenario, year and period with the statuses (all with none), with the
     * fields asked, in their order on the page (seqnum).
     */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
            List<String> statuses, Long mergeId, String fields) {
        QFBuilder builder = new QFBuilder("scenario", "=", scenarioId);
        builder.add("year", "=", yearId);
        builder.add("period", "=", periodId);
        builder.add("merge", "=", mergeId);
        if (statuses != null && !statuses.isEmpty()) {
            builder.add("status", "in", statuses);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, fields, builder.toArray(), "seqnum");
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(rows));
        return result;
    }

    /** Sets the status of the ratios of the ids ("1" marks them deleted). */
    public static void updateDynStockRadioStatus(Collection<Long> ids, String status) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,status", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject row : rows) {
            row.set("status", status);
        }
        SaveServiceHelper.update(rows);
    }

    /** Saves new ratios. */
    public static void newAddSave(Collection<DynamicObject> rows) {
        if (rows != null && !rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Saves changed ratios over their stored rows. */
    public static void updateDynStockRadioInfo(Collection<DynamicObject> rows) {
        if (rows != null && !rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
