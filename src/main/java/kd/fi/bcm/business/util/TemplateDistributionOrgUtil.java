package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Which templates are distributed (dispensed) to which organisations. A distribution row of
 * bcm_distributionentity (model, template, entity, memrangdecombo) gives a template to an Entity
 * member and the members its scope (RangeEnum value) covers. Shared members count as their base
 * member.
 */
public final class TemplateDistributionOrgUtil {

    private static final String ENTITY_TREE = "bcm_entitymembertree";

    private TemplateDistributionOrgUtil() {
    }

    /** Template id to the ids of the organisations it is distributed to; all of the model's distributed templates when templateIds is null or empty. */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds) {
        return getTemplate2OrgMapOfDispense(modelId, templateIds, null);
    }

    /** As above, keeping only the organisations in orgIds (all when orgIds is null). */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds, Set<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (modelId == null) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if (templateIds != null && !templateIds.isEmpty()) {
            filter.and(new QFilter("template", "in", templateIds));
        }
        Set<Long> baseOrgs = orgIds == null ? null : QueryMemberDetailsHelper.change2BaseMember(new HashSet<>(orgIds));
        for (DynamicObject row : QueryServiceHelper.query("bcm_distributionentity", "template,entity,memrangdecombo,definedpropertyvalue",
                new QFilter[]{filter})) {
            long entityId = row.getLong("entity");
            long valueId = row.getLong("definedpropertyvalue");
            Set<Long> covered;
            if (entityId != 0L) {
                covered = DimensionScope.resolve(ENTITY_TREE, modelId, null,
                        Collections.singletonMap(entityId, row.getInt("memrangdecombo")));
            } else if (valueId != 0L) {
                covered = orgsWithPropertyValue(modelId, valueId);
            } else {
                continue;
            }
            Set<Long> orgs = result.computeIfAbsent(row.getLong("template"), k -> new LinkedHashSet<>());
            for (Long org : QueryMemberDetailsHelper.change2BaseMember(new HashSet<>(covered))) {
                if (baseOrgs == null || baseOrgs.contains(org)) {
                    orgs.add(org);
                }
            }
        }
        if (orgIds != null && baseOrgs != null) {
            // hand back the ids the caller asked with (a shared member stands for its base)
            Map<Long, Long> baseOf = new HashMap<>(orgIds.size());
            for (Long org : orgIds) {
                baseOf.put(org, QueryMemberDetailsHelper.getBaseMemberId(org, ENTITY_TREE));
            }
            for (Set<Long> orgs : result.values()) {
                Set<Long> asked = new LinkedHashSet<>();
                for (Long org : orgIds) {
                    if (orgs.contains(baseOf.get(org))) {
                        asked.add(org);
                    }
                }
                orgs.clear();
                orgs.addAll(asked);
            }
        }
        return result;
    }

    /** Organisation id to the templates distributed to it, for the organisations asked. */
    public static Map<Long, Set<Long>> getOrgDisTemplateMap(long modelId, Set<Long> orgIds) {
        return getOrgDisTemplateMap(modelId, null, orgIds);
    }

    /**
     * As above, keeping only the templates in templateIds (all when null; none when empty, as a caller that first
     * narrows its templates, e.g. to the mapped ones, asks for none when none is left).
     */
    public static Map<Long, Set<Long>> getOrgDisTemplateMap(long modelId, Set<Long> templateIds, Set<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(orgIds == null ? 16 : orgIds.size());
        if (orgIds == null) {
            return result;
        }
        for (Long org : orgIds) {
            result.put(org, new LinkedHashSet<>());
        }
        if (templateIds != null && templateIds.isEmpty()) {
            return result;
        }
        getTemplate2OrgMapOfDispense(modelId, templateIds, orgIds).forEach((template, orgs) -> {
            for (Long org : orgs) {
                result.computeIfAbsent(org, k -> new LinkedHashSet<>()).add(template);
            }
        });
        return result;
    }

    /** The model given by id (as text) or number. */
    public static Map<Long, Set<Long>> getOrgDisTemplateMap(String model, Set<Long> templateIds, Set<Long> orgIds) {
        return getOrgDisTemplateMap(modelIdOf(model), templateIds, orgIds);
    }

    /** The organisations the template is distributed to. */
    public static Set<Long> getOrgIdsByTemplateDis(long modelId, long templateId) {
        return getTemplate2OrgMapOfDispense(modelId, Collections.singleton(templateId))
                .getOrDefault(templateId, new HashSet<>());
    }

    /** The organisations the template is distributed to; the model given by id (as text) or number. */
    public static Set<Long> getOrgIdsByTemplateDis(String model, long templateId) {
        return getOrgIdsByTemplateDis(modelIdOf(model), templateId);
    }

    /** The templates of the model (id as text or number) that are distributed to any organisation. */
    public static Set<Long> getDispenseTemplateIds(String model) {
        long modelId = modelIdOf(model);
        String key = AppCacheServiceHelper.TEMPLATE_DISPENSE_PREFIX + MemberReader.findModelNumberById(modelId);
        Set<Long> ids = new LinkedHashSet<>();
        String cached = AppCacheServiceHelper.get(key);
        if (cached != null) {
            for (String id : cached.split(",")) {
                if (!id.isEmpty()) {
                    ids.add(Long.parseLong(id));
                }
            }
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_distributionentity", "template",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            ids.add(row.getLong("template"));
        }
        StringBuilder sb = new StringBuilder();
        ids.forEach(id -> sb.append(id).append(','));
        AppCacheServiceHelper.put(key, sb.toString());
        return ids;
    }

    /**
     * Old distributions kept the template and organisation only; they are given the scope of the
     * member alone (RangeEnum value 10) where it is missing.
     */
    public static void updateOldDistribuition(long modelId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_distributionentity",
                "id,memrangdecombo", new QFilter[]{new QFilter("model", "=", modelId)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object scope = row.get("memrangdecombo");
            if (scope == null || scope.toString().isEmpty() || "0".equals(scope.toString())) {
                row.set("memrangdecombo", 10);
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static long modelIdOf(String model) {
        if (model == null || model.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(model);
        } catch (NumberFormatException e) {
            return MemberReader.findModelIdByNum(model);
        }
    }

    /**
     * The organisations whose custom property (bcm_definedproperty, kept in the member field its
     * propertyn names) has the value.
     */
    private static Set<Long> orgsWithPropertyValue(long modelId, long valueId) {
        return QueryMemberDetailsHelper.getMemberIdsByDefinedRange(ENTITY_TREE, valueId, null,
                0, String.valueOf(modelId), null);
    }
}
