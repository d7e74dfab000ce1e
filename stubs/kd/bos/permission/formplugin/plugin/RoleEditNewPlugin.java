// Stand-in for the host platform's role edit form plugin (kd.bos permission), written from its callers.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RoleEditNewPlugin extends AbstractBillPlugIn {

    /** The page's function-permission tree: a node "entity|permitem" per permission item of each entity object. */
    private static final String FUNC_TREE = "tree_funcperm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initializeDataPermCache();
        fillFunctionTree();
    }

    /** The tree (when the layout has one) offers the permission items of the entity objects; the role's own are ticked. */
    private void fillFunctionTree() {
        Control control = getView().getControl(FUNC_TREE);
        if (!(control instanceof TreeView)) {
            return;
        }
        TreeView tree = (TreeView) control;
        Map<String, String> held = SerializationUtils.fromJsonString(getPageCache().get("nodeMap$tree_funcperm"), Map.class);
        List<TreeNode> ticked = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject",
                "id,name,permitems.permitem.id as permitemid,permitems.permitem.name as permitemname", new QFilter[0])) {
            if (row.getString("permitemid") == null || row.getString("permitemid").isEmpty()) {
                continue;
            }
            TreeNode node = new TreeNode(null, row.getString("id") + "|" + row.getString("permitemid"),
                    row.getString("name") + ": " + row.getString("permitemname"));
            tree.addNode(node);
            if (held.containsKey(node.getId())) {
                ticked.add(node);
            }
        }
        tree.checkNodes(ticked);
    }

    /** A saved role keeps the function permissions ticked in the tree (perm_roleperm), as the host's role save does. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Control control = getView().getControl(FUNC_TREE);
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()
                || !(control instanceof TreeView)) {
            return;
        }
        Object roleId = getModel().getDataEntity().getPkValue();
        DynamicObject[] stored = BusinessDataServiceHelper.load("perm_roleperm", "id,roleid,roleperm.bizapp,roleperm.entity,roleperm.permitem",
                new QFilter[] {new QFilter("roleid", "=", roleId)});
        DynamicObject perm = stored.length > 0 ? stored[0] : BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        perm.set("roleid", roleId);
        DynamicObjectCollection rows = perm.getDynamicObjectCollection("roleperm");
        rows.clear();
        for (String nodeId : ((TreeView) control).getTreeState().getCheckedNodeIds()) {
            String[] parts = nodeId.split("\\|");
            DynamicObject row = rows.addNew();
            row.set("bizapp", getView().getFormShowParameter().getAppId());
            row.set("entity", BusinessDataServiceHelper.loadSingle(parts[0], "bos_entityobject"));
            row.set("permitem", BusinessDataServiceHelper.loadSingle(parts[1], "perm_permitem"));
        }
        SaveServiceHelper.save(new DynamicObject[] {perm});
        initializeDataPermCache();
    }

    /** The role's function permissions ("entity|permitem" to item name) into page cache "nodeMap$tree_funcperm". */
    protected void initializeDataPermCache() {
        Map<String, String> nodes = new LinkedHashMap<>();
        Object roleId = getModel().getDataEntity().getPkValue();
        for (DynamicObject row : QueryServiceHelper.query("perm_roleperm",
                "roleperm.entity.number as entitynumber,roleperm.permitem.id as permitemid,roleperm.permitem.name as permitemname",
                new QFilter[] {new QFilter("roleid", "=", roleId)})) {
            nodes.put(row.getString("entitynumber") + "|" + row.getString("permitemid"), row.getString("permitemname"));
        }
        getPageCache().put("nodeMap$tree_funcperm", SerializationUtils.toJsonString(nodes));
    }
}
