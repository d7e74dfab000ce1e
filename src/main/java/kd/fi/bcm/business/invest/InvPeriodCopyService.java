/*
 * Copies the chosen investment data of one organisation, and optionally of every member below it
 * in the entity tree, from one scenario-year-period to another inside one transaction. copy
 * resolves the org and gathers the member ids, base ids and numbers that scope each part, then
 * calls copyPart once per chosen part. copyPart loads the source rows, deletes the matching target
 * rows and saves copies stamped with the target dimensions and the current user and time. A
 * failure in any part rolls back every part, and parts with no source rows are collected to shape
 * the returned message.
 */
package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Copies the investment set-up of an organisation (and, by the copy way, of every organisation below
 * it) from a source scenario, year and period into the target one: its merge node settings
 * (bcm_mergesetentity), the merge structure below it or the model's whole merge structure
 * (bcm_mergestructinfo), its live static shareholding relations of the chosen relation types
 * (bcm_invrelation) and its live dynamic ratios (bcm_dynamicstockratio). Each part chosen replaces
 * the target period's rows of the same organisations; a part the source period has no rows of is
 * left as it is and named in the result.
 */
public class InvPeriodCopyService {

    private static final String FI_BCM_BUSINESS = "fi-bcm-business";

    private InvPeriodCopyService() {
    }

