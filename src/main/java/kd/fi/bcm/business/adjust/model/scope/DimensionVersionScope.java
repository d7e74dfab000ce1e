/*
 * Collects member selections of one dimension into two maps keyed by member id, one for applicable
 * and one for excepted members, each with its range value. Re-adding a member replaces its range,
 * and a member can sit in both maps. Resolving expands each map through DimensionScope and
 * subtracts the excepted result from the applicable one. For the org tree it can further keep only
 * the orgs the merge structure has at a condition's scenario, year and period. The member entity
 * is looked up from bcm_dimension on each resolve or member lookup, and number, name and picker
 * data come from queries on that entity.
 */
package kd.fi.bcm.business.adjust.model.scope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Members of one dimension of a model chosen with a range each (RangeEnum value), each either
 * applicable or excepted. Resolved, it stands for the members the applicable ranges cover less
 * those the excepted ranges cover; for the org dimension only the orgs in effect at the
 * condition's scenario, year and period.
 */
public class DimensionVersionScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ORG = "bcm_entitymembertree";

    private final long modelId;
    private final long dimensionId;
    /**
     * Insertion order is what getSelectRangeList and toPlantString follow.
     */
    private final Map<Long, Integer> applicable = new LinkedHashMap<>(8);
    private final Map<Long, Integer> excepted = new LinkedHashMap<>(4);

    public DimensionVersionScope(long modelId, long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    /**
     * Only EXCEPT goes to excepted; APPLICABLE or null goes to applicable.
     */
    public void addDimMemRange(long memberId, int range, ExceptEnum except) {
        (except == ExceptEnum.EXCEPT ? excepted : applicable).put(memberId, range);
    }

    /** A member as a member selector returns it (its id and range scope). */
    public void addSelectMemberRange(DynamicObject member, ExceptEnum except) {
        // String.valueOf lets scope be stored as a number or as text; text that is not numeric
        // throws NumberFormatException.
        addDimMemRange(member.getLong("id"), Integer.parseInt(String.valueOf(member.get("scope"))), except);
    }

    public void addSelectMemberRange(long memberId, int range, ExceptEnum except) {
        addDimMemRange(memberId, range, except);
    }

    /**
     * Resolves the whole scope, with its queries, on each call.
     */
    public boolean isEmpty(FilterCondition condition) {
        return getResolveScopeMemIdSet(condition).isEmpty();
    }

    public boolean containsNum(FilterCondition condition, String number) {
        return getResolveScopeMemNumSet(condition).contains(number);
    }

    public Set<Long> getResolveScopeMemIdSet(FilterCondition condition) {
        String memberEntity = memberEntity();
        // The dimension id is passed to the resolve only for the user-defined member entity; other
        // entities get null.
        Long dimension = "bcm_userdefinedmembertree".equals(memberEntity) ? dimensionId : null;
        Set<Long> ids = DimensionScope.resolve(memberEntity, modelId, dimension, applicable);
        // If the applicable E01 with all its children resolves to {1,2,3} and the excepted member
        // 3 with itself only resolves to {3}, the result is {1,2}.
        ids.removeAll(DimensionScope.resolve(memberEntity, modelId, dimension, excepted));
        // The version filter runs only for the org entity, with a condition carrying a version
        // param, and with ids left. A null condition returns the plain subtraction.
        if (ORG.equals(memberEntity) && condition != null && condition.getICVersionParam() != null && !ids.isEmpty()) {
            // The loaded orgs are passed to filterOrgsByMergeStruct, and the ids still in the list
            // afterwards are the ones kept.
            List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query(ORG, "id,number,longnumber,parent",
                    new QFilter[]{new QFilter("id", "in", ids)}));
            EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, condition.getICVersionParam().scenarioId,
                    condition.getICVersionParam().yearId, condition.getICVersionParam().periodId), orgs);
            Set<Long> inEffect = new LinkedHashSet<>(orgs.size());
            orgs.forEach(org -> inEffect.add(org.getLong("id")));
            // retainAll keeps the order of the resolved ids.
            ids.retainAll(inEffect);
        }
        return ids;
    }

    public Set<String> getResolveScopeMemNumSet(FilterCondition condition) {
        Set<Long> ids = getResolveScopeMemIdSet(condition);
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        if (ids.isEmpty()) {
            return numbers;
        }
        Map<Long, String> idToNumber = numbers(ids);
        // Ids with no member row are dropped. Two ids sharing a number give a single entry.
        ids.forEach(id -> {
            if (idToNumber.containsKey(id)) {
                numbers.add(idToNumber.get(id));
            }
        });
        return numbers;
    }

    /**
     * The chosen members as the member picker takes and returns them: id, number, name, scope
     * (range value) and isexcept (ExceptEnum code), as text.
     */
    public List<Map<String, String>> getSelectRangeList() {
        // Applicable members come first, then excepted ones. A member in both maps appears twice.
        List<Map<String, String>> list = new ArrayList<>(applicable.size() + excepted.size());
        Set<Long> ids = new LinkedHashSet<>(applicable.keySet());
        ids.addAll(excepted.keySet());
        // One query covers the members of both maps.
        Map<Long, DynamicObject> members = members(ids);
        addSelectRanges(list, applicable, ExceptEnum.APPLICABLE, members);
        addSelectRanges(list, excepted, ExceptEnum.EXCEPT, members);
        return list;
    }

    /**
     * The chosen members as text, e.g. "E01(自己及所有下级);E02(仅自己)"; excepted ones after
     * a "-" when withExcept, otherwise left out.
     */
    public String toPlantString(boolean withExcept) {
        StringBuilder text = new StringBuilder();
        for (Map<String, String> range : getSelectRangeList()) {
            boolean except = ExceptEnum.EXCEPT.getCode().equals(range.get("isexcept"));
            if (except && !withExcept) {
                continue;
            }
            if (text.length() > 0) {
                text.append(';');
            }
            // A scope value RangeEnum doesn't know is shown as the raw number, for example
            // "E01(99)".
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(Integer.parseInt(range.get("scope")));
            text.append(except ? "-" : "").append(range.get("number"))
                    .append('(').append(rangeEnum == null ? range.get("scope") : rangeEnum.getName()).append(')');
        }
        return text.toString();
    }

    public String toByteSerialized() {
        return ObjectSerialUtil.toByteSerialized(this);
    }

    /**
     * The scope from its serialized text, null for empty text.
     */
    public static DimensionVersionScope deSerializedBytes(String text) {
        // The literal text "null" also counts as empty.
        if (text == null || text.isEmpty() || "null".equals(text)) {
            return null;
        }
        return ObjectSerialUtil.deSerializedBytes(text);
    }

    private void addSelectRanges(List<Map<String, String>> list, Map<Long, Integer> ranges, ExceptEnum except, Map<Long, DynamicObject> members) {
        ranges.forEach((id, range) -> {
            DynamicObject member = members.get(id);
            Map<String, String> item = new HashMap<>(8);
            item.put("id", String.valueOf(id));
            // A member not found shows its id as the number and has a null name.
            item.put("number", member == null ? String.valueOf(id) : member.getString("number"));
            item.put("name", member == null ? null : member.getString("name"));
            item.put("scope", String.valueOf(range));
            item.put("isexcept", except.getCode());
            list.add(item);
        });
    }

    private Map<Long, String> numbers(Set<Long> ids) {
        Map<Long, String> idToNumber = new HashMap<>(ids.size());
        members(ids).forEach((id, member) -> idToNumber.put(id, member.getString("number")));
        return idToNumber;
    }

    private Map<Long, DynamicObject> members(Set<Long> ids) {
        Map<Long, DynamicObject> members = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            // The query is filtered by id only, not by model.
            for (DynamicObject row : QueryServiceHelper.query(memberEntity(), "id,number,name", new QFilter[]{new QFilter("id", "in", ids)})) {
                members.put(row.getLong("id"), row);
            }
        }
        return members;
    }

    private String memberEntity() {
        // Runs on each call. An unknown dimension id falls back to the org tree.
        // getResolveScopeMemNumSet reaches this query twice, once through the resolve and once
        // through members.
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
        return dimension == null ? ORG : dimension.getString("membermodel");
    }
}
