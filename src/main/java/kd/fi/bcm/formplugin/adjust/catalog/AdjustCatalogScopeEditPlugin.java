/*
 * Edits an adjustment template catalog whose entry grid holds, for each row, a set of dimension
 * member ranges under fixed column keys. Each row keeps the same selection in two forms: a display
 * string in each column cell, and a serialized "scopecache" map from column key to a list of
 * member maps (id, scope, number, name, pid). After binding, initCellValue rebuilds both forms
 * from the stored subentryentity rows. Clicking a cell opens a modal member picker seeded from the
 * cache, closedCallBack writes the picked rows back to the cell and the cache, and clearing a cell
 * drops that column from the cache. Before saving, checkBeforeSave rebuilds subentryentity from
 * the cache, so the cache is what gets persisted.
 */
package kd.fi.bcm.formplugin.adjust.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.template.TemplateCatalogEditPlugin;

public class AdjustCatalogScopeEditPlugin extends TemplateCatalogEditPlugin {

    /**
     * Column keys of the entry grid that hold member selections. The same list drives click
     * registration, change handling and cell rebuilding, and each key is also checked against
     * SchemeContext's field map, so a column the model has no dimension for is skipped.
     */
    private static final List<String> columns = Arrays.asList("account", "changetype", "audittrail",
            "mycompany", "internalcompany", "multigaap", "datasort", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers a click listener on each column so that clicking a cell opens the member
        // picker in click().
        addClickListeners(columns.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new catalog has no saved subentries yet, so only column visibility and headers are set
        // up here.
        initEntryEntity();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initEntryEntity();
        // Headers and visibility are set first, then cells and caches are filled from the stored
        // subentries.
        initCellValue();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object catcalogType = map.get("catcalogType");
        Object objParent = map.get("parent");
        // Root check: parent must be the string "0", and the catalog type must equal the
        // adjustment catalog type as text, ignoring case; a missing type becomes "null" and fails.
        // For this root node the number is locked, and the row edit buttons are enabled only for a
        // model manager.
        if ("0".equals(objParent) && (TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").equalsIgnoreCase(catcalogType + "")) {
            this.getView().setEnable(Boolean.FALSE, "number");
            boolean modelManager = MemberPermHelper.isModelManager(Long.valueOf((String) getModelId()));
            this.getView().setEnable(modelManager, "addrow", "copyrow", "delrow", "moveentryup", "moveentrydown");
        }
        // Only a saved catalog has a primary key to look up its permission class link by.
        if (this.getModel().getDataEntity().getPkValue() != null) {
            QFBuilder range = new QFBuilder("model", "=", Long.valueOf((String) getModelId())).add("entityid", "=", this.getModel().getDataEntity().getPkValue()).and("entityname", "=", "bcm_templatecatalog");
            DynamicObject permClassDyn = BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
            if (permClassDyn != null) {
                // Shows the linked permission class; when no link record exists, the field keeps
                // whatever value it already had.
                this.getModel().setValue("permclass", permClassDyn.get("permclass.id"));
            }
        }
    }


    @Override
    protected DynamicObject saveCatalogPermClass(DynamicObject dyn) {
        QFBuilder range = new QFBuilder("model", "=", dyn.getLong("model.id"));
        range.add("entityname", "=", "bcm_templatecatalog");
        range.add("entityid", "=", dyn.getPkValue());
        DynamicObject oldPermClassDyn = BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
        if (dyn.get("permclass") == null) {
            if (oldPermClassDyn != null) {
                DeleteServiceHelper.delete(oldPermClassDyn.getDynamicObjectType(), new Object[]{oldPermClassDyn.getPkValue()});
            }
        } else {
            DynamicObject newPermClassDyn = BusinessDataServiceHelper.loadSingle("bcm_permclass_entity", "permclass.id,entityname,permclass", range.toArray());
            if (newPermClassDyn == null) { // 新增权限
                newPermClassDyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                newPermClassDyn.set("entityname", "bcm_templatecatalog");
                newPermClassDyn.set("model", dyn.getLong("model.id"));
                newPermClassDyn.set("entityid", dyn.getLong("id"));
            }
            // Set for both found and newly created links, then saved in a single call.
            newPermClassDyn.set("permclass", dyn.get("permclass"));
            SaveServiceHelper.save(new DynamicObject[]{newPermClassDyn});
        }
        return oldPermClassDyn;
    }

    /**
     * 初始化单元格显示
     */
    private void initCellValue() {
        // Does nothing when there are no entry rows. For each row it reads the stored subentries
        // and derives each column's display text and cache list from them.
        DynamicObjectCollection dyns = getModel().getEntryEntity("entryentity");
        if (!dyns.isEmpty()) {
            //查询自定义属性的名称，用于显示自定义属性的名称
            Map<Long, String> propNameMap = QueryServiceHelper.query("bcm_definedproperty", "id, number, name, dimension.number",
                            new QFilter[]{new QFilter("model", "=", LongUtil.toLong(getModelId()))}).stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
            // The field map turns a column key into a key of the dimension map; only columns
            // present in the field map are filled.
            SchemeContext ctx = new SchemeContext(LongUtil.toLong(getModelId()));
            // The writes below sit between beginInit and endInit, and the changed flag is cleared
            // at the end, so filling the display cells is not treated as a user edit.
            getModel().beginInit();
            for (int index = 0; index < dyns.size(); index++) {
                DynamicObject dyn = dyns.get(index);
                // A fresh cache for every row, which replaces the row's stored scopecache; a row
                // with no matching subentries still gets one key per model column, each mapped to
                // an empty list.
                Map<String, List<Map<String, String>>> scopeCache = new HashMap<>(16);
                DynamicObjectCollection subDyns = dyn.getDynamicObjectCollection("subentryentity");
                for (String column : columns) {
                    if (ctx.getFieldMap().containsKey(column)) {
                        StringBuilder sb = new StringBuilder();
                        List<Map<String, String>> list = new ArrayList<>(16);
                        Dimension dimension = ctx.getDimensionMap().get(ctx.getFieldMap().get(column));
                        // Subentries are grouped under a column by matching the column dimension's
                        // id with the subentry's dimension id.
                        subDyns.stream().filter(subDyn -> dimension.getId().equals(subDyn.getLong("dimension.id"))).forEach(subDyn -> {
                            String pid, memberName;
                            // A defined property value is shown as "property name:value name"
                            // through propNameMap, for example "Region:East", and pid carries the
                            // property id; checkBeforeSave later reads a non-empty pid to restore
                            // this classtype.
                            if ("bcm_definedpropertyvalue".equals(subDyn.getString("classtype"))) {
                                //自定义属性值的显示处理
                                IDNumberTreeNode cusNode = MemberReader.findMemberById(LongUtil.toLong(getModelId()), "bcm_definedpropertyvalue", subDyn.getLong("member.id"));
                                pid = cusNode.getProperty("property.id").toString();
                                memberName = propNameMap.get(LongUtil.toLong(pid)) + ":" + cusNode.getName();
                            } else {
                                // An empty pid marks an ordinary dimension member, which
                                // checkBeforeSave saves with the dimension's own entity type.
                                memberName = subDyn.getString("member.name");
                                pid = "";
                            }
                            Map<String, String> map = new HashMap<>(16);
                            map.put("id", subDyn.getString("member.id"));
                            map.put("scope", subDyn.getInt("scope") + "");
                            map.put("number", subDyn.getString("member.number"));
                            map.put("name", memberName);
                            map.put("pid", pid);
                            // Scope VALUE_10 shows just the name; any other scope adds its range
                            // name after it. For example, member A with VALUE_10 and member B with
                            // another scope give "A,B,<range name>" once the trailing comma is
                            // trimmed.
                            if (subDyn.getInt("scope") == RangeEnum.VALUE_10.getValue()) {
                                sb.append(memberName).append(',');
                            } else {
                                sb.append(memberName).append(',').append(RangeEnum.getRangeByVal(subDyn.getInt("scope")).getName()).append(',');
                            }
                            list.add(map);
                        });
                        String sbStr = "";
                        // Drops the trailing comma; a column with no members gets an empty string.
                        if (sb.length() > 0) {
                            sbStr = sb.substring(0, sb.length() - 1);
                        }
                        getModel().setValue(column, sbStr, index);
                        scopeCache.put(column, list);
                    }
                }
                // Serialized with ObjectSerialUtil, and read back as a String by the other
                // handlers through deSerializedBytes.
                getModel().setValue("scopecache", ObjectSerialUtil.toByteSerialized(scopeCache), index);
            }
            getModel().endInit();
            // Refreshes the grid so the rebuilt cell texts become visible.
            this.getView().updateView("entryentity");
            getModel().setDataChanged(false);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (columns.contains(key)) {
            int selRowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || Objects.equals("", newValue)) {
                String scopecacheStr = (String) getModel().getValue("scopecache", selRowIndex);
                if (StringUtils.isNotEmpty(scopecacheStr)) {
                    // The cache rewrite is bracketed by beginInit and endInit, like the other
                    // derived writes.
                    getModel().beginInit();
                    Map<String, List<Map<String, String>>> scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
                    scopeCache.remove(key);
                    getModel().setValue("scopecache", ObjectSerialUtil.toByteSerialized(scopeCache), selRowIndex);
                    getModel().endInit();
                }
            }
        }
    }


    @Override
    protected boolean checkBeforeSave() {
        if (!super.checkBeforeSave()) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            Object catcalogType = params.get("catcalogType");
            Object objParent = params.get("parent");
            if ("0".equals(objParent) && (TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").equalsIgnoreCase(catcalogType + "")) {
                this.getModel().setValue("name", ResManager.loadKDString("模板分类", "TemplateCatalogEditPlugin_1", "fi-bcm-formplugin"));
            }
            SchemeContext ctx = new SchemeContext(LongUtil.toLong(getModelId()));
            DynamicObjectCollection dyns = getModel().getEntryEntity("entryentity");
            if (dyns != null && !dyns.isEmpty()) {
                for (int index = 0; index < dyns.size(); index++) {
                    DynamicObject dyn = dyns.get(index);
                    Dimension accountDim = ctx.getDimensionMap().get(ctx.getFieldMap().get("account"));
                    if (StringUtils.isEmpty(dyn.getString("account"))) {
                        // The reported row number is index + 1, so the first row is shown as row
                        // 1.
                        getView().showErrorNotification(String.format(ResManager.loadKDString("有效维度组合第%1$s行“%2$s”维度成员不能为空。", "TemplateCatalogEditPlugin_5", "fi-bcm-formplugin"), index + 1, accountDim.getName()));
                        return true;
                    }
                    DynamicObjectCollection subDyns = dyn.getDynamicObjectCollection("subentryentity");
                    // Cleared first, so a row whose cache is empty ends up with no subentries at
                    // all.
                    subDyns.clear();
                    String scopecacheStr = dyn.getString("scopecache");
                    if (StringUtils.isNotEmpty(scopecacheStr)) {
                        Map<String, List<Map<String, String>>> scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
                        scopeCache.forEach((key, list) -> {
                            // Each cache key is turned into its dimension through the field map,
                            // and the subentry gets a bcm_dimension object that carries only that
                            // dimension's id.
                            Dimension dimension = ctx.getDimensionMap().get(ctx.getFieldMap().get(key));
                            DynamicObject dimDyn = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
                            dimDyn.set("id", dimension.getId());
                            list.forEach((map) -> {
                                DynamicObject subDyn = subDyns.addNew();
                                subDyn.set("dimension", dimDyn);
                                //自定义属性的保存处理
                                String classtype = StringUtils.isEmpty(map.get("pid")) ? dimension.getEntity() : "bcm_definedpropertyvalue";
                                subDyn.set("classtype", classtype);
                                DynamicObject memDyn = BusinessDataServiceHelper.newDynamicObject(classtype);
                                memDyn.set("id", LongUtil.toLong(map.get("id")));
                                subDyn.set("member", memDyn);
                                subDyn.set("scope", map.get("scope"));
                                // Every rebuilt subentry gets applytype "0".
                                subDyn.set("applytype", "0");
                            });
                        });
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (columns.contains(key)) {
            SchemeContext ctx = new SchemeContext(LongUtil.toLong(getModelId()));
            if (ctx.getFieldMap().containsKey(key)) {
                Dimension dimension = ctx.getDimensionMap().get(ctx.getFieldMap().get(key));
                if (dimension == null) {
                    return;
                }
                FormShowParameter para = new FormShowParameter();
                if ("internalcompany".equals(key)) {
                    para.setFormId("bcm_mulmemberf7_tem_ic");
                } else {
                    para.setFormId("bcm_mulmemberf7base_tem");
                }
                para.getOpenStyle().setShowType(ShowType.Modal);
                // The model id is put in the page cache under KEY_MODEL_ID, where the picker can
                // read it.
                getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
                Map<String, Object> params = new HashMap<>(16);
                params.put("dimension", dimension.getSeq() + "");
                params.put("sign", key);
                // Only scopes 10 and 90 are offered in the picker.
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90}));
                para.setCustomParams(params);
                para.setCaption(dimension.getName());
                EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
                // Needs at least one selected row; the first selected row is the one being edited.
                int selRowIndex = entryentity.getSelectRows()[0];
                String scopecacheStr = (String) getModel().getValue("scopecache", selRowIndex);
                // Removed before the optional put, so a list left from an earlier click is not
                // shown for a column that has no cached list.
                getPageCache().remove(key);
                if (StringUtils.isNotEmpty(scopecacheStr)) {
                    Map<String, List<Map<String, String>>> scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
                    if (scopeCache.get(key) != null) {
                        getPageCache().put(key, SerializationUtils.toJsonString(scopeCache.get(key)));
                    }
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                para.setCloseCallBack(closeCallBack);
                getView().showForm(para);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        //这里需要用  closedCallBackEvent.getActionId() 来区分是哪个子页面传递过来的
        String key = closedCallBackEvent.getActionId();
        if (columns.contains(key)) {
            SchemeContext ctx = new SchemeContext(LongUtil.toLong(getModelId()));
            if (ctx.getFieldMap().containsKey(key)) {
                EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
                // Writes to the row selected when the picker closes, as click() did when it
                // opened.
                int selRowIndex = entryentity.getSelectRows()[0];
                DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                Map<String, List<Map<String, String>>> scopeCache = new HashMap<>(16);
                // An empty selection leaves both the cell and the cache unchanged, so a column can
                // only be cleared by editing the cell, which propertyChanged handles.
                if (!doc.isEmpty()) {
                    for (int i = 0; i < doc.size(); i++) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put("id", doc.get(i).get(4).toString());
                        //这个是范围
                        map.put("scope", doc.get(i).get(5).toString());
                        map.put("number", doc.get(i).get(2).toString());
                        map.put("name", doc.get(i).get(3).toString());
                        map.put("pid", doc.get(i).getString(6));
                        if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                            sb.append(doc.get(i).get(3)).append(',');
                        } else {
                            sb.append(doc.get(i).get(3)).append(',').append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                        }
                        list.add(map);
                    }
                    String sbStr = "";
                    if (sb.length() > 0) {
                        sbStr = sb.substring(0, sb.length() - 1);
                    }
                    this.getModel().setValue(key, sbStr, selRowIndex);
                    String scopecacheStr = (String) getModel().getValue("scopecache", selRowIndex);
                    if (StringUtils.isNotEmpty(scopecacheStr)) {
                        // Starts from the existing cache so the other columns' lists are kept;
                        // only this key is replaced.
                        scopeCache = (Map<String, List<Map<String, String>>>) ObjectSerialUtil.deSerializedBytes(scopecacheStr);
                    }
                    scopeCache.put(key, list);
                    getModel().setValue("scopecache", ObjectSerialUtil.toByteSerialized(scopeCache), selRowIndex);
                }
            }
        }
    }

    /**
     * Shows mycompany, datasort, multigaap and dim1 to dim6 only when the model's field map has
     * them, and titles each visible dim column with its dimension's name. Columns such as account
     * are left as they are.
     */
    private void initEntryEntity() {
        SchemeContext ctx = new SchemeContext(LongUtil.toLong(getModelId()));
        this.getView().setVisible(ctx.getFieldMap().containsKey("mycompany"), "mycompany");
        this.getView().setVisible(ctx.getFieldMap().containsKey("datasort"), "datasort");
        this.getView().setVisible(ctx.getFieldMap().containsKey("multigaap"), "multigaap");
        // Covers dim1 through dim6 inclusive.
        for (int i = 1; i <= 6; i++) {
            boolean isExitDim = ctx.getFieldMap().containsKey("dim" + i);
            this.getView().setVisible(isExitDim, "dim" + i);
            if (isExitDim) {
                ((EntryGrid)this.getControl("entryentity")).setColumnProperty("dim" + i, "header", new LocaleString(ctx.getDimensionMap().get(ctx.getFieldMap().get("dim" + i)).getName()));
            }
        }
    }
}
