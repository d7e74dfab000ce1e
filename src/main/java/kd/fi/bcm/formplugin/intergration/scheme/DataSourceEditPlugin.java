/*
 * Backs the edit form of an integration data source and keeps its field grid "entryentity" in step
 * with the source it points at. Page parameters prefill the header from an isc_metadata_schema
 * record or a scmc_report_conf record. The sync button then rebuilds one grid row per source
 * field, and errors end in a failed sync status. For a report, the report form's own fields are
 * merged with the configured columns, and base-data fields are expanded into .number, .name and
 * related child paths. Grid events link each row to a sub-item, open a join-field picker, or open
 * the referenced schema's data source page with this record as parent. Saving needs a name and is
 * logged against the record's model.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.datasource.DatasourceCatalogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Form plugin for the data source edit page; it also handles grid hyperlink and cell clicks and
 * writes operation logs through IOperationLog.
 */
public class DataSourceEditPlugin extends AbstractBasePlugIn implements HyperLinkClickListener, CellClickListener, IOperationLog {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);
    private static final String ctl_entryentity = "entryentity";
    private static final String REPORT_ENTITY = "scmc_report_conf";
    /**
     * Simple type names that mark a report field as a measure; isMeasure compares them ignoring
     * case, so a "BigDecimal" property type matches "Bigdecimal".
     */
    private static final Set<String> measureSet = Sets.newHashSet("Bigdecimal", "Long", "Integer", "Double");
    /**
     * Keys of report-form fields that buildFormField skips, so these never become grid rows.
     */
    private static final Set<String> ignoreNumber = Sets.newHashSet("linetype", "showkeycols", "showqtycols", "sumkeycols", "showtotalqty","isanalysis");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initData only fills anything when the page was opened with a joinId parameter.
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar clicks, including btn_sync, to itemClick.
        this.addItemClickListeners("toolbarap");
        EntryGrid eg = this.getView().getControl(ctl_entryentity);
        // Grid hyperlinks go to hyperLinkClick and cell clicks to cellClick, which opens the
        // join-field picker.
        eg.addHyperClickListener(this);
        eg.addCellClickListener(this);
        // itemClick stores "syncField" after a sync. When listeners are registered again, the view
        // is refreshed once and the flag is removed so the refresh does not repeat.
        if (getPageCache().get("syncField") != null) {
            getView().updateView();
            getPageCache().remove("syncField");
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid grid = getControl(ctl_entryentity);
        // Each grid row passes through packageData before it is sent to the client, which lets
        // display defaults be set per row.
        grid.addPackageDataListener(this::packageData);
    }

    public void packageData(PackageDataEvent event) {
        // An empty sub-item type is shown as bcm_bdconfig, the same default that the sync methods
        // write for non-reference rows.
        String subitemtype = event.getRowData().getString("subitemtype");
        if (StringUtils.isEmpty(subitemtype)) {
            event.getRowData().set("subitemtype", "bcm_bdconfig");
        }
        DynamicObject model = this.getView().getModel().getDataEntity();
        // When this data source has a saved parent (id above zero), the subitem cell is rendered
        // without a hyperlink, so hyperLinkClick cannot open a further level from a child source.
        if (model.getDynamicObject("parent") != null && model.getDynamicObject("parent").getLong("id") > 0L) {
            event.getNoLinkKey().add("subitem");
        }
    }

    /**
     * 增行：数据自动初始化
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // joinId is the id of the schema or report configuration to copy from. Without it the form
        // stays blank and the other parameters are not read.
        Object iscschemeIdParam = customParams.get("joinId");
        if (iscschemeIdParam == null) {
            return;
        }
        Long iscschemeId = Long.parseLong(iscschemeIdParam.toString());
        // Once joinId is present, catelogId, parentId and catalogEnum must also be present,
        // because each is converted with toString.
        Long catelogId = Long.parseLong(customParams.get("catelogId").toString());
        Long parentId = Long.parseLong(customParams.get("parentId").toString());
        IDataModel model = this.getView().getModel();
        String catalogEnum = customParams.get("catalogEnum").toString();
        if (DatasourceCatalogEnum.CUSTOM.getNumber().equals(catalogEnum)) {
            DynamicObject iscSchema = BusinessDataServiceHelper.loadSingle(iscschemeId, "isc_metadata_schema");
            // A schema whose type is "ENTITY" becomes type "1"; any other schema type becomes "2".
            model.setValue("type", "ENTITY".equals(iscSchema.getString("type")) ? "1" : "2");
            model.setValue("catalog", catelogId);
            model.setValue("number", iscSchema.getString("number"));
            model.setValue("name", iscSchema.getString("full_name"));
            model.setValue("tablename", iscSchema.getString("table_name"));
            model.setValue("cusname", iscSchema.getString("name"));
            // The schema link stored here is what syncField later reloads to rebuild the grid.
            model.setValue("iscschema", iscSchema.getLong("id"));
        }
        if (DatasourceCatalogEnum.FAST_REPORT.getNumber().equals(catalogEnum)) {
            DynamicObject conf = BusinessDataServiceHelper.loadSingle(iscschemeId, REPORT_ENTITY);
            model.setValue("catalog", catelogId);
            model.setValue("number", conf.getString("number"));
            model.setValue("name", conf.getString("name"));
            DynamicObject fastReport = conf.getDynamicObject("report");
            // A configuration without a report leaves tablename empty instead of failing.
            model.setValue("tablename", fastReport == null ? "" : fastReport.getString("number"));
        }

        //设置父数据源
        model.setValue("parent", parentId);

        //锁定基础字段
        getView().setEnable(false, "type", "catalog", "number", "name", "tablename", "synstatus");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_sync":
                // 同步schema表对应字段
                try {
                    // The catalog's long number decides the sync path: any long number starting
                    // with the fast-report catalog number rebuilds from the report configuration,
                    // and all others rebuild from the schema.
                    DynamicObject catalog = (DynamicObject) getView().getModel().getValue("catalog");
                    if (!catalog.getString("longnumber").startsWith(DatasourceCatalogEnum.FAST_REPORT.getNumber())) {
                        syncField();
                    } else {
                        syncReportField();
                    }
                    // Status "2" marks a finished sync. Any Throwable, including a missing catalog
                    // or source record, is caught and recorded as "3" instead of reaching the user
                    // as an error.
                    getModel().setValue("synstatus", "2");
                } catch (Throwable e) {
                    getModel().setValue("synstatus", "3");
                    log.error("syncField error:", e);
                }
                getView().updateView();
                //标记已同步，注册监听时刷新视图
                getPageCache().put("syncField", "");
                break;
            default:
                break;
        }
    }

    /**
     * 同步报表字段。
     */
    private void syncReportField() {
        // The report configuration is found again by this source's number, which initData copied
        // from it, and only a configuration with status "1" qualifies.
        String joinNumber = (String) getView().getModel().getValue("number");
        QFilter qFilter = new QFilter("number", "=", joinNumber).and(new QFilter("status", "=", "1"));
        DynamicObject iscSchema = BusinessDataServiceHelper.loadSingle(REPORT_ENTITY, new QFilter[]{qFilter});
        //报表基本信息的字段集合。
        DynamicObjectCollection properties = iscSchema.getDynamicObjectCollection("colsentry");
        // The same data entity that backs the grid, so its row count shows how many rows must be
        // added or removed.
        DynamicObject dataEntity = getModel().getDataEntity(true);

        //当前分录结构
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");

        //拿到底表的结构信息
        MainEntityType filedEntityType = EntityMetadataCache.getDataEntityType(iscSchema.getDynamicObject("repo").getString("number"));
        Map<String, IDataEntityProperty> allFields = filedEntityType.getAllFields();

        List<Map<String, String>> fieldLists = Lists.newArrayListWithCapacity(16);
        Set<String> existNumber = Sets.newHashSetWithExpectedSize(16);
        // Report-form fields are gathered first, so when a configured column has the same key as a
        // form field, the configured column is the one skipped in existNumber.
        buildFormField(iscSchema, fieldLists, existNumber);
        buildConfigField(properties, allFields, fieldLists, existNumber);

        // The grid is resized to the field count before values are written. For example, 4 rows
        // and 9 fields adds 5 rows, while 12 rows and 9 fields deletes 3 rows from the end.
        int count = fieldLists.size();
        if (dynamicObjectCollection.size() < count) {
            this.getModel().batchCreateNewEntryRow("entryentity", count - dynamicObjectCollection.size());
        } else if (dynamicObjectCollection.size() > count) {
            int size = dynamicObjectCollection.size() - count;
            for (int i = 0; i < size; i++) {
                this.getModel().deleteEntryRow("entryentity", dynamicObjectCollection.size() - 1);
            }
        }

        for (int i = 0; i < fieldLists.size(); i++) {
            String type = fieldLists.get(i).get("type");
            // For base-data rows simpcode receives the base entity id from tableName; for plain
            // fields that entry is absent, so simpcode is set to null.
            this.getModel().setValue("field", fieldLists.get(i).get("number"), i);
            this.getModel().setValue("simpcode", fieldLists.get(i).get("tableName"), i);
            this.getModel().setValue("itemname", fieldLists.get(i).get("name"), i);
            this.getModel().setValue("datatype", type, i);
            this.getModel().setValue("basedata", "0", i);
            this.getModel().setValue("subitem", null, i);
            // Report rows always get the bcm_bdconfig sub-item type and no preset sub-item, unlike
            // schema REF rows in syncField.
            this.getModel().setValue("subitemtype", "bcm_bdconfig", i);
            this.getModel().setValue("subitem", null, i);
            boolean isMeasure = isMeasure(type);
            // Measure is 1 only for the numeric types in measureSet. Base-data and string rows get
            // 0.
            this.getModel().setValue("measure", isMeasure ? 1 : 0, i);
        }
    }

    /**
     * Turns configured report columns into grid field maps, appended to fieldLists and
     * deduplicated by key through existNumber.
     */
    private void buildConfigField(DynamicObjectCollection properties, Map<String, IDataEntityProperty> allFields, List<Map<String, String>> fieldLists, Set<String> existNumber) {
        for (DynamicObject property : properties) {
            // Columns not flagged defshow are left out of the grid.
            if (!property.getBoolean("defshow")) {
                continue;
            }
            String number = property.getString("repo_col");
            // Set.add returns false for a key already taken by a form field or an earlier column,
            // so the first occurrence wins.
            if (!existNumber.add(number)) {
                continue;
            }
            Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
            String name = property.getString("colname");
            map.put("number", number);
            map.put("name", name);
            // repo_col must name a property of the repo entity, because its property type sets the
            // row's data type.
            IDataEntityProperty field = allFields.get(number);
            String type = getPropertyType(field);
            map.put("type", type);
            //关联属性。
            String refField = property.getString("showrefprops");
            // The map is added before tableName is filled in. Because the same map object is later
            // updated, the row still carries it, and this column's row comes before its .number
            // and .name rows.
            fieldLists.add(map);
            // "DynamicObject" is the simple type name of a reference to base data. Only such
            // columns get a base entity id and expanded sub-rows.
            if (type.equalsIgnoreCase("DynamicObject")) {
                String formId = "";
                if (field instanceof BasedataProp) {
                    formId = ((BasedataProp) field).getBaseEntityId();
                }
                if (field instanceof MulBasedataProp) {
                    formId = ((MulBasedataProp) field).getBaseEntityId();
                }
                map.put("tableName", formId);
                // 构造number和name对象
                buildNumberAndNameMap(fieldLists, number, name, existNumber, formId);
                if (StringUtils.isNotEmpty(refField)) {
                    // 父类对象，用于获取子类属性name, 且与父类number拼接。
                    Map<String, IDataEntityProperty> childFields = EntityMetadataCache.getDataEntityType(formId).getAllFields();
                    // showrefprops is a comma-separated list of property paths on the base entity.
                    // For example "B,C.D" adds a row for B and one for D reached through C.
                    String[] split = refField.split(",");
                    for (String s : split) {
                        buildChildField(s, childFields, fieldLists, number, name, formId, existNumber);
                    }
                }
            }

        }
    }

    /**
     * Adds one grid field map for every property of the report's own form except those in
     * ignoreNumber. The order follows the form metadata's field map.
     */
    private void buildFormField(DynamicObject iscSchema, List<Map<String, String>> fieldLists, Set<String> existNumber) {
        // 构造视图模型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(iscSchema.getDynamicObject("report").getString("number"));
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allFields.entrySet()) {
            String number = propertyEntry.getKey();
            if (ignoreNumber.contains(number) || !existNumber.add(number)) {
                continue;
            }
            Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
            IDataEntityProperty field = propertyEntry.getValue();
            String name = field.getDisplayName().getLocaleValue();
            String type = getPropertyType(field);
            map.put("number", number);
            map.put("name", name);
            map.put("type", type);
            // Here buildNumberAndNameMap runs before the field's own map is added, so in
            // report-form fields the .number and .name rows come before their parent row.
            if (type.equalsIgnoreCase("DynamicObject")) {
                String tableName = "";
                if (field instanceof BasedataProp) {
                    tableName = ((BasedataProp) field).getBaseEntityId();
                }
                if (field instanceof MulBasedataProp) {
                    tableName = ((MulBasedataProp) field).getBaseEntityId();
                }
                map.put("tableName", tableName);
                // 构造number和name对象
                buildNumberAndNameMap(fieldLists, number, name, existNumber, tableName);

            }
            fieldLists.add(map);
        }
    }

    /**
     * Reduces the property's type to its simple class name. For example, "class
     * java.math.BigDecimal" keeps the text after the last dot, "BigDecimal", which isMeasure and
     * the DynamicObject checks compare against.
     */
    public String getPropertyType(IDataEntityProperty field) {
        String type = field.getPropertyType().toString();
        type = type.substring(type.lastIndexOf(".") + 1);
        return type;
    }

    /**
     * Adds two string-typed rows for a base-data field, key+".number" and key+".name". For a field
     * "org" labelled "Org" these are "org.number" with label "Org_编码" and "org.name" with label
     * "Org_名称". Each is added only if its key is not already used.
     */
    private void buildNumberAndNameMap(List<Map<String, String>> fieldLists, String number, String name, Set<String> existNumber, String formId) {
        Map<String, String> numberMap = Maps.newHashMapWithExpectedSize(3);
        numberMap.put("number", number + ".number");
        numberMap.put("tableName", formId);
        numberMap.put("name", String.format(ResManager.loadKDString("%s_编码", "DataSourceListPlugin_18", "fi-bcm-formplugin", new Object[0]), name));
        numberMap.put("type", "String");
        if (existNumber.add(number + ".number")) {
            fieldLists.add(numberMap);
        }
        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(3);
        nameMap.put("number", number + ".name");
        nameMap.put("tableName", formId);
        nameMap.put("name", String.format(ResManager.loadKDString("%s_名称", "DataSourceListPlugin_19", "fi-bcm-formplugin", new Object[0]), name));
        nameMap.put("type", "String");
        if (existNumber.add(number + ".name")) {
            fieldLists.add(nameMap);
        }
    }

    /**
     * Case-insensitive membership test, since the type names in measureSet do not all match the
     * casing of class names.
     */
    private boolean isMeasure(String type) {
        for (String s : measureSet) {
            if (s.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves one showrefprops path against the base entity's fields and adds one row for its
     * last segment. Keys and labels build up along the path, while tableName stays the top-level
     * formId.
     */
    private void buildChildField(String number, Map<String, IDataEntityProperty> childFields, List<Map<String, String>> fieldLists, String parentNumber, String parentName, String formId, Set<String> existNumber) {
        if (StringUtils.isEmpty(number)) {
            return;
        }
        // A single segment is the end of the path. An unknown property or an already used key is
        // skipped without any message.
        if (!number.contains(".")) {
            IDataEntityProperty property = childFields.get(number);
            if (Objects.isNull(property)) {
                return;
            }
            if (!existNumber.add(parentNumber + "." + number)) {
                return;
            }
            Map<String, String> map = Maps.newHashMapWithExpectedSize(3);
            // With parentNumber "A" and segment "B", the row key is "A.B" and its label is the
            // parent name, "_", then B's display name.
            map.put("number", parentNumber + "." + number);
            map.put("name", parentName + "_" + property.getDisplayName().getLocaleValue());
            String type = getPropertyType(property);
            map.put("type", type);
            map.put("tableName", formId);
            fieldLists.add(map);
            return;
        }

        //parentNumber(A.B, A.c), childFields(B.D, C.效果)
        int i = number.indexOf(".");
        //B, C.效果
        String baseData = number.substring(0, i);
        //D
        String property = number.substring(i + 1);
        // For "C.D", C must be a field of the current entity. It is cast to BasedataProp, and D is
        // resolved in C's base entity with the key prefix "A.C".
        IDataEntityProperty currentProperty = childFields.get(baseData);
        if (currentProperty == null) {
            return;
        }
        buildChildField(property, EntityMetadataCache.getDataEntityType(((BasedataProp) currentProperty).getBaseEntityId()).getAllFields(), fieldLists, parentNumber + "." + baseData, parentName + "_" + currentProperty.getDisplayName().getLocaleValue(), formId, existNumber);
    }

    /**
     * Rebuilds the grid from the property entries of the schema that initData stored in iscschema,
     * with one row per property in schema order.
     */
    private void syncField() {
        IDataModel model = this.getView().getModel();
        DynamicObject iscschema = (DynamicObject) model.getValue("iscschema");
        // The schema is loaded again by id so that the grid reflects its current property list
        // rather than the copy held in the model.
        DynamicObject iscSchema = BusinessDataServiceHelper.loadSingle(iscschema.getLong("id"), "isc_metadata_schema");
        DynamicObjectCollection properties = iscSchema.getDynamicObjectCollection("prop_entryentity");
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // Row counts are aligned as in syncReportField: missing rows are added at the end and
        // surplus rows are removed from the end.
        if (dynamicObjectCollection.size() < properties.size()) {
            this.getModel().batchCreateNewEntryRow("entryentity", properties.size() - dynamicObjectCollection.size());
        } else if (dynamicObjectCollection.size() > properties.size()) {
            int size = dynamicObjectCollection.size() - properties.size();
            for (int i = 0; i < size; i++) {
                this.getModel().deleteEntryRow("entryentity", dynamicObjectCollection.size() - 1);
            }
        }
        for (int i = 0; i < properties.size(); i++) {
            // For schema sources both field and simpcode take the property name.
            this.getModel().setValue("field", properties.get(i).getString("prop_name"), i);
            this.getModel().setValue("simpcode", properties.get(i).getString("prop_name"), i);
            this.getModel().setValue("itemname", properties.get(i).getString("prop_label"), i);
            this.getModel().setValue("datatype", properties.get(i).getString("data_type"), i);
            this.getModel().setValue("basedata", "0", i);
            this.getModel().setValue("subitem", null, i);
            // A REF property points to another schema by number. The row links to that schema's id
            // and is marked preset "1", so initItemBind will not offer a join picker for it.
            if ("REF".equals(properties.get(i).getString("data_type"))) {
                String str_schema = properties.get(i).getString("data_schema");
                DynamicObject data_schema = QueryServiceHelper.queryOne("isc_metadata_schema", "id", new QFilter[]{new QFilter("number", "=", str_schema)});
                this.getModel().setValue("subitemtype", "isc_metadata_schema", i);
                // queryOne returns the first matching schema, and its id becomes the row's
                // sub-item.
                this.getModel().setValue("subitem", data_schema.getLong("id"), i);
                this.getModel().setValue("preset", "1", i);
            } else {
                this.getModel().setValue("subitemtype", "bcm_bdconfig", i);
                this.getModel().setValue("subitem", null, i);
            }
            // Schema rows are never treated as measures, whatever their data type.
            this.getModel().setValue("measure", "0", i);
        }
    }

    /**
     * 视图初始化
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs on every bind, so header fields stay locked for saved records as well as for new
        // ones filled by initData.
        getView().setEnable(false, "type", "catalog", "number", "name", "tablename", "synstatus");
        //设置视图状态
        if ("view".equals((String) this.getView().getFormShowParameter().getCustomParam("OpStatus"))) {
            getView().setEnable(false, "btn_save", "btn_sync");
        }
        String enable = getModel().getDataEntity().getString("enable");
        if ("1".equals(enable)) {
            getView().setEnable(false, "btn_save", "btn_sync");
        }
        //已保存数据从分类长编码取分类，新增数据从页面参数取分类
        String catalogEnum = null;
        Object id = getModel().getValue("id");
        // A saved record takes its catalog from the stored catalog long number. A new one relies
        // on the catalogEnum page parameter, which may be absent.
        if (LongUtil.isvalidLong(id)) {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_isdatasource", "catalog.longnumber,number", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(id))});
            catalogEnum = dy.getString("catalog.longnumber");
        } else {
            catalogEnum = (String) this.getView().getFormShowParameter().getCustomParam("catalogEnum");
        }
        if (catalogEnum != null && catalogEnum.startsWith(DatasourceCatalogEnum.FAST_REPORT.getNumber())) {
            // Report sources have no type, table name or sync status to show, so these fields are
            // hidden.
            getView().setVisible(false, "type", "tablename", "synstatus");
        }
    }

    /**
     * 配置关联关系
     *
     * @param e
     */
    private void initItemBind(CellClickEvent e) {
        // Only clicks on a real row's joinfield cell open the picker.
        if (!"joinfield".equals(e.getFieldKey())) {
            return;
        }
        int rowIndex = e.getRow();
        if (rowIndex < 0) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection objs = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject dyn = objs.get(rowIndex);
        String subitemtype = dyn.getString("subitemtype");
        DynamicObject subitem = dyn.getDynamicObject("subitem");
        String preset = dyn.getString("preset");
        // Rows without a sub-item type or a sub-item, and preset rows from schema REF fields, keep
        // their join as it is.
        if (subitemtype == null || subitem == null) {
            return;
        }
        if ("1".equals(preset)) {
            return;
        }
        String entityNumber = "isc_metadata_schema";
        // For bcm_bdconfig rows the sub-item's number names the target form. Otherwise the picker
        // lists the isc_metadata_schema form's own fields.
        if ("bcm_bdconfig".equals(subitemtype)) {
            entityNumber = subitem.getString("number");
        }
        //拿到外键的动态实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String idByNumber = MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form);
        FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = taskMeta.getItems();
        List<String> comList = new ArrayList<String>(16);
        for (ControlAp<?> controlAp : items) {
            if (controlAp instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) controlAp;
                // Each field control becomes "key;label", the text format the join dialog receives
                // in comboItems.
                String comStr = fieldAp.getKey() + ";" + fieldAp.getName().getLocaleValue();
                comList.add(comStr);
            }
        }
        FormShowParameter bs = new FormShowParameter();
        bs.setFormId("bcm_isdatasourcejion");
        bs.setCustomParam("comboItems", comList);
        // The clicked row index travels with the dialog; closing it comes back through
        // closedCallBack with action "addJoin".
        bs.setCustomParam("rowIndex", rowIndex);
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCloseCallBack(new CloseCallBack(this, "addJoin"));
        this.getView().showForm(bs);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "addJoin":
                addJoin(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 添加关联关系
     *
     * @param evt
     */
    private void addJoin(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null return means the dialog closed without a choice, so joinfield stays unchanged.
        if (returnData == null) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        this.getModel().setValue("joinfield", map.get("joinfield"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 打开关联的数据源编辑页面
        DynamicObject dataEntity = getModel().getDataEntity(true);
        long dataId = dataEntity.getLong("id");
        // An unsaved record has id 0 and cannot yet be the parent of the source that would open,
        // so the user is asked to save first.
        if (dataId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "DataSourceListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject dynamicObject = dataEntity.getDynamicObjectCollection("entryentity").get(rowIndex);
        String subitemtype = dynamicObject.getString("subitemtype");
        // Only rows linked to another schema open a page. bcm_bdconfig rows do nothing here.
        if ("isc_metadata_schema".equals(subitemtype)) {
            DynamicObject subitem = dynamicObject.getDynamicObject("subitem");
            if (subitem != null) {
                long id = subitem.getLong("id");
                Long catelogId = dataEntity.getDynamicObject("catalog").getLong("id");
                this.openDataSource(id, 0L, catelogId, dataId);
            }
        }
    }

    /**
     * Opens the data source page for schema id in a new main tab, passing this record as the
     * parent and the custom catalog so that initData can prefill a new record.
     */
    private void openDataSource(long id, long modelId, Long catelogId, Long dataId) {
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId("bcm_isdatasource");
        bs.setCustomParam("joinId", id);
        bs.setCustomParam("catelogId", catelogId);
        bs.setCustomParam("parentId", dataId);
        bs.setCustomParam("catalogEnum", DatasourceCatalogEnum.CUSTOM.getNumber());
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), bs);
        // If a data source already refers to this schema, it is opened for editing by its id.
        // Otherwise the page opens in add mode.
        QFilter iscschemaQf = new QFilter("iscschema", "=", id);
        DynamicObject datasource = QueryServiceHelper.queryOne("bcm_isdatasource", "id", new QFilter[]{iscschemaQf});
        if (datasource != null) {
            bs.setStatus(OperationStatus.EDIT);
            bs.setPkId(datasource.getLong("id"));
        } else {
            bs.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().showForm(bs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Changing a row's sub-item type updates its basedata flag, and changing the sub-item
            // clears its join, because a join picked against the old target no longer applies.
            case "subitemtype":
                //设置基础资料标识
                setBasedata(e);
                break;
            case "subitem":
                //清空关联字段
                clearJoin(e);
                break;
            default:
                break;
        }
    }

    /**
     * 清空关联字段数据
     *
     * @param e
     */
    private void clearJoin(PropertyChangedArgs e) {
        // Only the first change in the set is used, and its row index decides which row's
        // joinfield is cleared.
        if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }
        ChangeData changeData = Arrays.stream(e.getChangeSet()).findFirst().get();
        int rowIndex = changeData.getRowIndex();
        getModel().setValue("joinfield", null, rowIndex);
    }

    private void setBasedata(PropertyChangedArgs e) {
        if (e.getChangeSet() == null) {
            return;
        }
        ChangeData changeData = Arrays.stream(e.getChangeSet()).findFirst().get();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection("entryentity");
        // The basedata flag becomes "1" for bcm_bdconfig and "0" for any other type. It is set on
        // the entity directly, so the grid is refreshed explicitly.
        if ("bcm_bdconfig".equals(changeData.getNewValue())) {
            dys.get(changeData.getRowIndex()).set("basedata", "1");
        } else {
            dys.get(changeData.getRowIndex()).set("basedata", "0");
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save operations are validated; other operations pass through unchanged.
        if (args.getSource() instanceof Save) {
            checkData(args);
        }
    }

    /**
     * 保存后记录日志
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // queryOne over the saved ids returns one row, whose number and cusname form the
                // name in the log text.
                DynamicObject data = QueryServiceHelper.queryOne("bcm_isdatasource", "number, cusname", new QFilter[]{new QFilter("id", "in", successPkIds)});
                String name = data.getString("number") + " " + data.getString("cusname");
                writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", "Save"),
                        new OPDescMultiLangEnumBridge("%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin", new String[]{name}));
            } else {
                // A failed save is logged with an empty name.
                writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", "Save"),
                        new OPDescMultiLangEnumBridge("%s保存失败", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin", new String[]{""}));
            }

        }
    }

    private void checkData(BeforeDoOperationEventArgs args) {
        // 名称必录
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // A blank cusname cancels the save before it runs and shows a tip to the user.
        if (StringUtil.isEmptyString(dataEntity.getString("cusname"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "CM-D-334215", "fi-bcm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    public void cellClick(CellClickEvent e) {
        super.click(e);
        // Besides the base click handling, a cell click may open the join-field picker.
        initItemBind(e);
    }

    public void cellDoubleClick(CellClickEvent e) {
    }

    @Override
    public String getBizEntityNumber() {
        // The form's entity name, passed into each operation log entry.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // Logs are written only when the record has a model with a non-zero id, which becomes the
        // log's model id. Otherwise the entry is dropped.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            return;
        }
        long modelId = model.getLong("id");
        if (modelId != 0L) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, this.getBizEntityNumber());
            logService.addLog(logInfo);
        }
    }
}