    /**
     * @param param sceneId, yearId, periodId of the source; copyway; the InvCopyModuleEnum flags;
     *              invrelationtype, the ids of the relation types (bcm_invrelatype) to copy (none: all)
     * @return (exception message, header, detail): all blank when everything was copied; the message
     *         when the copy failed and nothing was written; header and detail naming the parts the
     *         source period has no rows of
     */
    public static Tuple<String, String, String> copy(Map<String, Object> param, DynamicObject org, long modelId,
            long scenarioId, long yearId, long periodId) {
        // Dimensions are held as {scenario, year, period}; filters and copyPart read indexes 0, 1
        // and 2 in that order, so target must use the same layout.
        long[] source = {LongUtil.toLong(param.get("sceneId")), LongUtil.toLong(param.get("yearId")),
                LongUtil.toLong(param.get("periodId"))};
        long[] target = {scenarioId, yearId, periodId};
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, org.getLong("id"));
        // Both a null result and the reader's NotFoundTreeNode sentinel mean the org is not a
        // member of this model; the copy stops before any transaction with only the message set.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return Tuple.create(ResManager.loadKDString("组织成员不存在。", "InvPeriodCopyService_0", FI_BCM_BUSINESS), null, null);
        }
        List<IDNumberTreeNode> orgs = new ArrayList<>(16);
        orgs.add(node);
        // Any other copy way, including a missing copyway, copies the chosen org alone.
        if (InvCopyWayEnum.CURRENT_ORG_AND_SUB == InvCopyWayEnum.getCopyWayEnumBy(
                param.get("copyway") == null ? null : param.get("copyway").toString())) {
            collectBelow(node, orgs);
        }
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> baseIds = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);
        // Each node yields three keys because the parts scope by different columns: merge node by
        // org ids, merge structure by parent number, and the two ratio parts by base ids.
        for (IDNumberTreeNode one : orgs) {
            orgIds.add(one.getId());
            baseIds.add(one.getBaseTreeNode().getId());
            numbers.add(one.getNumber());
        }
        // Merge node rows are matched against both the member ids and their base node ids, so
        // orgIds holds the union while baseIds stays base-only.
        orgIds.addAll(baseIds);
        // Empty when no relation type is chosen, which the INVEST_REF predicate reads as every
        // type.
        Set<String> types = relationTypes(param.get("invrelationtype"));

        List<String> empty = new ArrayList<>(4);
        // Every part shares this transaction, so parts written before a failing one are undone
        // too; a part that finds no source rows writes nothing and does not fail.
        try (TXHandle tx = TX.required()) {
            try {
                if (isChosen(param, InvCopyModuleEnum.MERGE_NODE)) {
                    copyPart(InvCopyModuleEnum.MERGE_NODE, "bcm_mergesetentity",
                            "model,scenario,year,period,org,mergedatasource,modifier,modifytime", "modifier",
                            new QFilter("org", "in", orgIds), row -> true, row -> true, modelId, source, target, empty);
                }
                // The whole-structure choice wins over the org's structure: with a null scope only
                // model and dimensions filter, so the model's entire source structure is copied
                // and the target's entire structure replaced.
                if (isChosen(param, InvCopyModuleEnum.COPY_ALL_STRUCT)) {
                    copyPart(InvCopyModuleEnum.COPY_ALL_STRUCT, "bcm_mergestructinfo", MERGE_STRUCT_FIELDS, "modifier",
                            null, row -> true, row -> true, modelId, source, target, empty);
                } else if (isChosen(param, InvCopyModuleEnum.MERGE_STRUCT)) {
                    copyPart(InvCopyModuleEnum.MERGE_STRUCT, "bcm_mergestructinfo", MERGE_STRUCT_FIELDS, "modifier",
                            new QFilter("orgpnumber", "in", numbers), row -> true, row -> true, modelId, source, target, empty);
                }
                if (isChosen(param, InvCopyModuleEnum.INVEST_REF)) {
                    // Source rows must be of a chosen type and not marked deleted to be copied,
                    // but target rows of a chosen type are deleted whether marked or not, so a
                    // target row with isdelete true is removed and not recreated.
                    Predicate<DynamicObject> ofType = row -> types.isEmpty() || types.contains(row.getString("invrelatype"));
                    copyPart(InvCopyModuleEnum.INVEST_REF, "bcm_invrelation",
                            "model,scenario,year,period,orgunit,shareholder,investeecompany,invrelatype,equvscale,confirmscale,"
                                    + "minconfirmscale,isusedinvrule,isconfirmed,isdelete,ismodified,relaseq,sharecase,"
                                    + "invelimtemplate,effecttemp.temtype,effecttemp.temp,effecttemp.isexcept,effecttemp.group,"
                                    + "effecttemp.number,creator,createtime,modifier,modifytime",
                            "modifier", new QFilter("orgunit", "in", baseIds),
                            ofType.and(row -> !row.getBoolean("isdelete")), ofType, modelId, source, target, empty);
                }
                // Only dynamic ratio rows with status "0" are copied, yet every target row of
                // these orgs is replaced.
                if (isChosen(param, InvCopyModuleEnum.DYNAMICTYPE_REF)) {
                    copyPart(InvCopyModuleEnum.DYNAMICTYPE_REF, "bcm_dynamicstockratio",
                            "model,scenario,year,period,merge,shareholder,investeecompany,invchangetype,openscale,changescale,"
                                    + "sharescale,confirmopenscale,confirmchangescale,confirmsharescale,status,level,seqnum,"
                                    + "sharecase,invelimtemplate,effecttemp.temtype,effecttemp.temp,effecttemp.isexcept,"
                                    + "effecttemp.group,effecttemp.number,modifierid,modifytime",
                            "modifierid", new QFilter("merge", "in", baseIds), row -> "0".equals(row.getString("status")),
                            row -> true, modelId, source, target, empty);
                }
            } catch (RuntimeException e) {
                // A runtime failure in any load, delete or save marks the shared transaction for
                // rollback and becomes the returned message, with the class name used when the
                // exception has no message.
                tx.markRollback();
                return Tuple.create(e.getMessage() == null ? e.getClass().getName() : e.getMessage(), null, null);
            }
        }
        // Reached only when no part failed; an empty list means every chosen part had source rows,
        // so all three values are null.
        if (empty.isEmpty()) {
            return Tuple.create(null, null, null);
        }
        // The detail names the source scenario, year and period by member number and joins the
        // empty parts with ", ", in the order the parts were tried.
        return Tuple.create(null, ResManager.loadKDString("复制完成，部分内容未复制。", "InvPeriodCopyService_1", FI_BCM_BUSINESS),
                String.format(ResManager.loadKDString("源期间%1$s %2$s %3$s没有以下内容：%4$s", "InvPeriodCopyService_2", FI_BCM_BUSINESS),
                        MemberReader.findScenaMemberById(modelId, source[0]).getNumber(),
                        MemberReader.findFyMemberById(modelId, source[1]).getNumber(),
                        MemberReader.findPeriodMemberById(modelId, source[2]).getNumber(), String.join(", ", empty)));
    }

    private static final String MERGE_STRUCT_FIELDS = "model,scenario,year,period,orgpnumber,orgnumber,ismerge,mergemethod,"
            + "userdefined1,userdefined2,userdefined3,modifier,modifytime";

    /** The part as the copy names it. */
    public static String moduleName(InvCopyModuleEnum module) {
        // DYNAMICTYPE_REF, and any enum value not listed, falls to the default name.
        switch (module) {
            case MERGE_NODE:
                return ResManager.loadKDString("合并节点", "InvPeriodCopyService_3", FI_BCM_BUSINESS);
            case MERGE_STRUCT:
                return ResManager.loadKDString("合并架构", "InvPeriodCopyService_4", FI_BCM_BUSINESS);
            case COPY_ALL_STRUCT:
                return ResManager.loadKDString("全部合并架构", "InvPeriodCopyService_5", FI_BCM_BUSINESS);
            case INVEST_REF:
                return ResManager.loadKDString("持股比例", "InvPeriodCopyService_6", FI_BCM_BUSINESS);
            default:
                return ResManager.loadKDString("动态股比", "InvPeriodCopyService_7", FI_BCM_BUSINESS);
        }
    }

    private static boolean isChosen(Map<String, Object> param, InvCopyModuleEnum module) {
        Object value = param.get(module.type());
        // A Boolean true or the text true in any case counts as chosen; a missing key gives the
        // text "null" and so false.
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * Depth-first: each child is added before its own children, so the list ends up holding every
     * descendant of the starting node.
     */
    private static void collectBelow(IDNumberTreeNode node, List<IDNumberTreeNode> orgs) {
        for (IDNumberTreeNode child : node.getChildren()) {
            orgs.add(child);
            collectBelow(child, orgs);
        }
    }

    /** The relation type numbers (bcm_invrelation.invrelatype) of the chosen bcm_invrelatype ids. */
    private static Set<String> relationTypes(Object ids) {
        Set<Long> chosen = new HashSet<>(8);
        // Anything but a collection, and ids of zero or below, choose nothing, which leaves the
        // returned set empty and so means all types.
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                long one = LongUtil.toLong(id);
                if (one > 0) {
                    chosen.add(one);
                }
            }
        }
        Set<String> types = new HashSet<>(8);
        if (!chosen.isEmpty()) {
            for (DynamicObject type : QueryServiceHelper.query("bcm_invrelatype", "number",
                    new QFilter[]{new QFilter("id", "in", chosen)})) {
                types.add(type.getString("number"));
            }
        }
        return types;
    }

    /**
     * copied picks which source rows are written; replaced picks which target rows in the same
     * scope are deleted first, so the two may differ.
     */
    private static void copyPart(InvCopyModuleEnum module, String entity, String fields, String modifierField,
            QFilter scope, Predicate<DynamicObject> copied, Predicate<DynamicObject> replaced, long modelId,
            long[] source, long[] target, List<String> empty) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, fields, filters(scope, modelId, source))) {
            if (copied.test(row)) {
                rows.add(row);
            }
        }
        // With nothing to copy, the part is only named in the empty list, and its target rows stay
        // untouched rather than being deleted with no replacement.
        if (rows.isEmpty()) {
            empty.add(moduleName(module));
            return;
        }
        Set<Object> old = new HashSet<>(16);
        // The id is loaded in addition to the part's fields so the primary key of each target row
        // can be collected for the delete.
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id," + fields, filters(scope, modelId, target))) {
            if (replaced.test(row)) {
                old.add(row.getPkValue());
            }
        }
        if (!old.isEmpty()) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", old)});
        }
        // User and time are read once, so every copy in the part carries the same modifier and
        // modify time.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> copies = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
            DynamicObjectUtils.copy(row, copy);
            // Only scenario, year, period, modifier and modify time are set here; every other
            // value is whatever DynamicObjectUtils.copy brought over from the source row.
            copy.set("scenario", target[0]);
            copy.set("year", target[1]);
            copy.set("period", target[2]);
            copy.set(modifierField, userId);
            copy.set("modifytime", now);
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /**
     * Model, scenario, year and period always apply; the part's scope is added only when it is
     * non-null, which is how the whole-structure copy covers every org.
     */
    private static QFilter[] filters(QFilter scope, long modelId, long[] dims) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("scenario", "=", dims[0]));
        filters.add(new QFilter("year", "=", dims[1]));
        filters.add(new QFilter("period", "=", dims[2]));
        if (scope != null) {
            filters.add(scope);
        }
        return filters.toArray(new QFilter[0]);
    }
}
