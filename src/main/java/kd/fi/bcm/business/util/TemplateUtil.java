package kd.fi.bcm.business.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Helpers of report templates.
 */
public class TemplateUtil {

    private TemplateUtil() {
    }

    public static TemplateModel getTemplateModel(Object templateId) {
        return templateId == null ? null : getTemplateModel(Long.parseLong(templateId.toString()));
    }

    public static TemplateModel getTemplateModel(long templateId) {
        return TemplateServiceHelper.getTemplateModelById(templateId);
    }

    /**
     * The templates of the model with the ids, in the order of the ids (missing ones left out).
     */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId, boolean useCache) {
        List<TemplateModel> result = new ArrayList<>(templateIds.size());
        for (Long id : templateIds) {
            TemplateModel model = useCache ? TemplateServiceHelper.getTemplateModelById(id) : TemplateServiceHelper.loadTemplateModel(id);
            if (model != null && (modelId == null || model.getModelId() == modelId)) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * For each template, the version of it (templates of the same group) in effect at the end of
     * the period: effectivedate on or before that day, expiringdate after it (or none), the
     * highest versionnumber first. Templates without a version in effect are left out.
     */
    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, Set<Long> templateIds) {
        Map<Long, Long> result = new LinkedHashMap<>(templateIds.size());
        if (templateIds.isEmpty()) {
            return result;
        }
        Date day = EntityVersioningUtil.getPeriodEndDate(yearId, periodId);
        Map<Long, String> groupOf = new HashMap<>(templateIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            String g = row.getString("group");
            groupOf.put(row.getLong("id"), g == null || g.isEmpty() || "0".equals(g) ? null : g);
        }
        Set<String> groups = new HashSet<>(groupOf.values());
        groups.remove(null);
        groups.remove("");
        Map<String, DynamicObject> rightOfGroup = new HashMap<>(groups.size());
        if (!groups.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,group,versionnumber,effectivedate,expiringdate",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("group", "in", groupValues(groups))})) {
                if (!inEffect(row, day)) {
                    continue;
                }
                DynamicObject current = rightOfGroup.get(row.getString("group"));
                if (current == null || version(row).compareTo(version(current)) > 0) {
                    rightOfGroup.put(row.getString("group"), row);
                }
            }
        }
        Map<Long, DynamicObject> ungrouped = new HashMap<>(templateIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,effectivedate,expiringdate", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            ungrouped.put(row.getLong("id"), row);
        }
        for (Long id : templateIds) {
            String group = groupOf.get(id);
            if (group != null && !group.isEmpty()) {
                DynamicObject right = rightOfGroup.get(group);
                if (right != null) {
                    result.put(id, right.getLong("id"));
                }
            } else if (ungrouped.containsKey(id) && inEffect(ungrouped.get(id), day)) {
                result.put(id, id);
            }
        }
        return result;
    }

    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, Set<Long> templateIds, boolean withCache) {
        return getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
    }

    /**
     * The templates filed directly under the catalog.
     */
    public static List<Long> getTemplateIds(long catalogId) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{new QFilter("templatecatalog", "=", catalogId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The templates of the model filed under the catalog or any catalog below it.
     */
    public static List<Long> getTemplateIds(long modelId, long catalogId) {
        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
        QFilter filter = new QFilter("model", "=", modelId);
        if (catalog != null && catalog.getString("longnumber") != null) {
            String ln = catalog.getString("longnumber");
            filter.and(new QFilter("templatecatalog.longnumber", "=", ln).or(new QFilter("templatecatalog.longnumber", "like", ln + "!%")));
        } else {
            filter.and(new QFilter("templatecatalog", "=", catalogId));
        }
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        Map<String, Long> result = new LinkedHashMap<>(templateIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            result.put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    public static TemplateModel getTempModel(Long templateId) {
        return getTemplateModel(templateId);
    }

    /**
     * The templates whose scenario, year and period ranges take the given members.
     */
    public static List<TemplateModel> isContextInnerRange(List<TemplateModel> templates, long scenarioId, long yearId, long periodId) {
        List<TemplateModel> result = new ArrayList<>(templates.size());
        for (TemplateModel template : templates) {
            if (template != null && TemplateRangeService.isInnerRange("bcm_scenemembertree", template, Long.valueOf(scenarioId))
                    && TemplateRangeService.isInnerRange("bcm_fymembertree", template, Long.valueOf(yearId))
                    && TemplateRangeService.isInnerRange("bcm_periodmembertree", template, Long.valueOf(periodId))) {
                result.add(template);
            }
        }
        return result;
    }

    /**
     * Keeps of each template group (rows with group and versionnumber; rows without group: the versions of
     * one number) only its highest version.
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> rows) {
        Map<String, DynamicObject> latest = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String group = versionGroup(row);
            if (group != null && !group.isEmpty()) {
                DynamicObject current = latest.get(group);
                if (current == null || version(row).compareTo(version(current)) > 0) {
                    latest.put(group, row);
                }
            }
        }
        rows.removeIf(row -> {
            String group = versionGroup(row);
            return group != null && !group.isEmpty() && latest.get(group) != row;
        });
    }

    private static String versionGroup(DynamicObject row) {
        if (row.containsProperty("group")) {
            String group = row.getString("group");
            if (group != null && !group.isEmpty() && !"0".equals(group)) {
                return group;
            }
        }
        return row.containsProperty("number") ? "number:" + row.getString("number") : null;
    }

    /**
     * True when the template lays every dimension out on rows and columns: it has no page and no
     * view point dimension.
     */
    public static boolean isAllDimInRC(TemplateModel template) {
        return template.getPageDimensionEntries().isEmpty() && template.getViewPointDimensionEntries().isEmpty();
    }

    /**
     * True when the cell lies in an extension column whose floating dimension is the entity.
     */
    public static boolean isExtEntity(SpreadManager sm, int row, int col) {
        PositionInfo ext = sm.getInAreaExtPositionByXY(row, col);
        return ext != null && "Entity".equals(sm.getExtFloatDimInfo(ext).get(col));
    }

    public static boolean isProcessInPageDim(List<PageDimensionEntry> entries) {
        for (PageDimensionEntry entry : entries) {
            if ("Process".equals(entry.getDimension().getNumber())) {
                return true;
            }
        }
        return false;
    }

    private static boolean inEffect(DynamicObject template, Date day) {
        Date eff = template.getDate("effectivedate");
        Date exp = template.getDate("expiringdate");
        return day == null || (eff == null || !eff.after(day)) && (exp == null || exp.after(day));
    }

    /** The group keys as numbers where they are numbers (group is a reference id). */
    private static Set<Object> groupValues(Set<String> groups) {
        Set<Object> values = new HashSet<>(groups.size());
        for (String g : groups) {
            try {
                values.add(Long.parseLong(g));
            } catch (NumberFormatException e) {
                values.add(g);
            }
        }
        return values;
    }

    private static BigDecimal version(DynamicObject template) {
        BigDecimal v = template.getBigDecimal("versionnumber");
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * The numbers of the dimensions the model's templates lay out (page, view point, filter and
     * data-area dimensions).
     */
    public static List<String> getReportDataDimNums(long modelId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_templateentity", "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            TemplateModel template = TemplateServiceHelper.getTemplateModelById(row.getLong("id"));
            if (template == null) {
                continue;
            }
            template.getPageDimensionEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            template.getViewPointDimensionEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            template.getFilterDimensionEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            for (AreaRangeEntry area : template.getAreaRangeEntries()) {
                area.getRowDimEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
                area.getColDimEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            }
        }
        return new ArrayList<>(numbers);
    }

    /**
     * The report-editing state of each organisation of params: the templates (those of params,
     * else all of the model), mapped to their version in effect in the period when asked,
     * limited to those distributed to the organisation (unless unCheckTplDisOrg) and those the
     * user may at least read (unless unCheckUserPerm), sorted by the status of their report
     * record (bcm_reportentity). Organisations without any template are left out.
     */
    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        Map<Long, ReportEditStatus> result = new LinkedHashMap<>(16);
        Set<Long> orgIds = params.getOrgIds();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        long modelId = params.getModelId();
        Set<Long> templateIds = new LinkedHashSet<>(params.getTemplateIds());
        if (templateIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
                templateIds.add(row.getLong("id"));
            }
        }
        if (params.isRightVersion() && !templateIds.isEmpty()) {
            templateIds = new LinkedHashSet<>(getRightTplIdByVersioned(modelId, params.getYearId(), params.getPeriodId(), templateIds).values());
        }
        if (!params.isUnCheckUserPerm() && !templateIds.isEmpty()) {
            long userId = RequestContext.get().getCurrUserId();
            templateIds.removeIf(id -> PermClassEntityHelper.PermClassEnum.NOPERM.getValue()
                    .equals(PermClassEntityHelper.getPermission("bcm_templateentity", modelId, id, userId)));
        }
        if (templateIds.isEmpty()) {
            return result;
        }
        Map<Long, Set<Long>> orgTemplates = new HashMap<>(orgIds.size());
        if (params.isUnCheckTplDisOrg()) {
            for (Long org : orgIds) {
                orgTemplates.put(org, templateIds);
            }
        } else {
            orgTemplates.putAll(TemplateDistributionOrgUtil.getOrgDisTemplateMap(modelId, templateIds, orgIds));
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("entity", "in", orgIds));
        filter.and(new QFilter("scene", "=", params.getScenarioId()));
        filter.and(new QFilter("fyear", "=", params.getYearId()));
        filter.and(new QFilter("period", "=", params.getPeriodId()));
        filter.and(new QFilter("template", "in", templateIds));
        // EC and DC stand for each organisation's own currency (the one its report records are kept in)
        Map<Long, Long> orgCurrency = new HashMap<>(orgIds.size());
        boolean own = OrgCurrencyServiceHelper.isOrgOwnCurrency(params.getCurrencyId());
        for (Long org : orgIds) {
            DynamicObject cy = own ? OrgCurrencyServiceHelper.getCurrencyDynById(org, params.getYearId(), params.getPeriodId()) : null;
            orgCurrency.put(org, cy == null ? params.getCurrencyId() : cy.getLong("id"));
        }
        if (params.getCurrencyId() != 0L) {
            filter.and(new QFilter("currency", "in", new HashSet<>(orgCurrency.values())));
        }
        Map<Long, Map<Long, String>> statusOf = new HashMap<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_reportentity", "entity,template,reportstatus,currency",
                new QFilter[]{filter, getReportTypeFilter()})) {
            if (params.getCurrencyId() != 0L && row.getLong("currency") != orgCurrency.get(row.getLong("entity"))) {
                continue;
            }
            statusOf.computeIfAbsent(row.getLong("entity"), k -> new HashMap<>(16)).put(row.getLong("template"), row.getString("reportstatus"));
        }
        for (Long org : orgIds) {
            ReportEditStatus status = new ReportEditStatus(modelId, org, params.getScenarioId(), params.getYearId(),
                    params.getPeriodId(), orgCurrency.get(org));
            Map<Long, String> statuses = statusOf.getOrDefault(org, new HashMap<>(0));
            for (Long template : orgTemplates.getOrDefault(org, new HashSet<>(0))) {
                if (!templateIds.contains(template)) {
                    continue;
                }
                String st = statuses.get(template);
                if (st == null || "A".equals(st)) {
                    status.getUnweaveTemplates().add(template);
                } else if ("B".equals(st)) {
                    status.getWeavingTemplates().add(template);
                } else if ("C".equals(st)) {
                    status.getCompleteTemplates().add(template);
                } else if ("D".equals(st)) {
                    status.getCommitTemplates().add(template);
                } else if ("E".equals(st)) {
                    status.getBackTemplates().add(template);
                } else {
                    status.getBackapplyTemplates().add(template);
                }
            }
            if (status.getAllReportCount() > 0) {
                result.put(org, status);
            }
        }
        return result;
    }

    /**
     * The condition on report records (bcm_reportentity) that the report lists count: every
     * record kept in that entity (the stand-in keeps no other report types there).
     */
    public static QFilter getReportTypeFilter() {
        return new QFilter("id", "is not null", null);
    }

    /** The templates that have a report record for any of the organisations. */
    public static Set<Long> getReportRecordAllTempIds(Map<Long, ReportEditStatus> statusMap) {
        Set<Long> ids = new LinkedHashSet<>(16);
        statusMap.values().forEach(s -> ids.addAll(s.getHasRptRecordTemplates()));
        return ids;
    }

    /** The condition finding the report records behind the states. */
    public static QFBuilder getReportRecordQueryFilter(Map<Long, ReportEditStatus> statusMap) {
        QFBuilder qfb = new QFBuilder();
        if (statusMap.isEmpty()) {
            qfb.add("id", "=", 0L);
            return qfb;
        }
        ReportEditStatus any = statusMap.values().iterator().next();
        qfb.add("model", "=", any.getModelId());
        qfb.add("scene", "=", any.getScenarioId());
        qfb.add("fyear", "=", any.getYearId());
        qfb.add("period", "=", any.getPeriodId());
        Set<Long> currencies = new HashSet<>();
        statusMap.values().forEach(s -> currencies.add(s.getCurrencyId()));
        if (!currencies.contains(0L)) {
            qfb.add("currency", "in", currencies);
        }
        qfb.add("entity", "in", statusMap.keySet());
        qfb.add("template", "in", getReportRecordAllTempIds(statusMap));
        qfb.add(getReportTypeFilter());
        return qfb;
    }

    /**
     * For each template, all the versions of its template group (the template alone when it has
     * no group): id, number, group, versionnumber, effectivedate, expiringdate.
     */
    public static Map<Long, List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(templateIds.size());
        if (templateIds.isEmpty()) {
            return result;
        }
        String fields = "id,number,group,versionnumber,effectivedate,expiringdate";
        Map<Long, DynamicObject> own = new HashMap<>(templateIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", fields, new QFilter[]{new QFilter("id", "in", templateIds)})) {
            own.put(row.getLong("id"), row);
        }
        Set<Long> groups = new HashSet<>();
        own.values().forEach(r -> {
            if (r.getLong("group") != 0L) {
                groups.add(r.getLong("group"));
            }
        });
        Map<Long, List<DynamicObject>> byGroup = new HashMap<>(groups.size());
        if (!groups.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", fields, new QFilter[]{new QFilter("group", "in", groups)},
                    "versionnumber")) {
                byGroup.computeIfAbsent(row.getLong("group"), k -> new ArrayList<>()).add(row);
            }
        }
        for (Long id : templateIds) {
            DynamicObject row = own.get(id);
            if (row == null) {
                result.put(id, new ArrayList<>(0));
            } else if (row.getLong("group") != 0L) {
                result.put(id, byGroup.getOrDefault(row.getLong("group"), new ArrayList<>(0)));
            } else {
                List<DynamicObject> alone = new ArrayList<>(1);
                alone.add(row);
                result.put(id, alone);
            }
        }
        return result;
    }

    /**
     * The property named key of the form's rows, looked up once per form and key and kept in
     * the table.
     */
    public static IDataEntityProperty getDTProperty(
            com.google.common.collect.Table<String, String, IDataEntityProperty> cache,
            String form, String key, DynamicObject obj) {
        IDataEntityProperty property = cache.get(form, key);
        if (property == null) {
            property = obj != null ? obj.getDataEntityType().getProperties().get(key)
                    : MetadataServiceHelper.getDataEntityType(form).getProperties().get(key);
            if (property != null) {
                cache.put(form, key, property);
            }
        }
        return property;
    }

    /** The number of a member of a sheet's view point or page. */
    public static String getMemberNumber(IDimMember member) {
        return member == null ? null : member.getNumber();
    }

    /**
     * Shows on the org tree's nodes (the orgs of params, every org of the tree when params names
     * none) how many of their reports are committed, as "name (committed/all)"; the plain name is
     * kept as the node's final name. Returns the ids of the nodes whose text changed.
     */
    public static Set<String> fillReportStatus(RightVersionTemplateParams params, OrgTreeNode root) {
        Map<Long, OrgTreeNode> nodes = new LinkedHashMap<>(16);
        root.iterate(Integer.MAX_VALUE, n -> {
            Long id = LongUtil.toLongNoThrow(n.getId());
            if (n instanceof OrgTreeNode && id != null && id != 0L) {
                nodes.put(id, (OrgTreeNode) n);
            }
        });
        if (params.getOrgIds() == null || params.getOrgIds().isEmpty()) {
            params.setOrgIds(new HashSet<>(nodes.keySet()));
        }
        Map<Long, ReportEditStatus> statuses = getCommitReportCount(params);
        Set<String> changed = new LinkedHashSet<>(16);
        for (Long orgId : params.getOrgIds()) {
            OrgTreeNode node = nodes.get(orgId);
            if (node == null) {
                continue;
            }
            if (node.getFinalname() == null) {
                node.setFinalname(node.getName());
            }
            ReportEditStatus status = statuses.get(orgId);
            String text = status == null ? node.getFinalname()
                    : String.format("%s (%d/%d)", node.getFinalname(), status.getCommitTemplates().size(), status.getAllReportCount());
            if (!text.equals(node.getName())) {
                node.setName(text);
                changed.add(node.getId());
            }
        }
        return changed;
    }

    /**
     * Narrows a template filter to the catalogs the user may see: catalogs (bcm_templatecatalog)
     * whose permission class gives the user no permission are left out.
     */
    public static void addFilterForUserAuth(QFilter filter, long modelId, Long userId) {
        List<Long> noPerm = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
                String.valueOf(modelId), String.valueOf(userId))
                .get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        if (!noPerm.isEmpty()) {
            filter.and(new QFilter("templatecatalog", "not in", noPerm));
        }
    }

    /**
     * For each period and template, the version of the template in effect in that period
     * (getRightTplIdByVersioned); with keepUnversioned a template without a version in effect
     * stands for itself.
     */
    public static com.google.common.collect.Table<Long, Long, Long> getRightTplIdByVBatchPeriod(long modelId, Long yearId,
            List<Long> periodIds, List<Long> templateIds, boolean keepUnversioned) {
        com.google.common.collect.Table<Long, Long, Long> result = com.google.common.collect.HashBasedTable.create();
        for (Long periodId : periodIds) {
            Map<Long, Long> right = getRightTplIdByVersioned(modelId, yearId, periodId, new LinkedHashSet<>(templateIds));
            for (Long templateId : templateIds) {
                Long version = right.get(templateId);
                if (version != null) {
                    result.put(periodId, templateId, version);
                } else if (keepUnversioned) {
                    result.put(periodId, templateId, templateId);
                }
            }
        }
        return result;
    }

    /**
     * The org rows of a template's status-check exemptions (unCheckEntity: a JSON list of maps with
     * number, entity, rangevalue, oid and pid) whose org is still a member of the model's Entity
     * dimension and, when orgRange is given, lies in it. The numbers of the rows left out go into
     * illegalNumbers, the oids of the rows kept into legalIds.
     */
    public static List<Map<String, String>> getLegalSelectOrgs(long modelId, Collection<Long> orgRange, String unCheckEntity,
            Set<String> illegalNumbers, Set<String> legalIds) {
        List<Map<String, String>> result = new ArrayList<>(16);
        if (unCheckEntity == null || unCheckEntity.trim().isEmpty()) {
            return result;
        }
        List<Map> rows = com.alibaba.fastjson.JSON.parseArray(unCheckEntity, Map.class);
        for (Map<?, ?> row : rows) {
            Object oid = row.get("oid");
            Long orgId = oid == null || oid.toString().isEmpty() ? null : Long.valueOf(oid.toString());
            IDNumberTreeNode node = orgId == null ? null
                    : MemberReader.findEntityMemberById(modelId, orgId);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode
                    || orgRange != null && !orgRange.contains(orgId)) {
                illegalNumbers.add(String.valueOf(row.get("number")));
                continue;
            }
            Map<String, String> org = new HashMap<>(8);
            row.forEach((k, v) -> org.put(String.valueOf(k), v == null ? null : v.toString()));
            result.add(org);
            legalIds.add(oid.toString());
        }
        return result;
    }

    /**
     * Template number to whether the user's list leaves the template out: true for a template whose catalog's
     * permission class gives the user no permission (as addFilterForUserAuth narrows template queries).
     */
    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates, long modelId, Long userId) {
        Map<String, Boolean> result = new HashMap<>(templates.size());
        if (templates.isEmpty()) {
            return result;
        }
        Set<Long> ids = new HashSet<>(templates.size());
        templates.forEach(t -> ids.add(t.getId()));
        QFilter visible = new QFilter("id", "in", ids);
        addFilterForUserAuth(visible, modelId, userId);
        Set<Long> seen = new HashSet<>(ids.size());
        QueryServiceHelper.query("bcm_templateentity", "id", visible.toArray()).forEach(r -> seen.add(r.getLong("id")));
        templates.forEach(t -> result.put(t.getNumber(), !seen.contains(t.getId())));
        return result;
    }

    /**
     * Parses the members the templates' sheets link to (their data areas' cells and heads, per dimension of
     * the model) and keeps them in bcm_templatememberinfo (template, dimension, member), in place of those
     * kept before.
     */
    public static void updateTemplateMemberInfos(List<Long> templateIds) {
        for (Long templateId : templateIds) {
            TemplateModel template = TemplateServiceHelper.loadTemplateModel(templateId);
            if (template == null) {
                continue;
            }
            DynamicObject row = QueryServiceHelper.queryOne("bcm_templateentity", "data",
                    new QFilter[]{new QFilter("id", "=", templateId)});
            String data = row == null ? null : row.getString("data");
            SpreadManager sm = data == null || data.isEmpty() ? null
                    : JsonSerializerUtil.toSpreadManager(data);
            saveTemplateMemberInfo(template, sm);
        }
    }

    /** Keeps the members the template's sheet links to in bcm_templatememberinfo. */
    public static void saveTemplateMemberInfo(TemplateModel template, SpreadManager sm) {
        List<String> dims = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", template.getModelId())})
                .forEach(d -> dims.add(d.getString("number")));
        Map<String, Set<String>> members = new LinkedHashMap<>(16);
        for (Map<String, Set<String>> area : SpreadMemUtil.analysisMemberFromSheet(false, sm, template, dims.toArray(new String[0]))) {
            area.forEach((dim, nums) -> members.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(nums));
        }
        DeleteServiceHelper.delete("bcm_templatememberinfo",
                new QFilter[]{new QFilter("template", "=", template.getId())});
        List<DynamicObject> rows = new ArrayList<>(16);
        members.forEach((dim, nums) -> nums.forEach(num -> {
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_templatememberinfo");
            info.set("model", template.getModelId());
            info.set("template", template.getId());
            info.set("dimension", dim);
            info.set("member", num);
            rows.add(info);
        }));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
    /**
     * Checks the stored setting of parameter CM018 (its json, read as a map of switches such as
     * checkreport by ConfigServiceHelper.getBoolParam) before its form opens: a json that is not
     * such a map is refused. Other parameters are not checked.
     */
    public static void checkCM018Data(long modelId, long configId, String number) {
        if (!"CM018".equals(number)) {
            return;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bcm_configsetting", "json", new QFilter[]{
                new QFilter("id", "=", configId), new QFilter("model", "=", modelId)});
        String json = row == null ? null : row.getString("json");
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            SerializationUtils.fromJsonString(json, Map.class);
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString(
                    "CM018参数的设置数据有误，请重新设置。", "TemplateUtil_CM018", "fi-bcm-business"));
        }
    }
}
