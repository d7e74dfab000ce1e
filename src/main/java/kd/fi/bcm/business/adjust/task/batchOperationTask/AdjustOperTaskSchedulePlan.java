/*
 * Runs operations on adjustment entries and records, in an AdjRecordLog, whether each entry
 * succeeded or failed. Most public methods wrap their work in the private run helper. That helper
 * passes AdjustOperationThreadHelper an OperationRunable, together with the scope map built from
 * the operation context and a count of the items. The work itself is chosen by the operation type:
 * mixing, sharing, making or deleting linkage entries, batch saving, or continuing entries from an
 * earlier period. The Sync variants only call their UnSync counterparts and return that log.
 * Changing the nature of entries bypasses the helper and writes to an unrecorded log.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.operation.AbstractAdjustOperation;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.AdjustShareOperation;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Hands operations on adjustment entries to the background, each with its operation record:
 * mixing, sharing, making and removing linkage entries, batch saving, continuing entries into the
 * period, and changing their nature. The stand-in host has no job service, so each runs at once.
 */
public class AdjustOperTaskSchedulePlan {

    private static final String ADJUST = AbstractAdjustOperation.ADJUST;

    private AdjustOperTaskSchedulePlan() {
    }

    /**
     * The scope of the operation record: model, scenario, year, period and consolidation scheme
     * from the context. dispatchOperTaskSync builds the same map again, so the progress list it
     * opens matches the record written by the run.
     */
    private static Map<String, Object> f7Map(AdjustOperationContext ctx) {
        Map<String, Object> f7Map = new HashMap<>(8);
        f7Map.put("model", ctx.getModelId());
        f7Map.put("scenario", ctx.getScenarioId());
        f7Map.put("year", ctx.getFyId());
        f7Map.put("period", ctx.getPeriodId());
        f7Map.put("cslscheme", ctx.getCslId());
        return f7Map;
    }

