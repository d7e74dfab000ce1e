package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * One member of a member tree with a scope (RangeEnum value), matched against the members the
 * scope covers.
 */
public class MembRangeItem {

    private final String entity;
    private final long memberId;
    private final String longNumber;
    private final String number;
    private final int range;
    private final boolean isCustom;
    private final long modelId;
    private Long schemeId;

    public MembRangeItem(String entity, long memberId, String number, RangeEnum range, boolean isCustom, long modelId) {
        this(entity, memberId, null, number, range.getValue(), isCustom, modelId);
    }

    public MembRangeItem(String entity, long memberId, String number, int range, boolean isCustom, long modelId) {
        this(entity, memberId, null, number, range, isCustom, modelId);
    }

    public MembRangeItem(String entity, long memberId, String longNumber, String number, RangeEnum range, boolean isCustom, long modelId) {
        this(entity, memberId, longNumber, number, range.getValue(), isCustom, modelId);
    }

    /** The member with its long number (path in its tree) and number. */
    public MembRangeItem(String entity, long memberId, String longNumber, String number, int range, boolean isCustom, long modelId) {
        this.entity = entity;
        this.memberId = memberId;
        this.longNumber = longNumber;
        this.number = number;
        this.range = range;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    /**
     * Hands every member the scope covers (id and number) to the consumer, in tree order.
     */
    public void matchItems(Consumer<SimpleItem> consumer) {
        for (Map.Entry<Long, String> member : resolve().entrySet()) {
            consumer.accept(SimpleItem.newOne(member.getKey(), member.getValue()));
        }
    }

    /**
     * Like matchItems, leaving out the internal companies whose organisation is not in effect at
     * the version.
     */
    public void matchItem4Ic(VersionParam param, Consumer<SimpleItem> consumer) {
        Set<Long> invalid = getInvalidIC(param);
        for (Map.Entry<Long, String> member : resolve().entrySet()) {
            if (!invalid.contains(member.getKey())) {
                consumer.accept(SimpleItem.newOne(member.getKey(), member.getValue()));
            }
        }
    }

    /**
     * The members the scope covers, as a filter on id.
     */
    public QFilter buildFilterByScope() {
        return new QFilter("id", "in", new ArrayList<>(resolve().keySet()));
    }

    /**
     * The members the scope covers that are valid at the version, as a filter on id.
     */
    public QFilter buildFilterByScope4Ic(VersionParam param) {
        List<Long> ids = new ArrayList<>(16);
        matchItem4Ic(param, item -> ids.add(item.getId()));
        return new QFilter("id", "in", ids);
    }

    /**
     * The internal companies the scope covers (numbered like their organisations) whose
     * organisation is not in effect at the version.
     */
    public Set<Long> getInvalidIC(VersionParam param) {
        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", param.modelId)}));
        Set<String> invalidNumbers = new HashSet<>(orgs.size());
        orgs.forEach(org -> invalidNumbers.add(org.getString("number")));
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(param.modelId, param.scenarioId, param.yearId,
                param.periodId), orgs);
        orgs.forEach(org -> invalidNumbers.remove(org.getString("number")));
        Set<Long> invalid = new HashSet<>(8);
        resolve().forEach((id, number) -> {
            if (invalidNumbers.contains(number)) {
                invalid.add(id);
            }
        });
        return invalid;
    }

    /** The numbers of the members the scope covers, as a set that can't be changed. */
    public Set<String> matchItem4UnmodifiableSet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(resolve().values()));
    }

    /** The numbers of the internal companies the scope covers that are valid at the version, as a set that can't be changed. */
    public Set<String> matchItem4IcUnmodifiableSet_Prop(VersionParam param) {
        Set<String> numbers = new LinkedHashSet<>(16);
        matchItem4Ic(param, item -> numbers.add(item.number));
        return Collections.unmodifiableSet(numbers);
    }

    /** The number of the member's dimension (for user-defined trees, which hold several dimensions). */
    private String dimNumber;

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /** Limits the organisations covered to those of the org view (consolidation scheme). */
    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * A key naming this member and scope, for caching what it covers.
     */
    public String genKey(String prefix) {
        return String.join("|", prefix, entity, String.valueOf(modelId), String.valueOf(memberId), String.valueOf(range),
                String.valueOf(isCustom), String.valueOf(schemeId));
    }

    private Map<Long, String> resolve() {
        Long dimensionId = null;
        if ("bcm_userdefinedmembertree".equals(entity) && dimNumber != null) {
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("number", "=", dimNumber)});
            dimensionId = dim == null ? null : dim.getLong("id");
        } else if ("bcm_userdefinedmembertree".equals(entity)) {
            DynamicObject member = QueryServiceHelper.queryOne(entity, "dimension.id", new QFilter[]{new QFilter("id", "=", memberId)});
            dimensionId = member == null ? null : member.getLong("dimension.id");
        }
        Set<Long> ids = new LinkedHashSet<>(DimensionScope.resolve(entity, modelId, dimensionId, Collections.singletonMap(memberId, range)));
        if (schemeId != null && schemeId != 0L && "bcm_entitymembertree".equals(entity) && !ids.isEmpty()) {
            Set<Long> inScheme = new HashSet<>(ids.size());
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("id", "in", ids),
                    new QFilter("cslscheme", "=", schemeId)})) {
                inScheme.add(row.getLong("id"));
            }
            ids.retainAll(inScheme);
        }
        Map<Long, String> numbers = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{new QFilter("id", "in", ids)})) {
                numbers.put(row.getLong("id"), row.getString("number"));
            }
        }
        Map<Long, String> result = new LinkedHashMap<>(ids.size());
        ids.forEach(id -> result.put(id, numbers.get(id)));
        return result;
    }
}
