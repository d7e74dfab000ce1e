package kd.fi.bcm.business.adjust.link;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * Builds the linkage entry of an elimination entry from the model's enabled linkage mappings
 * (bcm_linkagemapping), as the list's linkage operation does for a typed-in entry.
 */
public class LinkageMappingService {

    private static final String ADJUST = "bcm_rptadjust";
    private static final String ADJUST_DATA = "bcm_rptadjustdata";

    private final DynamicObject source;
    private final EntrySourceEnum entrySource;

    private LinkageMappingService(DynamicObject source, EntrySourceEnum entrySource) {
        this.source = source;
        this.entrySource = entrySource;
    }

    /**
     * The field of a mapping row that holds the member of the dimension: account, audittrial, changetype,
     * mycompany, intercompany, multigaap, and userdefined1-6 for a user-defined dimension by the digit after
     * the first three characters of its fieldmapped (as the mapping screen places them).
     */
    public static String findRealFieldKey(Dimension dimension) {
        switch (dimension.getNumber()) {
            case "Account":
                return "account";
            case "AuditTrail":
                return "audittrial";
            case "ChangeType":
                return "changetype";
            case "MyCompany":
                return "mycompany";
            case "InternalCompany":
                return "intercompany";
            case "MultiGAAP":
                return "multigaap";
            default:
                return "userdefined" + dimension.getFieldmapped().substring(3);
        }
    }

    /** The saved entries a service built for several entries works on (null for one built by newObject). */
    private Collection<Long> sourceIds;

    /** Whether a linkage entry the user changed by hand (modifystatus "1") is kept when rebuilding. */
    private boolean keepModified;

