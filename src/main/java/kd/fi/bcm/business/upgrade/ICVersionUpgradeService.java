/*
 * Loads a model's intercompany tree once and indexes it by number and by parent id. ICEntity and
 * ICOEntity are then moved under ICTotal, both in the stored tree and in the cube through
 * OlapServiceHelper. The children map is edited in place: the moved members leave the root's list
 * and join ICTotal's. That lets setLevels walk the new shape and rewrite level and long number
 * from the root down, and everything it reaches is saved in one call. Nothing changes when the
 * root is missing or neither member sits under it, which is also the case after the upgrade has
 * run.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Brings the intercompany tree (bcm_icmembertree) of a model to the shape the intercompany
 * versions work on: under the root InternalCompany, the total ICTotal sums the intercompany
 * entities ICEntity and ICOEntity (InternalCompany!ICTotal!ICEntity!...).
 */
public class ICVersionUpgradeService {

    private static final String IC_TREE = "bcm_icmembertree";
    private static final String ROOT = DimTypesEnum.INTERCOMPANY.getNumber();
    private static final String TOTAL = "ICTotal";
    /**
     * Only members with these numbers are moved; any other child of the root stays where it is.
     */
    private static final List<String> TOTAL_CHILDREN = Arrays.asList("ICEntity", "ICOEntity");

    private ICVersionUpgradeService() {
    }

    /**
     * When ICEntity or ICOEntity still hangs right under the root, it moves under ICTotal (made
     * under the root, in their place, when the model has none), in the tree and in the cube; the
     * levels and long numbers below are set again.
     */
    public static void upgradeICTotalAndICRoot(long modelId) {
        DynamicObject[] members = BusinessDataServiceHelper.load(IC_TREE,
                "id,number,name,parent,level,longnumber,isleaf,dseq,dimension,storagetype,aggoprt",
                new QFilter[]{new QFilter("model", "=", modelId)});
        Map<String, DynamicObject> byNumber = new HashMap<>(members.length);
        Map<Long, List<DynamicObject>> children = new HashMap<>(members.length);
        for (DynamicObject member : members) {
            byNumber.put(member.getString("number"), member);
            // Members are grouped by the id of their parent reference, and setLevels later walks
            // the lists in this map.
            children.computeIfAbsent(member.getLong("parent_id"), k -> new ArrayList<>(8)).add(member);
        }
        DynamicObject root = byNumber.get(ROOT);
        if (root == null) {
            return;
        }
        // When the root has children, this is the list held in the map, so removing the moved
        // members and adding ICTotal below change the tree that setLevels walks.
        List<DynamicObject> rootChildren = children.getOrDefault(root.getLong("id"), new ArrayList<>(0));
        List<DynamicObject> moved = new ArrayList<>(2);
        for (DynamicObject child : rootChildren) {
            if (TOTAL_CHILDREN.contains(child.getString("number"))) {
                moved.add(child);
            }
        }
        if (moved.isEmpty()) {
            return;
        }
        rootChildren.removeAll(moved);
        // Sorting by dseq lets a new ICTotal take the lowest one: with ICEntity at 2 and ICOEntity
        // at 3, it gets 2, the first one's place.
        moved.sort(Comparator.comparingInt(m -> m.getInt("dseq")));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        DynamicObject total = byNumber.get(TOTAL);
        if (total == null) {
            total = BusinessDataServiceHelper.newDynamicObject(IC_TREE);
            DimensionServiceHelper.initDimensionDyObject(total);
            total.set("model", modelId);
            total.set("dimension", root.getLong("dimension_id"));
            total.set("number", TOTAL);
            total.set("name", TOTAL);
            total.set("parent", root.getLong("id"));
            total.set("dseq", moved.get(0).getInt("dseq"));
            total.set("storagetype", StorageTypeEnum.STORAGE.index);
            total.set("aggoprt", AggOprtEnum.ADD.sign);
            // ICTotal is saved before the moved members are pointed at its id.
            SaveServiceHelper.save(new DynamicObject[]{total});
            rootChildren.add(total);
            // Creates ICTotal in the cube under the root with additive aggregation, matching the
            // stored member.
            OlapServiceHelper.createMember(modelNumber, ROOT, TOTAL, Integer.parseInt(AggOprtEnum.ADD.sign), ROOT);
        }
        total.set("isleaf", false);
        for (DynamicObject member : moved) {
            member.set("parent", total.getLong("id"));
            children.computeIfAbsent(total.getLong("id"), k -> new ArrayList<>(2)).add(member);
            // Each moved member becomes an additive factor of ICTotal in the cube, so the cube
            // sums them as the tree does.
            OlapServiceHelper.createAggFactor(modelNumber, ROOT, TOTAL, Integer.parseInt(AggOprtEnum.ADD.sign),
                    member.getString("number"));
        }
        root.set("isleaf", false);
        List<DynamicObject> changed = new ArrayList<>(members.length + 1);
        // setLevels only sets members below the one it starts from, so the root is added here, and
        // its level and long number are kept as the base.
        changed.add(root);
        setLevels(root, children, changed);
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * Sets level (parent's + 1) and long number (parent's!number) under the member, from the
     * member's own.
     */
    private static void setLevels(DynamicObject parent, Map<Long, List<DynamicObject>> children, List<DynamicObject> changed) {
        // Walks depth first, and a member with no list here ends the recursion. With the root at
        // level 1 and long number InternalCompany, ICTotal gets level 2 and
        // InternalCompany!ICTotal, and ICEntity gets level 3 and InternalCompany!ICTotal!ICEntity.
        for (DynamicObject child : children.getOrDefault(parent.getLong("id"), new ArrayList<>(0))) {
            child.set("level", parent.getInt("level") + 1);
            child.set("longnumber", parent.getString("longnumber") + '!' + child.getString("number"));
            changed.add(child);
            setLevels(child, children, changed);
        }
    }
}
