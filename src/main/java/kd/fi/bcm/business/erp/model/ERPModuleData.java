package kd.fi.bcm.business.erp.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;

/**
 * Where the rows of one two-tier ERP module come from: the catalog tree on the left of the module
 * page (rows id, number, name, parent) and the module's rows under the chosen catalogs.
 */
public class ERPModuleData {

    private final ERPModuleEnum module;
    /** The catalog entity of the left tree; null when the tree lists the model's dimensions. */
    private final String catalogEntity;
    /** The field of the module's rows that points at their catalog. */
    private final String catalogField;
    private final String rootName;

    public ERPModuleData(ERPModuleEnum module, String catalogEntity, String catalogField, String rootName) {
        this.module = module;
        this.catalogEntity = catalogEntity;
        this.catalogField = catalogField;
        this.rootName = rootName;
    }

    /** Gives the root of the left tree its text. */
    public void setRootName(TreeNode root) {
        root.setText(rootName);
    }

    /** Narrows the catalog query (the model filter is set by the caller). */
    public void addCatalogSpecialFilter(QFilter qFilter) {
        if (catalogEntity == null) {
            return;
        }
        if ("bcm_templatecatalog".equals(catalogEntity)) {
            // report templates hang on the report catalogs only
            qFilter.and("catalogtype", "=", "0");
        }
    }

    /** The rows of the left tree: id, number, name and parent id ("0" for a top node). */
    public DynamicObjectCollection getTreeData(QFilter qFilter) {
        if (catalogEntity != null) {
            return QueryServiceHelper.query(catalogEntity, "id,number,name,parent", qFilter.toArray(), "number");
        }
        DynamicObjectType type = new DynamicObjectType("erp_module_tree");
        for (String field : new String[]{"id", "number", "name", "parent"}) {
            type.addProperty(new DynamicSimpleProperty(field, String.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        DynamicObject root = new DynamicObject(type);
        root.set("id", "0");
        root.set("number", "");
        root.set("name", rootName);
        root.set("parent", "");
        rows.add(root);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name", qFilter.toArray(), "dseq")) {
            DynamicObject row = new DynamicObject(type);
            row.set("id", dim.getString("id"));
            row.set("number", dim.getString("number"));
            row.set("name", dim.getString("name"));
            row.set("parent", "0");
            rows.add(row);
        }
        return rows;
    }

    /** Keeps the rows that hang on one of the catalogs (the focused node and all below it). */
    public void addDataSpecialFilter(QFilter qFilter, List<Long> catalogIds) {
        if (catalogField != null) {
            qFilter.and(catalogField, "in", catalogIds);
        }
    }

    /**
     * The module's rows (id and the module's fields); of a report template only its last version
     * (highest versionnumber of its group).
     */
    public DynamicObjectCollection getLastData(QFilter qFilter) {
        String fields = "id," + String.join(",", module.getProps());
        if (module != ERPModuleEnum.REPORT_TEMPLATE) {
            return QueryServiceHelper.query(module.getEntity(), fields, qFilter.toArray(), "number");
        }
        DynamicObjectCollection all = QueryServiceHelper.query(module.getEntity(), fields + ",group,versionnumber", qFilter.toArray(), "number");
        Map<Long, DynamicObject> last = new LinkedHashMap<>(all.size());
        for (DynamicObject row : all) {
            long group = row.getLong("group") == 0L ? row.getLong("id") : row.getLong("group");
            DynamicObject kept = last.get(group);
            if (kept == null || kept.getInt("versionnumber") < row.getInt("versionnumber")) {
                last.put(group, row);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        rows.addAll(new ArrayList<>(last.values()));
        return rows;
    }
}
