// Stand-in for the host platform's role edit form plugin (kd.bos permission), written from its callers.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RoleEditNewPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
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
