package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.scheme.model.PrefPropertyDimensionMember;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;

/**
 * Members of one dimension chosen with a scope each (RangeEnum value); resolving expands every
 * member into the member ids its scope stands for, read from the dimension's member tree.
 */
public class DimensionScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelId;

    private final Dimension dimension;

    private final Map<Long, Integer> dimMembers = new LinkedHashMap<>(16);

    public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> memberScopes) {
        this.modelId = modelId;
        this.dimension = dimension;
        if (memberScopes != null) {
            dimMembers.putAll(memberScopes);
        }
    }

    public DimensionScope(String modelId, Dimension dimension) {
        this(modelId, dimension, (Map<Long, Integer>) null);
    }

    /**
     * From the rows a multi-member picker returns (memberid and scope of each chosen member).
     */
    public DimensionScope(String modelId, Dimension dimension, DynamicObjectCollection rows) {
        this(modelId, dimension, (Map<Long, Integer>) null);
        for (DynamicObject row : rows) {
            addDimeMemRange(row.getLong("memberid"), row.getInt("scope"));
        }
    }

    public void addDimeMemRange(long memberId, int scope) {
        dimMembers.put(memberId, scope);
    }

    /** Chooses the dimension's member of that number with its scope; a number the dimension has not is left out. */
    public void addDimeMemRange(String memberNumber, int scope) {
        DynamicObject member = QueryServiceHelper.queryOne(dimension.getMembermodel(), "id", new QFilter[]{
                new QFilter("model", "=", Long.parseLong(modelId)), new QFilter("dimension", "=", dimension.getId()),
                new QFilter("number", "=", memberNumber)});
        if (member != null) {
            addDimeMemRange(member.getLong("id"), scope);
        }
    }

    /** Whether each member chosen with an apply flag is taken ("0") or left out ("1"), as the apply-entity picker codes it. */
    private final Map<Long, String> excepts = new LinkedHashMap<>(4);

    /** Chooses a member with its scope and whether it is taken (0) or left out (1). */
    public void addDimeMemRange(long memberId, int scope, int isExcept) {
        dimMembers.put(memberId, scope);
        excepts.put(memberId, String.valueOf(isExcept));
    }

    /** Preset attributes of the dimension chosen (field -> scope), in the order chosen. */
    private final Map<String, Integer> preAttributes = new LinkedHashMap<>(4);

    /** Chooses a preset attribute of the dimension (by its field) with the scope. */
    public void addDimPreAttribute(String commonField, int scope) {
        preAttributes.put(commonField, scope);
    }

    public boolean isEmpty() {
        return dimMembers.isEmpty() && preAttributes.isEmpty();
    }

    public int size() {
        return dimMembers.size();
    }

    /**
     * The numbers of all members the scope covers.
     */
    public Set<String> getResolveScopes() {
        Set<Long> ids = getResolveScopeIds();
        Set<String> numbers = new LinkedHashSet<>(ids.size());
        if (ids.isEmpty()) {
            return numbers;
        }
        Map<Long, String> idToNumber = new HashMap<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(dimension.getEntity(), "id,number",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            idToNumber.put(row.getLong("id"), row.getString("number"));
        }
        for (Long id : ids) {
            if (idToNumber.containsKey(id)) {
                numbers.add(idToNumber.get(id));
            }
        }
        return numbers;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * The chosen members as the member pickers take and return them: a map a member of its id and scope
     * (and isexcept for a member chosen with an apply flag), as text, in the order chosen.
     */
    public List<Map<String, String>> getdimMembers() {
        List<Map<String, String>> items = new ArrayList<>(dimMembers.size());
        dimMembers.forEach((id, scope) -> {
            Map<String, String> item = new LinkedHashMap<>(4);
            item.put("id", String.valueOf(id));
            item.put("scope", String.valueOf(scope));
            if (excepts.containsKey(id)) {
                item.put("isexcept", excepts.get(id));
            }
            items.add(item);
        });
        return items;
    }

    /**
     * The chosen members as an apply scope shows them: each "number name", the scope's name in brackets unless
     * the member stands alone, led by the except mark when left out, joined by ","; an id that is no member of
     * the dimension is read as a custom property value (bcm_definedpropertyvalue).
     */
    public String getApplyString() {
        Map<Long, DynamicObject> rows = new HashMap<>(dimMembers.size());
        if (!dimMembers.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(dimension.getEntity(), "id,number,name",
                    new QFilter[]{new QFilter("id", "in", dimMembers.keySet())})) {
                rows.put(row.getLong("id"), row);
            }
            Set<Long> rest = new LinkedHashSet<>(dimMembers.keySet());
            rest.removeAll(rows.keySet());
            if (!rest.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name",
                        new QFilter[]{new QFilter("id", "in", rest)})) {
                    rows.put(row.getLong("id"), row);
                }
            }
        }
        List<String> texts = new ArrayList<>(dimMembers.size());
        dimMembers.forEach((id, scope) -> {
            DynamicObject row = rows.get(id);
            if (row != null) {
                texts.add(PaperTemplateSceneSettingHelper.formateDisplay(row.getString("number"),
                        row.getString("name"), String.valueOf(scope), excepts.get(id)));
            }
        });
        return String.join(",", texts);
    }

    /**
     * The ids of all members the chosen members and their scopes cover, each id once, in the
     * order the members were chosen.
     */
    public Set<Long> getResolveScopeIds() {
        boolean userDefined = "bcm_userdefinedmembertree".equals(dimension.getEntity());
        return resolve(dimension.getEntity(), Long.parseLong(modelId), userDefined ? dimension.getId() : null, dimMembers);
    }

    /**
     * Expands members with scopes into the member ids of the model's tree in memberEntity (only
     * the rows of dimensionId when given), each id once, in the order the members come.
     */
    public static Set<Long> resolve(String memberEntity, long modelId, Long dimensionId, Map<Long, Integer> memberScopes) {
        Set<Long> result = new LinkedHashSet<>(16);
        if (memberScopes.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if (dimensionId != null) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        Map<Long, Long> parentMap = new HashMap<>(64);
        Map<Long, Boolean> leafMap = new HashMap<>(64);
        Map<Long, List<Long>> childrenMap = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id,parent.id,isleaf",
                new QFilter[]{filter}, "dseq")) {
            long id = row.getLong("id");
            long parentId = row.getLong("parent.id");
            parentMap.put(id, parentId);
            leafMap.put(id, row.getBoolean("isleaf"));
            childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
        }
        for (Map.Entry<Long, Integer> entry : memberScopes.entrySet()) {
            Long id = entry.getKey();
            if (!parentMap.containsKey(id)) {
                continue;
            }
            RangeEnum range = RangeEnum.getRangeByVal(entry.getValue() == null ? RangeEnum.VALUE_10.getValue() : entry.getValue());
            if (range == null) {
                range = RangeEnum.VALUE_10;
            }
            expand(id, range, parentMap, childrenMap, leafMap::get, result);
        }
        return result;
    }

    /**
     * Adds to result the ids that the member id with its scope covers in the tree given by each
     * member's parent (parentMap) and children (childrenMap); isLeaf tells the leaves.
     */
    public static void expand(Long id, RangeEnum range, Map<Long, Long> parentMap, Map<Long, List<Long>> childrenMap,
                              Predicate<Long> isLeaf, Set<Long> result) {
        List<Long> children = childrenMap.getOrDefault(id, new ArrayList<>(0));
        switch (range) {
            case VALUE_20:
                result.addAll(children);
                break;
            case VALUE_30:
                result.add(id);
                result.addAll(children);
                break;
            case VALUE_40:
                addDescendants(id, childrenMap, result);
                break;
            case VALUE_50:
                result.add(id);
                addDescendants(id, childrenMap, result);
                break;
            case VALUE_60:
                for (Long sibling : childrenMap.getOrDefault(parentMap.get(id), new ArrayList<>(0))) {
                    if (!sibling.equals(id)) {
                        result.add(sibling);
                    }
                }
                break;
            case VALUE_90:
            case VALUE_110:
            case VALUE_300:
                // leaves of the subtree (90), or its non-leaf members (110 and the merge nodes of 300)
                Set<Long> subTree = new LinkedHashSet<>(16);
                subTree.add(id);
                addDescendants(id, childrenMap, subTree);
                boolean leaf = range == RangeEnum.VALUE_90;
                for (Long member : subTree) {
                    if (isLeaf.test(member) == leaf) {
                        result.add(member);
                    }
                }
                break;
            default:
                result.add(id);
                break;
        }
    }

    private static void addDescendants(Long id, Map<Long, List<Long>> childrenMap, Set<Long> result) {
        for (Long child : childrenMap.getOrDefault(id, new ArrayList<>(0))) {
            if (result.add(child)) {
                addDescendants(child, childrenMap, result);
            }
        }
    }

    /** Adds a row (dimension, dimensionmember, scope) to rows for each chosen member. */
    public void getDys(DynamicObjectCollection rows) {
        dimMembers.forEach((memberId, scope) -> {
            DynamicObject row = rows.addNew();
            row.set("dimension", dimension.getId());
            row.set("dimensionmember", memberId);
            row.set("scope", scope);
        });
    }

    /** Drops every member (and scope) of the scope. */
    public void clear() {
        dimMembers.clear();
        excepts.clear();
        preAttributes.clear();
    }

    /** The chosen members with their scopes, in the order they were chosen. */
    public List<AbstractDimensionMember> getDimensionMembers() {
        List<AbstractDimensionMember> members = new ArrayList<>(dimMembers.size());
        preAttributes.forEach((field, scope) -> members.add(new PrefPropertyDimensionMember(field, scope)));
        if (dimMembers.isEmpty()) {
            return members;
        }
        Map<Long, String> numbers = new HashMap<>(dimMembers.size());
        for (DynamicObject row : QueryServiceHelper.query(dimension.getEntity(), "id,number",
                new QFilter[]{new QFilter("id", "in", dimMembers.keySet())})) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        dimMembers.forEach((id, scope) -> members.add(new ChosenMember(id, numbers.get(id), scope)));
        return members;
    }

    /** A member chosen by id in this scope. */
    private static final class ChosenMember extends AbstractDimensionMember {

        private static final long serialVersionUID = 1L;

        ChosenMember(Long id, String number, int scope) {
            super(id, number, scope);
        }
    }

    /** The chosen members as shown: "name(scope)" joined by ",", the scope left out for a member chosen alone. */
    @Override
    public String toString() {
        Map<Long, String> names = new HashMap<>(dimMembers.size());
        if (!dimMembers.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(dimension.getEntity(), "id,name",
                    new QFilter[]{new QFilter("id", "in", dimMembers.keySet())})) {
                names.put(row.getLong("id"), row.getString("name"));
            }
        }
        List<String> texts = new ArrayList<>(dimMembers.size());
        dimMembers.forEach((id, scope) -> {
            RangeEnum range = RangeEnum.getRangeByVal(scope);
            String name = names.get(id);
            texts.add(range == null || range == RangeEnum.VALUE_10 ? name : name + "(" + range.getName() + ")");
        });
        texts.addAll(preAttributes.keySet());
        return String.join(",", texts);
    }

    /** The chosen members as text: "number(scope)" joined by ";", the scope left out for a member chosen alone. */
    public String getNumberString() {
        List<String> texts = new ArrayList<>(dimMembers.size());
        for (AbstractDimensionMember member : getDimensionMembers()) {
            RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
            texts.add(range == null || range == RangeEnum.VALUE_10 ? member.getRealNumber()
                    : member.getRealNumber() + "(" + range.getName() + ")");
        }
        return String.join(";", texts);
    }
}
