package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * Helpers for searching and showing member trees.
 */
public final class SearchHelper {

    private SearchHelper() {
    }

    /**
     * The member rows by the id of their parent, each parent's children in their order (dseq,
     * then id).
     */
    public static Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection members) {
        Map<Long, TreeSet<DynamicObject>> result = new HashMap<>(16);
        Comparator<DynamicObject> order = Comparator.<DynamicObject>comparingLong(d -> d.getLong("dseq"))
                .thenComparingLong(d -> d.getLong("id"));
        for (DynamicObject member : members) {
            result.computeIfAbsent(parentId(member), k -> new TreeSet<>(order)).add(member);
        }
        return result;
    }

    /**
     * The ids of the ancestors of the member (its parent first, up to the root) as text.
     */
    public static List<String> getOrgParentNodeList(String modelId, String dimensionId, String memberId, String entityName) {
        List<String> result = new ArrayList<>(8);
        Set<Long> seen = new HashSet<>(8);
        long id = Long.parseLong(memberId);
        while (seen.add(id)) {
            DynamicObject row = QueryServiceHelper.queryOne(entityName, "id,parent", new QFilter[]{new QFilter("id", "=", id)});
            if (row == null || row.getLong("parent") == 0L) {
                break;
            }
            id = row.getLong("parent");
            result.add(String.valueOf(id));
        }
        return result;
    }

    private static long parentId(DynamicObject member) {
        if (member.getDataEntityType().getProperties().get("parent.id") != null) {
            return member.getLong("parent.id");
        }
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        return parent == null ? 0L : Long.parseLong(parent.toString());
    }

    /**
     * The members whose number or name holds the text (exact: equals it, ignoring case), by their
     * row in the tree of the members below rootParentId shown depth first in order (dseq, then id):
     * row index to member id.
     */
    public static TreeMap<Integer, Long> getSearchItemId(String text, DynamicObjectCollection members, long rootParentId, boolean exact) {
        TreeMap<Integer, Long> result = new TreeMap<>();
        Map<Long, TreeSet<DynamicObject>> children = fillParentMapChild(members);
        String key = text == null ? "" : text.trim().toLowerCase(Locale.ENGLISH);
        Deque<DynamicObject> stack = new ArrayDeque<>();
        pushChildren(stack, children.get(rootParentId));
        Set<Long> seen = new HashSet<>(members.size() * 2);
        int row = 0;
        while (!stack.isEmpty()) {
            DynamicObject member = stack.pop();
            long id = member.getLong("id");
            if (!seen.add(id)) {
                continue;
            }
            if (!key.isEmpty() && (matches(member.getString("number"), key, exact) || matches(member.getString("name"), key, exact))) {
                result.put(row, id);
            }
            row++;
            pushChildren(stack, children.get(id));
        }
        return result;
    }

    private static void pushChildren(Deque<DynamicObject> stack, TreeSet<DynamicObject> children) {
        if (children != null) {
            children.descendingIterator().forEachRemaining(stack::push);
        }
    }

    private static boolean matches(String value, String key, boolean exact) {
        if (value == null) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ENGLISH);
        return exact ? lower.equals(key) : lower.contains(key);
    }

    /**
     * Fills the tree entry (treeentryentity) with the members below rootParentId (see
     * TreeEntryEntityUtil.fillTreeEntryEntityUserSeq) and marks the rows of the members in
     * groupIds (the parents of stored members) as group nodes; hands back the row of the member
     * focusId, 0 when it is not shown.
     */
    public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members,
            List<String> properties, String focusId, long rootParentId, Set<Long> groupIds) {
        TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(model, members, properties, false, rootParentId);
        int focusRow = 0;
        DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            long id = row.getLong("id");
            if (groupIds != null && groupIds.contains(id)) {
                row.set("isgroupnode", true);
            }
            if (String.valueOf(id).equals(focusId)) {
                focusRow = i;
            }
        }
        return focusRow;
    }
}
