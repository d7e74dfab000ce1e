package kd.fi.bcm.formplugin.tree.datatrace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * The scheme tree of the worksheet data trace: a root with one node per data trace scheme
 * (bcm_datatracescheme rows with id, number, name and isdefault), in the order of the rows.
 */
public class DataTraceSchemeTreeBuilder {

    private DataTraceSchemeTreeBuilder() {
    }

    public static AbstractTreeNode<Object> buildSchemeTree(DynamicObjectCollection schemes) {
        DataTraceSchemeTreeNode root = new DataTraceSchemeTreeNode("0", "", "", false);
        for (DynamicObject scheme : schemes) {
            root.addChild(new DataTraceSchemeTreeNode(scheme.getString("id"), scheme.getString("name"),
                    scheme.getString("number"), scheme.getBoolean("isdefault")));
        }
        return root;
    }
}
