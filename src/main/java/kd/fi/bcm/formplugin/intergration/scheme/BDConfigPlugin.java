/*
 * Maintains the bcm_bdconfig records in an editable grid, where each row names a base data entity
 * and the three fields used to read it. After a permission check, the full record set is loaded
 * through queryBDConfig and fillBDData, and refreshEntity repeats that pair after every change so
 * the grid mirrors the stored data. Clicking a fieldnumber or fieldname cell opens a modal listing
 * the entity's form fields, and its ADD_JOIN callback writes the choice back. Toolbar buttons
 * enable or disable selected records, save edited field columns, refresh, or open a modal for
 * adding records.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 基础资料
 **/
public class BDConfigPlugin extends AbstractBaseFormPlugin implements CellClickListener, IOperationLog {
    private final static String BTN_ENABLE = "btn_enable";

    private final static String BTN_DISENABLE = "btn_disenable";

    private final static String BTN_REFRESH = "btn_refresh";

    private final static String BTN_SAVE = "btn_save";

    /**
     * Key of both the grid control and the entry collection in the data model; every lookup of
     * either uses it.
     */
    private final static String ENTRY_ENTITY = "entryentity";


    /**
     * Action id of the field picker's close callback; closedCallBack routes it to addJoin.
     */
    private final static String ADD_JOIN = "addJoin";