    /** The linkage of the saved entries (sources) of the model, year, scenario and period. */
    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, Collection<Long> sourceIds, boolean keepModified) {
        this(null, EntrySourceEnum.MANUALLINKAGECREATE);
        this.sourceIds = sourceIds;
        this.keepModified = keepModified;
    }

    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, Collection<Long> sourceIds) {
        this(modelId, yearId, scenarioId, periodId, sourceIds, false);
    }

    private Collection<Long> sources() {
        return sourceIds != null ? sourceIds : Collections.singletonList(source.getLong("id"));
    }

    /**
     * Builds each source's linkage entry again (see buildAutoElimLinkage); with keepModified, one the
     * user changed is left. The collector tells each source's linkage entry and whether its lines
     * have an account each.
     */
    public LinkageDataCollector rebuildLinkage() {
        LinkageDataCollector collector = new LinkageDataCollector();
        for (Long sourceId : sources()) {
            DynamicObject head = BusinessDataServiceHelper.loadSingle(sourceId, ADJUST);
            if (head == null) {
                continue;
            }
            long linkId = linkageOf(sourceId);
            if (!(keepModified && linkId != 0L && "1".equals(BusinessDataServiceHelper.loadSingle(linkId, ADJUST).getString("modifystatus")))) {
                linkId = newObject(head, entrySource).buildAutoElimLinkage();
            }
            boolean complete = linkId == 0L || QueryServiceHelper.query(ADJUST_DATA, "account", new QFilter[]{new QFilter("adjust", "=", linkId)})
                    .stream().allMatch(row -> row.getLong("account") != 0L);
            collector.collect(sourceId, linkId, complete);
        }
        return collector;
    }

    /** Each source's linkage entry as it stands (source id to linkage entry id, 0 when it has none). */
    public Map<Long, Long> resetHistoryLinkageAdjustData() {
        Map<Long, Long> result = new LinkedHashMap<>(4);
        for (Long sourceId : sources()) {
            result.put(sourceId, linkageOf(sourceId));
        }
        return result;
    }

    private static long linkageOf(long sourceId) {
        List<Object> links = QueryServiceHelper.queryPrimaryKeys(ADJUST, new QFilter("linkagelinksource", "=", sourceId).toArray(), null, 1);
        return links.isEmpty() ? 0L : Long.parseLong(links.get(0).toString());
    }

    /** The service for one saved entry (a bcm_rptadjust head); its linkage rows get the entry source given. */
    public static LinkageMappingService newObject(DynamicObject source, EntrySourceEnum entrySource) {
        return new LinkageMappingService(source, entrySource);
    }

    /**
     * Makes the entry's linkage entry ("number-L", linkagelinksource the entry) from each enabled mapping whose
     * source rows (linkage type 3) take the entry's template (for an entry made by reconciliation, which has no
     * template: the rows without one): for each target row (type 2), the entry's amounts on the source accounts
     * times the target's weight (%), on the target account, same side. A linkage entry made before is deleted,
     * also when no mapping applies any more. Returns the new entry's id, 0 when no mapping applies.
     */
    public long buildAutoElimLinkage() {
        long adjustId = source.getLong("id");
        long modelId = refId(source.get("model"));
        long template = refId(source.get("template"));
        Map<Long, List<DynamicObject>> byMapping = new LinkedHashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query(LinkageMappingServiceHelper.ENTITY,
                "id,entryentity.linkagetype,entryentity.template,entryentity.account,entryentity.weight",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("status", "=", true)}, "entryentity.seq")) {
            byMapping.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(4)).add(row);
        }
        DynamicObject[] datas = BusinessDataServiceHelper.load(ADJUST_DATA, "id,account,debit,credit,entity,process,currency",
                new QFilter[]{new QFilter("adjust", "=", adjustId)});
        List<DynamicObject> rows = new ArrayList<>(8);
        for (List<DynamicObject> mapping : byMapping.values()) {
            Set<Long> sourceAccounts = mapping.stream().filter(r -> "3".equals(r.getString("entryentity.linkagetype"))
                    && r.getLong("entryentity.template") == template).map(r -> r.getLong("entryentity.account")).collect(Collectors.toSet());
            if (sourceAccounts.isEmpty()) {
                continue;
            }
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            DynamicObject first = null;
            for (DynamicObject data : datas) {
                if (sourceAccounts.contains(refId(data.get("account")))) {
                    debit = debit.add(nvl(data.getBigDecimal("debit")));
                    credit = credit.add(nvl(data.getBigDecimal("credit")));
                    first = first == null ? data : first;
                }
            }
            if (first == null) {
                continue;
            }
            for (DynamicObject target : mapping) {
                if (!"2".equals(target.getString("entryentity.linkagetype"))) {
                    continue;
                }
                BigDecimal weight = BigDecimal.valueOf(target.getInt("entryentity.weight")).movePointLeft(2);
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ADJUST_DATA);
                for (String field : new String[]{"model", "scenario", "year", "period"}) {
                    row.set(field, refId(source.get(field)));
                }
                row.set("entity", refId(first.get("entity")));
                row.set("process", refId(first.get("process")));
                row.set("currency", refId(first.get("currency")));
                row.set("account", target.getLong("entryentity.account"));
                row.set("debit", debit.multiply(weight));
                row.set("credit", credit.multiply(weight));
                row.set("summoney", debit.subtract(credit).multiply(weight));
                row.set("dseq", rows.size() + 1);
                row.set("groupnum", 1);
                row.set("entrysource", String.valueOf(entrySource.getValue()));
                row.set("isdefaultcurrency", "1");
                rows.add(row);
            }
        }
        List<Object> existing = QueryServiceHelper.queryPrimaryKeys(ADJUST, new QFilter("linkagelinksource", "=", adjustId).toArray(), null, -1);
        if (!existing.isEmpty()) {
            DeleteServiceHelper.delete(ADJUST_DATA, new QFilter[]{new QFilter("adjust", "in", existing)});
            DeleteServiceHelper.delete(ADJUST, new QFilter[]{new QFilter("id", "in", existing)});
        }
        if (rows.isEmpty()) {
            return 0L;
        }
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ADJUST);
        long linkId = DB.genGlobalLongId();
        link.set("id", linkId);
        for (String field : new String[]{"model", "scenario", "year", "period", "entity", "belongorg", "bussnesstype", "process",
                "templatecatalog", "checkrecord"}) {
            Object value = source.get(field);
            link.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        link.set("number", source.getString("number") + "-L");
        link.set("name", source.getString("name"));
        link.set("status", RptAdjustStatusEnum.SAVE.status());
        link.set("journaltype", JournalTypeEnum.NORMAL.getKey());
        link.set("entrysource", ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        link.set("linkagelinksource", adjustId);
        SaveServiceHelper.save(new DynamicObject[]{link});
        rows.forEach(r -> r.set("adjust", linkId));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return linkId;
    }

    private static long refId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