    /**
     * Adapts a Consumer to OperationRunable. The f7Map argument handed back to run is ignored,
     * because the work lambdas already capture the context. getCount reports the count passed in,
     * which callers set to the number of ids or sources.
     */
    private static AdjRecordLog run(AdjustOperationContext ctx, AdjustOperTypeEnum type, int count, Consumer<AdjRecordLog> work) {
        return AdjustOperationThreadHelper.excuteInThread(type, f7Map(ctx), new OperationRunable() {
            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                work.accept(log);
            }

            @Override
            public int getCount() {
                return count;
            }
        });
    }

    /**
     * An operation on the entries: MIX_OPERATION, SHAREOPERATION (params "mergeorg",
     * "isApplyRateCvtSetSchemes"), CREATE_LINKAGE_OPERATION (param "isKeepModified") or
     * DELETE_LINK_OPERATION.
     */
    public static AdjRecordLog dispatchOperTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum type, List<Long> adjustIds, Map<String, Object> params) {
        // The count is the number of ids requested, not the number of entries that succeed.
        return run(ctx, type, adjustIds.size(), log -> {
            switch (type) {
                case MIX_OPERATION:
                    mix(adjustIds, log);
                    break;
                case SHAREOPERATION:
                    // A missing "mergeorg" goes to LongUtil.toLong unchecked.
                    long org = LongUtil.toLong(params.get("mergeorg"));
                    // Rate conversion schemes apply unless the parameter is exactly Boolean.FALSE,
                    // so a missing parameter means true.
                    boolean applyRate = !Boolean.FALSE.equals(params.get("isApplyRateCvtSetSchemes"));
                    // isCover is always false here, so an entry already shared to this org in the
                    // context's year and period is logged as failed and not replaced.
                    adjustIds.forEach(id -> AdjustShareOperation.share(ctx, id, org, false, applyRate, log));
                    break;
                case CREATE_LINKAGE_OPERATION:
                    // The reverse default applies here: only an explicit Boolean.TRUE keeps
                    // existing linkage entries, and a missing parameter rebuilds them.
                    boolean keep = Boolean.TRUE.equals(params.get("isKeepModified"));
                    for (DynamicObject adjust : AbstractAdjustOperation.loadAdjusts(adjustIds)) {
                        createLinkage(ctx, adjust, keep, log);
                    }
                    break;
                case DELETE_LINK_OPERATION:
                    for (DynamicObject adjust : AbstractAdjustOperation.loadAdjusts(adjustIds)) {
                        // The linkage entries made from this entry, found through their
                        // linkagelinksource. The source is logged as a success even when it has
                        // none.
                        List<Long> links = linkIds(adjust.getLong("id"));
                        AbstractAdjustOperation.deleteAdjusts(links);
                        log.success(adjust.getPkValue());
                    }
                    break;
                default:
                    throw new IllegalArgumentException(type.name());
            }
        });
    }

    /**
     * dispatchOperTaskUnSync run in the caller's thread, its log returned when done; with a view given,
     * the operation progress list opens on it after the run.
     */
    public static AdjRecordLog dispatchOperTaskSync(AdjustOperationContext ctx, AdjustOperTypeEnum type, List<Long> adjustIds,
            Map<String, Object> params, IFormView view) {
        AdjRecordLog log = dispatchOperTaskUnSync(ctx, type, adjustIds, params);
        if (view != null) {
            AdjustOperationThreadHelper.openAdjustOperLog(view, type, f7Map(ctx), null);
        }
        return log;
    }

    /**
     * Ids of the headers whose linkagelinksource is the given entry, read with no row limit (-1)
     * and converted to long.
     */
    private static List<Long> linkIds(long adjustId) {
        return QueryServiceHelper.queryPrimaryKeys(ADJUST, new QFilter("linkagelinksource", "=", adjustId).toArray(), null, -1)
                .stream().map(LongUtil::toLong).collect(Collectors.toList());
    }

    /**
     * Mixes the entries into the first one: the rows of the others move to it after its own rows,
     * the others are deleted. Entries of another org than the first, or not editable, stay.
     */
    private static void mix(List<Long> adjustIds, AdjRecordLog log) {
        // Needs at least one loaded entry, since index 0 becomes the target and an empty array
        // would throw.
        DynamicObject[] adjusts = AbstractAdjustOperation.loadAdjusts(adjustIds);
        DynamicObject target = adjusts[0];
        // Moved rows are numbered after the target's existing rows. For example, if the target has
        // 3 rows and the next entry has 2, those 2 get dseq 4 and 5, and the entry after that
        // continues from 6.
        int seq = AbstractAdjustOperation.loadAdjustDatas(target.getLong("id")).length;
        List<Long> mixed = new ArrayList<>(adjusts.length);
        for (int i = 1; i < adjusts.length; i++) {
            DynamicObject adjust = adjusts[i];
            // Orgs are compared by the referenced id, so two different reference objects for the
            // same org still match.
            if (AbstractAdjustOperation.refId(adjust.get("entity")) != AbstractAdjustOperation.refId(target.get("entity"))) {
                log.fail(adjust.getString("number"), ResManager.loadKDString("与第一张分录的组织不同，不能混合。", "AdjustOperTaskSchedulePlan_0", "fi-bcm-business"));
                continue;
            }
            RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status"));
            // Committed, audited and ratified entries are left untouched; only entries still open
            // for editing are merged.
            if (status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.RATIFY) {
                log.fail(adjust.getString("number"), ResManager.loadKDString("分录已提交或审核，不能混合。", "AdjustOperTaskSchedulePlan_5", "fi-bcm-business"));
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>(16);
            for (DynamicObject data : AbstractAdjustOperation.loadAdjustDatas(adjust.getLong("id"))) {
                DynamicObject row = (DynamicObject) OrmUtils.clone(data, false, true);
                row.set("adjust", target.getPkValue());
                // seq is shared across all merged entries, so the numbering keeps rising over the
                // whole mix and never restarts per entry.
                row.set("dseq", ++seq);
                rows.add(row);
            }
            // The copied rows are saved before any source entry is deleted, and each entry is
            // saved in its own batch.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            mixed.add(adjust.getLong("id"));
            log.success(adjust.getPkValue());
        }
        // Deletes in one call only the entries whose rows were moved; entries that failed the
        // checks are kept.
        AbstractAdjustOperation.deleteAdjusts(mixed);
        // The target is logged as a success even when nothing was merged into it.
        log.success(target.getPkValue());
    }

    /**
     * Makes the linkage entry of the entry from the enabled linkage mappings whose source rows
     * (linkage type 3) take the entry's template: for each target row (type 2), the entry's amount
     * on the source account times the target's weight (%) on the target account, on the same side.
     * With isKeepModified an existing linkage entry stays; without it, it is made again.
     */
    private static void createLinkage(AdjustOperationContext ctx, DynamicObject adjust, boolean isKeepModified, AdjRecordLog log) {
        // The entry's template id, which selects the source rows of each mapping.
        long template = AbstractAdjustOperation.refId(adjust.get("template"));
        List<Long> existing = linkIds(adjust.getLong("id"));
        // With isKeepModified, an entry that already has a linkage entry counts as a success and
        // nothing is rebuilt.
        if (!existing.isEmpty() && isKeepModified) {
            log.success(adjust.getPkValue());
            return;
        }
        List<DynamicObject[]> targets = new ArrayList<>(4);
        // Debit and credit totals, reset for each mapping.
        BigDecimal[] amount = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject mapping : QueryServiceHelper.query("bcm_linkagemapping",
                "id,entryentity.linkagetype,entryentity.template,entryentity.account,entryentity.weight",
                new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter("status", "=", true)}, "entryentity.seq")) {
            targets.add(new DynamicObject[]{mapping});
        }
        // Query rows are grouped by mapping id, so each group holds all entry lines of one enabled
        // mapping.
        Map<Long, List<DynamicObject>> byMapping = targets.stream().map(a -> a[0]).collect(Collectors.groupingBy(r -> r.getLong("id")));
        List<DynamicObject> rows = new ArrayList<>(8);
        for (List<DynamicObject> mapping : byMapping.values()) {
            // Source accounts are the type "3" lines whose template equals this entry's template.
            // A mapping with none of them adds no rows.
            Set<Long> sourceAccounts = mapping.stream().filter(r -> "3".equals(r.getString("entryentity.linkagetype"))
                    && r.getLong("entryentity.template") == template).map(r -> r.getLong("entryentity.account")).collect(Collectors.toSet());
            if (sourceAccounts.isEmpty()) {
                continue;
            }
            amount[0] = BigDecimal.ZERO;
            amount[1] = BigDecimal.ZERO;
            // Only the entry's rows on one of the source accounts add to the totals. nvl counts a
            // missing debit or credit as zero.
            for (DynamicObject data : AbstractAdjustOperation.loadAdjustDatas(adjust.getLong("id"))) {
                if (sourceAccounts.contains(AbstractAdjustOperation.refId(data.get("account")))) {
                    amount[0] = amount[0].add(nvl(data.getBigDecimal("debit")));
                    amount[1] = amount[1].add(nvl(data.getBigDecimal("credit")));
                }
            }
            for (DynamicObject target : mapping) {
                if (!"2".equals(target.getString("entryentity.linkagetype"))) {
                    continue;
                }
                // The weight is an integer percent. For example, weight 50 becomes 0.50, so source
                // debits of 200 give a target row with debit 100.
                BigDecimal weight = BigDecimal.valueOf(target.getInt("entryentity.weight")).movePointLeft(2);
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(AbstractAdjustOperation.ADJUST_DATA);
                row.set("model", ctx.getModelId());
                row.set("scenario", ctx.getScenarioId());
                row.set("year", ctx.getFyId());
                row.set("period", ctx.getPeriodId());
                row.set("entity", adjust.get("entity"));
                row.set("account", target.getLong("entryentity.account"));
                row.set("debit", amount[0].multiply(weight));
                row.set("credit", amount[1].multiply(weight));
                // Rows are numbered 1, 2, 3 across all mappings in the order they are made.
                row.set("dseq", rows.size() + 1);
                row.set("entrysource", String.valueOf(EntrySourceEnum.MANUALLINKAGECREATE.getValue()));
                row.set("isdefaultcurrency", "1");
                rows.add(row);
            }
        }
        // When no mapping applies, the entry fails and any existing linkage entry is left as it
        // was.
        if (rows.isEmpty()) {
            log.fail(adjust.getString("number"), ResManager.loadKDString("没有适用于该分录模板的启用联动关系。", "AdjustOperTaskSchedulePlan_1", "fi-bcm-business"));
            return;
        }
        // Old linkage entries are deleted only after new rows exist, so they are replaced rather
        // than simply removed.
        AbstractAdjustOperation.deleteAdjusts(existing);
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ADJUST);
        for (String field : new String[]{"model", "scenario", "year", "period", "entity", "bussnesstype", "process", "templatecatalog"}) {
            // Reference fields are copied as their primary key values; plain fields are copied as
            // they are.
            link.set(field, adjust.get(field) instanceof DynamicObject ? ((DynamicObject) adjust.get(field)).getPkValue() : adjust.get(field));
        }
        // The linkage entry takes the source's number with "-L" appended, is saved with status
        // SAVE and nature NORMAL, and points back through linkagelinksource.
        link.set("number", adjust.getString("number") + "-L");
        link.set("name", adjust.getString("name"));
        link.set("status", RptAdjustStatusEnum.SAVE.status());
        link.set("journaltype", JournalTypeEnum.NORMAL.getKey());
        link.set("entrysource", ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        link.set("linkagelinksource", adjust.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{link});
        // The rows can point at the header only after the header has been saved and has a primary
        // key.
        rows.forEach(r -> r.set("adjust", link.getPkValue()));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        log.success(adjust.getPkValue());
    }

    /**
     * Treats a missing amount as zero, so summing never meets null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Saves the entries with the batch save options: a temporarily saved entry becomes saved, then
     * submitted when autoSubmit, audited when autoAudit; an entry past those steps stays.
     */
    public static AdjRecordLog dispatchSaveTaskUnSync(AdjustOperationContext ctx, Set<Long> adjustIds, Map<String, Object> params) {
        // Without save options from the context, a default AdjustDataSaveParam is used.
        AdjustDataSaveParam option = ctx.getDataSaveParam() == null ? new AdjustDataSaveParam() : ctx.getDataSaveParam();
        return run(ctx, AdjustOperTypeEnum.SAVEOPERATION, adjustIds.size(), log -> {
            for (DynamicObject adjust : AbstractAdjustOperation.loadAdjusts(adjustIds)) {
                RptAdjustStatusEnum status = RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status"));
                if (status == RptAdjustStatusEnum.COMMIT || status == RptAdjustStatusEnum.AUDIT || status == RptAdjustStatusEnum.RATIFY) {
                    log.fail(adjust.getString("number"), ResManager.loadKDString("分录已提交或审核，不能保存。", "AdjustOperTaskSchedulePlan_2", "fi-bcm-business"));
                    continue;
                }
                // Audit takes precedence over submit: with both options set, the entry goes
                // straight to AUDIT; with neither, it becomes SAVE.
                RptAdjustStatusEnum to = option.isAutoAudit() ? RptAdjustStatusEnum.AUDIT
                        : option.isAutoSubmit() ? RptAdjustStatusEnum.COMMIT : RptAdjustStatusEnum.SAVE;
                adjust.set("status", to.status());
                SaveServiceHelper.save(new DynamicObject[]{adjust});
                log.success(adjust.getPkValue());
            }
        });
    }

    /**
     * The save task run in the caller's thread and its log returned when done (the Excel add-in
     * waits for it); the work is that of {@link #dispatchSaveTaskUnSync}, which runs in-line too.
     */
    public static AdjRecordLog dispatchSaveTaskSync(AdjustOperationContext ctx, Set<Long> adjustIds, Map<String, Object> params) {
        return dispatchSaveTaskUnSync(ctx, adjustIds, params);
    }

    /**
     * Continues the entries of the orgs into the period: the period-continued entries of the
     * previous period (PERIODCONTINUEOPERATION) or the year-continued entries of the same period a
     * year before (YEARCONTINUEOPERATION) get a copy here pointing at its source
     * (continuesrcadjust), saved (submitted / audited by the options); an entry continued before
     * is left, and so are the orgs that the model's continue settings leave out here.
     */
    public static AdjRecordLog dispatchContinueTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum type, Set<Long> orgIds, Map<String, Object> params) {
        boolean byYear = type == AdjustOperTypeEnum.YEARCONTINUEOPERATION;
        // The source period is found by stepping back from the current period: one period for
        // period continuation, or as many periods as the model has leaf periods for year
        // continuation. The result holds the source year id at [0] and the period id at [1].
        String[] src = byYear ? QCfilterUtils.getPrevPeriod(String.valueOf(ctx.getModelId()), String.valueOf(ctx.getFyId()), String.valueOf(ctx.getPeriodId()),
                String.valueOf(periodCount(ctx.getModelId())))
                : QCfilterUtils.getPrevPeriod(String.valueOf(ctx.getModelId()), String.valueOf(ctx.getFyId()), String.valueOf(ctx.getPeriodId()), "1");
        // With no source period there are no sources, and the run records zero items. The entity
        // filter uses only the orgs that the model's continue settings allow for the current
        // scope. Sources are ordered by number.
        List<Object> sourceIds = src == null ? new ArrayList<>() : QueryServiceHelper.queryPrimaryKeys(ADJUST, new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), new QFilter("scenario", "=", ctx.getScenarioId()),
                new QFilter("year", "=", Long.parseLong(src[0])), new QFilter("period", "=", Long.parseLong(src[1])),
                new QFilter("entity", "in", AdjustQueryServiceHelper.getContinueParam(ctx.getModelId(), false)
                        .getContinueOrgs(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), orgIds)),
                new QFilter("journaltype", "=", (byYear ? JournalTypeEnum.YEAR : JournalTypeEnum.PERIOD).getKey())}, "number", -1);
        AdjustDataSaveParam option = ctx.getDataSaveParam() == null ? new AdjustDataSaveParam() : ctx.getDataSaveParam();
        // The count is the number of source entries found, not the number of orgs requested.
        return run(ctx, type, sourceIds.size(), log -> {
            for (DynamicObject source : AbstractAdjustOperation.loadAdjusts(sourceIds.stream().map(LongUtil::toLong).collect(Collectors.toList()))) {
                // A source already copied into the current year and period (through
                // continuesrcadjust) is logged as a failure, so running twice never makes a second
                // copy.
                if (QueryServiceHelper.exists(ADJUST, new QFilter[]{new QFilter("continuesrcadjust", "=", source.getLong("id")),
                        new QFilter("period", "=", ctx.getPeriodId()), new QFilter("year", "=", ctx.getFyId())})) {
                    log.fail(source.getString("number"), ResManager.loadKDString("已延续到本期。", "AdjustOperTaskSchedulePlan_3", "fi-bcm-business"));
                    continue;
                }
                // The copy keeps the source's number and is passed org 0L; the final status
                // follows the same audit-over-submit rule as the batch save.
                DynamicObject copy = AbstractAdjustOperation.copyAdjust(ctx, source, 0L, source.getString("number"), false);
                copy.set("continuesrcadjust", source.getLong("id"));
                copy.set("status", (option.isAutoAudit() ? RptAdjustStatusEnum.AUDIT
                        : option.isAutoSubmit() ? RptAdjustStatusEnum.COMMIT : RptAdjustStatusEnum.SAVE).status());
                SaveServiceHelper.save(new DynamicObject[]{copy});
                log.success(copy.getPkValue());
            }
        });
    }

    /**
     * The number of leaf period members of the model, used as the step length of a year.
     */
    private static int periodCount(long modelId) {
        return QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("isleaf", "=", true)}).size();
    }

    /**
     * Changes the nature of the entries at once: to a continued one (PERIOD, YEAR) from a normal
     * one, to a normal one from a continued one; an entry of another nature stays.
     */
    public static AdjRecordLog dispatchChangeJournalTypeTaskSync(AdjustOperationContext ctx, Collection<Long> adjustIds, JournalTypeEnum target) {
        // No operation record is written; the log only gathers the results for the caller.
        AdjRecordLog log = AdjRecordLog.unrecorded();
        for (DynamicObject adjust : AbstractAdjustOperation.loadAdjusts(adjustIds)) {
            boolean isNormal = JournalTypeEnum.NORMAL.getKey().equals(adjust.getString("journaltype"));
            // A change is allowed only between normal and continued. Normal to PERIOD passes (true
            // versus false). Normal to NORMAL fails, and PERIOD to YEAR fails because both sides
            // are false.
            if (isNormal == (target == JournalTypeEnum.NORMAL)) {
                log.fail(adjust.getString("number"), String.format(ResManager.loadKDString("分录性质不能转换为“%s”。", "AdjustOperTaskSchedulePlan_4", "fi-bcm-business"),
                        target.getValue()));
                continue;
            }
            adjust.set("journaltype", target.getKey());
            SaveServiceHelper.save(new DynamicObject[]{adjust});
            log.success(adjust.getPkValue());
        }
        return log;
    }
}