    /**
     * Action id of the add modal's close callback; its only effect is a reload of the grid.
     */
    private final static String ADD_BASE_DATA_CALLBACK = "ADD_BASE_DATA_CALLBACK";

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks drive itemClick and grid cell clicks drive cellClick; without these
        // registrations neither handler is ever called.
        this.addItemClickListeners("toolbarap");
        EntryGrid eg = this.getView().getControl(ENTRY_ENTITY);
        eg.addCellClickListener(this);
    }

    /**
     * 校验权限并加载基础资料配置数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 第一步，权限控制
        boolean havePer = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId()
                , getView().getFormShowParameter().getServiceAppId()
                , "bcm_dimensionmanager", "3E7+2X6S09FC");

        if (!havePer) {
            getView().showTipNotification(ResManager.loadKDString("您无此页面操作权限。", "SetMappingListPlugin_1", "fi-bcm-formplugin"));
            //无权限时禁用按钮
            getView().setEnable(false, BTN_ENABLE, BTN_DISENABLE, BTN_SAVE, "btn_add", "btn_delete", BTN_REFRESH);
            return;
        }
        //不展示删除按钮
        this.getView().setVisible(false, "btn_delete");
        //查询所有基础资料配置表数据
        DynamicObjectCollection bdData = queryBDConfig();
        fillBDData(bdData);
    }

    /**
     * 单击（区分单击或者双击）
     *
     * @param e
     */
    @Override
    public void cellClick(CellClickEvent e) {
        super.click(e);
        // initItemBind does its own column filtering, so every cell click can be passed to it.
        this.initItemBind(e);
    }

    /**
     * 打开字段选择界面
     */
    private void initItemBind(CellClickEvent e) {
        // Only the fieldnumber and fieldname columns open the picker; fieldid and the other
        // columns are ignored.
        if (!"fieldnumber".equals(e.getFieldKey()) && !"fieldname".equals(e.getFieldKey())) {
            return;
        }
        int rowIndex = e.getRow();
        // A negative row index means no data row was hit.
        if (rowIndex < 0) {
            return;
        }

        // getDataEntity(true) gives the full model data, so the clicked row can be read by its
        // index.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection objs = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject dyn = objs.get(rowIndex);
        String entityNumber = dyn.getString("number");
        // A row without an entity number has no metadata to list, so no picker opens.
        if (entityNumber == null) {
            return;
        }
        List<String> comList = this.setMetaData(entityNumber);

        FormShowParameter bs = new FormShowParameter();
        bs.setFormId("bcm_selectbdconfig");
        // The picker receives the field list, the clicked row and the clicked column key; addJoin
        // later reads a key entry from the returned map as the field to set.
        bs.setCustomParam("comboItems", comList);
        bs.setCustomParam("rowIndex", rowIndex);
        bs.setCustomParam("key", e.getFieldKey());
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCloseCallBack(
                new CloseCallBack(this, ADD_JOIN));
        this.getView().showForm(bs);
    }


    /**
     * Double clicks do nothing; only single clicks open the picker.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        // ADD_JOIN comes from the field picker and ADD_BASE_DATA_CALLBACK from the add modal; any
        // other callback gets only the base class handling.
        switch (actionId) {
        case ADD_JOIN:
            this.addJoin(evt);
            break;
        case ADD_BASE_DATA_CALLBACK:
            refreshEntity();
            break;
        default:
            break;
        }
    }

    /***
     * @description:将选择的字段回填到当前行
     */
    private void addJoin(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Nothing is written when the modal closes without return data, without a key entry, or
        // with a cancel entry in the map.
        if (returnData == null) {
            return;
        }
        Map<String, Object> map = (Map) returnData;
        if (map.get("key") == null || map.get("cancel") != null) {
            return;
        }
        // The map's key entry is used as the model field name and joinfield as its value. Because
        // the value is set through the model, the grid shows the change.
        this.getModel().setValue(map.get("key").toString(), map.get("joinfield"));
    }



    /***
     * @description:进行数据的打开界面赋值操作
     * @param  :bdData:获取到的数据库数据
     */
    private void fillBDData(DynamicObjectCollection bdData) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        // Clearing first makes a reload replace the rows instead of appending a second copy.
        entryEntity.clear();
        for (DynamicObject bdDatum : bdData) {
            DynamicObject addNew = entryEntity.addNew();
            addNew.set("id", bdDatum.getString("id"));
            addNew.set("number", bdDatum.getString("number"));
            addNew.set("name", bdDatum.getString("name"));
            // An empty stored field column falls back to the default names id, number and name, so
            // a record that was never configured still shows usable keys; for example, an empty
            // stored fieldnumber shows as number.
            addNew.set("fieldid", StringUtil.isEmptyString(bdDatum.getString("fieldid")) ? "id" : bdDatum.getString("fieldid"));
            addNew.set("fieldnumber", StringUtil.isEmptyString(bdDatum.getString("fieldnumber")) ? "number" : bdDatum.getString("fieldnumber"));
            addNew.set("fieldname", StringUtil.isEmptyString(bdDatum.getString("fieldname")) ? "name" : bdDatum.getString("fieldname"));
            addNew.set("belongcloud", bdDatum.getString("belongcloud"));
            addNew.set("belongapp", bdDatum.getString("belongapp"));
            addNew.set("source", bdDatum.getString("source"));
            addNew.set("issys", bdDatum.getString("issys"));
            addNew.set("enable", bdDatum.getString("enable"));
        }
        // updateView pushes the rebuilt collection to the client; without it the page keeps
        // showing the old rows.
        this.getView().updateView(ENTRY_ENTITY);
    }
    
    /***
     * @description: 获取数据库的配置表数据
     */
    public  DynamicObjectCollection queryBDConfig() {
        // The always-true 1 = 1 condition selects every record. The sort puts system records first
        // (issys descending), then orders the rest by creation time.
        QFBuilder filter = new QFBuilder("1", "=", 1);
        DynamicObjectCollection bdData = QueryServiceHelper.query("bcm_bdconfig",
                "id,number,name,source,fieldid,fieldnumber,fieldname,belongcloud,belongapp,creator," +
                        "createtime,modifier,modifiedtime,issys,enable", filter.toArray(), "issys desc,createtime");
        return bdData;
    }

    /***
     * @description:读取表单元数据中的字段，返回“标识;名称”列表
     * @param  :entityNumber:元数据
     */
    private List<String> setMetaData(String entityNumber) {
        // Resolves the entity type from its number, finds the form metadata id by the type's name,
        // and reads that form's runtime metadata.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String idByNumber = MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form);
        FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = taskMeta.getItems();
        List<String> comList = new ArrayList<>(16);
        for (ControlAp<?> controlAp : items) {
            // Only field controls are listed; other controls are skipped. Each entry joins the
            // field key and its localized name with a semicolon, so key number with name 编码 gives
            // number;编码.
            if (controlAp instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) controlAp;
                String comStr = fieldAp.getKey() + ";" + fieldAp.getName().getLocaleValue();
                comList.add(comStr);
            }
        }
        return comList;
    }


    /**
     * 按钮动作
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        // Selected row ids are parsed for every button, not just enable and disable; with no
        // selection the list is empty. Each id is read as a string and parsed to a long.
        int[] rows = grid.getSelectRows();

        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<Long> ids = new ArrayList<>(rows.length);
        for (int row : rows) {
            ids.add(Long.parseLong(String.valueOf(entryEntity.get(row).getString("id"))));

        }
        switch (itemKey) {
        case BTN_ENABLE:
        case BTN_DISENABLE:
            if (rows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择具体行。",
                                                                      "ISSchemeSheetMappingListPlugin_9",
                                                                      "fi-bcm-formplugin"));
                return;
            }

            // Enable maps to status 1 and disable to 0, the values stored in the enable column.
            String status = BTN_ENABLE.equals(itemKey) ? "1" : "0";
            // The reference check runs first and throws when disabling is refused, so changeEnable
            // and the refresh never run and no record changes.
            changeCanEnable(status, ids);

            changeEnable(status, ids);
            refreshEntity();
            break;
        case BTN_SAVE:
            saveBDData();
            // Reloading after the save shows the stored values, including any column that kept its
            // old value because its cell was empty.
            refreshEntity();
            break;
        case BTN_REFRESH:
            this.refreshEntity();
            break;
        case "btn_add":
            // The grid reloads only when this modal closes, through ADD_BASE_DATA_CALLBACK.
            this.addBaseData();
            break;
        default:
            break;
        }
    }

    /***
     * @description:校验改配置是否被引用
     */
    private void changeCanEnable(String status, List<Long> ids) {
        // Only disabling is checked; enabling never throws here.
        if ("0".equals(status)) {
            // Finds every mapping whose entry rows point at one of the selected configs.
            QFilter filters = new QFilter("entryentity.config.id", "in", ids);
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bdmapping", "number," +
                    "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
            if (query != null && query.size() > 0) {
                // Example: references from mappings M1 and M2 build [M1;M2;], which fills the %1$s
                // slot of the error message.
                StringBuilder sb = new StringBuilder(16);
                sb.append("[");
                for (DynamicObject obj : query) {
                    sb.append(obj.getString("number")).append(";");
                }
                sb.append("]");
                // The exception aborts the whole button action and reaches the user as a business
                // error.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("选中数据被%1$s引用，不能失效。",
                                                              "BDConfigPlugin_3",
                                                              "fi-bcm-formplugin"), sb.toString()));
            }
        }
    }


    /**
     * @description: 保存数据
     */
    private void saveBDData() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        Map<Long, Tuple<String, String, String>> saveDate = new HashMap<>(8);
        // Each row's three field columns are collected and keyed by the row's record id.
        for (DynamicObject dyn : entryEntity) {
            String id = null;
            String number = null;
            String name = null;
            if (dyn.getString("fieldid") != null) {
                id = dyn.getString("fieldid");
            }
            if (dyn.getString("fieldnumber") != null) {
                number = dyn.getString("fieldnumber");
            }
            if (dyn.getString("fieldname") != null) {
                name = dyn.getString("fieldname");
            }
            // A row is skipped only when all three field columns are empty; a single non-empty
            // column is enough to keep it.
            if (!StringUtils.isNotEmpty(id) && !StringUtils.isNotEmpty(number) && !StringUtils.isNotEmpty(name)) {
                continue;
            }
            saveDate.put(dyn.getLong("id"), Tuple.create(id, number, name));
        }
        // When nothing is collected, no record is loaded or saved, but the operation log below is
        // still written.
        if (saveDate.size() > 0) {
            Set<Long> ids = saveDate.keySet();
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", ids);

            DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_bdconfig",
                                                                 "id,fieldid,fieldnumber,fieldname,modifier,modifiedtime",
                                                                 qfBuilder.toArray());

            List<DynamicObject> dynamicObjectList = new ArrayList<DynamicObject>(Arrays.asList(dos));
            for (DynamicObject dy : dynamicObjectList) {
                Tuple<String, String, String> tuple = saveDate.get(dy.getLong("id"));
                // Only non-empty values overwrite stored ones, so clearing a cell never clears the
                // database column. For example, a tuple (null, code, null) changes fieldnumber
                // only.
                if (StringUtils.isNotEmpty(tuple.p1)) {
                    dy.set("fieldid", tuple.p1);
                }
                if (StringUtils.isNotEmpty(tuple.p2)) {
                    dy.set("fieldnumber", tuple.p2);
                }
                if (StringUtils.isNotEmpty(tuple.p3)) {
                    dy.set("fieldname", tuple.p3);
                }
                // The modifier is the current user id, parsed from its string form.
                dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dy.set("modifiedtime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(dos);
            // The notice depends on how many records were loaded, so it shows only when at least
            // one collected id matched a stored record.
            if (dos.length > 0) {
                this.getView().showSuccessNotification(this.getSaveNotification());
            }
        }
        // A success log entry is written on every save click, whether or not any record changed.
        this.writeOperationLog(this.getOperationSave(), "", ResManager.loadKDString("列表",
                                                                                   "ISSchemeEditPlugin_24",
                                                                                   "fi-bcm-formplugin"),
                               this.getOperationStstusSuccess());
    }

    /***
     * @description:刷新界面数据
     */
    private void refreshEntity() {
        // Re-queries all records and rebuilds the grid; every change path ends here so the view
        // does not keep stale rows.
        DynamicObjectCollection bdData = queryBDConfig();
        fillBDData(bdData);
    }

    /***
     * @description: 生效失效操作
     * @param  :status 0失效  1生效
     */
    private void changeEnable(String status, List<Long> ids) {
        QFBuilder qfBuilder = new QFBuilder();
        // Only the selected records are loaded by id. An empty id list loads nothing, so nothing
        // is saved, logged or announced.
        qfBuilder.add("id", "in", ids);

        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_bdconfig",
                                                             "id,number,name,enable,modifier,modifiedtime",
                                                             qfBuilder.toArray());

        List<DynamicObject> dynamicObjectList = new ArrayList<DynamicObject>(Arrays.asList(dos));
        for (DynamicObject dy : dynamicObjectList) {
            // Every loaded record gets the same status and is stamped with the current user and
            // time.
            dy.set("enable", status);
            dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            dy.set("modifiedtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(dos);
        // Drops cached entries whose keys start with bcm_bdconfig, so later readers of the configs
        // see the new status instead of a cached copy.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("bcm_bdconfig");

        for (DynamicObject dy : dos) {
            // One log entry per record, labelled with the record's name: disable when status is 0,
            // enable otherwise.
            this.writeOperationLog("0".equals(status) ?
                                   this.getOperationDisable() :
                                   this.getOperationEnable(), "", dy.getString("name"),
                                   this.getOperationStstusSuccess());
        }

        if (dos.length > 0) {
            // Status 0 shows the disabled message from getEnableNotification; any other status
            // shows the enabled message from getAbleNotification.
            this.getView().showSuccessNotification("0".equals(status) ?
                                                   this.getEnableNotification() :
                                                   this.getAbleNotification());
        }
    }

    /**
     * Localized success status passed with every operation log entry this form writes.
     */
    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeSheetMappingListPlugin_2",
                                       "fi-bcm-formplugin");
    }

    /**
     * Builds the save operation name for the log from the text, its resource key and project, and
     * an English name.
     */
    public static OpNameMultiLangEnumBridge getOperationSave() {
        return new OpNameMultiLangEnumBridge("保存", "ISSchemeEditPlugin_0",
                                             "fi-bcm-formplugin", "Save");
    }

    private OpNameMultiLangEnumBridge getOperationEnable() {
        return new OpNameMultiLangEnumBridge("生效", "ISSchemeSheetMappingListPlugin_0",
                                             "fi-bcm-formplugin", "Enable");
    }

    private OpNameMultiLangEnumBridge getOperationDisable() {
        return new OpNameMultiLangEnumBridge("失效", "ISSchemeSheetMappingListPlugin_1",
                                             "fi-bcm-formplugin", "Disable");
    }


    /**
     * Message shown after records are enabled.
     */
    private String getAbleNotification() {
        return ResManager.loadKDString("操作成功，所选元数据已生效。",
                                       "BDConfigPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * Message shown after records are disabled; changeEnable uses it for status 0.
     */
    private String getEnableNotification() {
        return ResManager.loadKDString("操作成功，所选元数据已失效。",
                                       "BDConfigPlugin_1", "fi-bcm-formplugin");
    }

    private String getSaveNotification() {
        return ResManager.loadKDString("保存成功。",
                                       "BDConfigPlugin_2", "fi-bcm-formplugin");
    }

    /***
     * @description:add基础资料
     */
    private void addBaseData() {
        FormShowParameter parameter = new FormShowParameter();
        // Opens bcm_bdconfigtype as a modal. Whatever that form stores reaches the grid only
        // through the reload in closedCallBack.
        parameter.setFormId("bcm_bdconfigtype");
        parameter.setCaption(ResManager.loadKDString("基础资料", "BDConfigPlugin_4",
                                                     "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_BASE_DATA_CALLBACK);
        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);

    }
    
}
