package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Turns dimensions and members as the platform and the template model hold them (bcm_dimension
 * rows, member rows, template {@link Member}s, cached tree nodes) into the spreadsheet model's
 * {@link IDimension} and {@link IDimMember}. The dimension comes back without members; callers add
 * the converted member themselves.
 */
public final class ObjectConvertUtils {

    private ObjectConvertUtils() {
    }

    /**
     * A bcm_dimension row as a sheet dimension: name, number, member tree (membermodel) and id.
     */
    public static IDimension toIDimension(DynamicObject dimObj) {
        if (dimObj == null) {
            return null;
        }
        Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"),
                getString(dimObj, "membermodel"));
        dim.setId(dimObj.getLong("id"));
        return dim;
    }

    /**
     * A template model's dimension as a sheet dimension.
     */
    public static IDimension toIDimension(kd.fi.bcm.business.scheme.Dimension dimension) {
        if (dimension == null) {
            return null;
        }
        Dimension dim = new Dimension(dimension.getName(), dimension.getNumber(),
                dimension.getMemberEntityNumber());
        dim.setId(dimension.getId());
        return dim;
    }

    /**
     * The dimension of a cached member tree node. The node keeps only the dimension's id, number
     * and member tree, so the number stands for the name too.
     */
    public static IDimension toIDimension(SimpleIDNumberTreeNode node) {
        if (node == null) {
            return null;
        }
        Dimension dim = new Dimension(node.getDimNumber(), node.getDimNumber(), node.getEntity());
        dim.setId(node.getDimId());
        return dim;
    }

    /**
     * A template member as a sheet member of the dimension.
     */
    public static IDimMember toDimMember(Member member, IDimension dim) {
        DimMember m = new DimMember(member.getName(), member.getNumber(), "", dim);
        m.setId(member.getId());
        return m;
    }

    /**
     * A member row (id, number, name and, where the tree has it, simplename) as a sheet member of
     * the dimension.
     */
    public static IDimMember toDimMember(DynamicObject member, IDimension dim) {
        String simpleName = getString(member, "simplename");
        DimMember m = new DimMember(member.getString("name"), member.getString("number"),
                simpleName == null ? "" : simpleName, dim);
        m.setId(member.getLong("id"));
        return m;
    }

    /**
     * A cached member tree node as a sheet member of the dimension.
     */
    public static IDimMember toDimMember(SimpleIDNumberTreeNode member, IDimension dim) {
        DimMember m = new DimMember(member.getName(), member.getNumber(), "", dim);
        m.setId(member.getId());
        return m;
    }

    /** A member of the model's member tree as a sheet member of the dimension. */
    public static IDimMember toDimMember(IDNumberTreeNode member, IDimension dim) {
        DimMember m = new DimMember(member.getName(), member.getNumber(), "", dim);
        m.setId(member.getId());
        return m;
    }

    private static String getString(DynamicObject obj, String prop) {
        if (!obj.containsProperty(prop)) {
            return null;
        }
        Object value = obj.get(prop);
        return value == null ? null : value.toString();
    }
}
