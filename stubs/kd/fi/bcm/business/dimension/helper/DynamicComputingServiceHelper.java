// Stand-in for the application's dynamic-computing sync of the multidimensional cube (its calculation rules are not
// in this tree): the in-memory cube (kd.fi.bcm.business.serviceHelper.OlapServiceHelper) is given the members below
// the parents as the member tree holds them.
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class DynamicComputingServiceHelper {

    private DynamicComputingServiceHelper() {
    }

    /**
     * Brings the cube's members below the parents (member ids of the dimension's tree) in line with the tree: each
     * child is (re)created under its parent, with its aggregation. recursive goes down the whole subtree.
     */
    public static void repairModelByParents(String cube, String dimNumber, boolean recursive, List<Long> parentIds) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{
                new QFilter("model.number", "=", cube), new QFilter("number", "=", dimNumber)});
        if (dim == null || parentIds.isEmpty()) {
            return;
        }
        String entity = dim.getString("membermodel");
        List<Long> parents = new ArrayList<>(parentIds);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject child : QueryServiceHelper.query(entity, "id,number,parent.number,aggoprt",
                    new QFilter[]{new QFilter("parent", "in", parents)})) {
                int factor = "-1".equals(child.getString("aggoprt")) ? -1 : 1;
                OlapServiceHelper.createAggFactor(cube, dimNumber, child.getString("parent.number"), factor, child.getString("number"));
                next.add(child.getLong("id"));
            }
            parents = recursive ? next : new ArrayList<>();
        }
    }

    /** repairModelByParents for a set of parent ids. */
    public static void repairModelByParents(String cube, String dimNumber, boolean recursive, Set<Long> parentIds) {
        repairModelByParents(cube, dimNumber, recursive, new ArrayList<>(parentIds));
    }

    /** repairModelByParents from the dimension's root members, down the whole tree. */
    public static void repairModelByDim(String cube, String dimNumber, boolean recursive) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{
                new QFilter("model.number", "=", cube), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return;
        }
        List<Long> roots = new ArrayList<>();
        for (DynamicObject root : QueryServiceHelper.query(dim.getString("membermodel"), "id", new QFilter[]{
                new QFilter("model.number", "=", cube), new QFilter("parent", "=", 0L)})) {
            roots.add(root.getLong("id"));
        }
        repairModelByParents(cube, dimNumber, recursive, roots);
    }

    /** The dynamically calculated members (storage type "5") of every dimension of the model get their children again. */
    public static void syncModel(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return;
        }
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel", new QFilter[]{new QFilter("model", "=", modelId)})) {
            List<Long> dynamic = new ArrayList<>();
            for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), "id", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("storagetype", "=", StorageTypeEnum.DYNAMIC.index)})) {
                dynamic.add(member.getLong("id"));
            }
            repairModelByParents(model.getString("number"), dim.getString("number"), false, dynamic);
        }
    }
}
