/*
 * Backs an editable list page that keeps a scheme's base-data table entries, rows of number, name
 * and entity number, in step with the stored records for the chosen model and scheme. Picking a
 * model or scheme first runs an auto-create service, then reloads the grid from storage and
 * refills the number combo from the scheme's data source fields. Edits mark rows through a per-row
 * changed flag, which save, refresh and close all check. Save checks the grid, then deletes,
 * updates and inserts stored records in one transaction.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIBaseEntAutoCreateService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 集成引擎，基础资料表维护
 */
public class DISBaseEntQueryListPlugin extends DIAbstractListPlugin {
    private static final String ctl_model = "model";
    private static final String ctl_discheme = "discheme";
    private static final String CTL_ENTRYENTITY = "entryentity";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_REFRESH = "btn_refresh";

    private static final String BAR_ADD = "add";
    private static final String BAR_DELETE = "delete";
    /**
     * Per-row change flag: "1" marks a row edited since the last load or save and "0" marks it
     * clean; unsaved-change checks and save both read it.
     */
    private static final String IS_CHANGED = "ischanged";


    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // Flags the parent list to show all records; the page cache value is read by inherited
        // code.
        getPageCache().put("showall", "true");
        refreshBillByUserSelect(Collections.emptyList(), false);
        // Auto-creation runs before the refresh so that any records it produces appear in the grid
        // on first load.
        autoCreateISBaseEntList();
        actionRefresh();
        if (getModel().getValue(ctl_discheme) instanceof DynamicObject) {
            getModel().setValue("version", ((DynamicObject) getModel().getValue(ctl_discheme)).getString("versionnumber"));
        }
        // A failure while filling the number combo only raises an error notice, so the page still
        // opens with the grid loaded.
        try {
            setControlComboxItems();
        }catch (Throwable t){
            log.error("setControlComboxItems error", t);
            getView().showErrorNotification(ResManager.loadKDString("业务错误，请联系管理员。", "ExtDimEditPlugin_14", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case ctl_model:
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                // Only a real switch to a different model, compared by primary key, resets
                // dependent selections through the inherited handler; choosing the same model
                // again just reloads.
                if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                    propertyChangedModelUse(Collections.emptyList());
                }
                actionRefresh();
                setControlComboxItems();
                break;
            case ctl_discheme:
                // The scheme picker depends on a model, so a scheme change with no model only
                // shows a tip and then goes on.
                if (getModelId() == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin"), 3000);
                }
                newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                    propertyChangedUse("scheme", newValue, false, false);
                }
                if (newValue != null) {
                    getModel().setValue("version", newValue.getString("versionnumber"));
                } else {
                    getModel().setValue("version", "");
                }
                // Same order as on page creation: create missing records for the new scheme,
                // reload the grid, then rebuild the combo from the new scheme's source.
                autoCreateISBaseEntList();
                actionRefresh();
                setControlComboxItems();
                break;
            case "name":
            case "number":
            case "entitynumber":
                String newVal = (String) e.getChangeSet()[0].getNewValue();
                String oldVal = (String) e.getChangeSet()[0].getOldValue();
                // Only a real value change marks the row, so setting the same text again leaves
                // the row clean.
                if (!StringUtils.equals(newVal, oldVal)) {
                    getModel().setValue(IS_CHANGED, "1", e.getChangeSet()[0].getRowIndex());
                    // Typing a number into a row with an empty name fills the name with that
                    // source field's label from the sync map, for example number "amount" mapped
                    // to label "amount total"; if the number is not a map key the name is set to
                    // null.
                    if (key.equals("number") && StringUtils.isEmpty((String) getModel().getValue("name", e.getChangeSet()[0].getRowIndex()))) {
                        getModel().setValue("name", getSyncBaseInfo().get(newVal), e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BasedataEdit bdEdit = this.getControl(ctl_discheme);
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!validate(true)) {
            args.setCancel(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("discheme".equals(key)) {
            if (getModelId() == 0L) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin"), 3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Offers only schemes of the current model whose template catalog type is "2", and
            // leaves out every scheme the utility reports as off limits to the current user.
            QFilter qf = new QFilter("model", "=", getModelId()).and("templatecatalog.type", "=", "2").and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Every toolbar action except the exit button needs a model and a scheme; validate(true)
        // already shows the tip for whichever is missing.
        if (!validate(true) && !"btn_exit".equals(key)) {
            return;
        }
        switch (key) {
            case BTN_SAVE:
                // actionSave throws on a validation failure, so the reload below runs only after a
                // save that got through its checks.
                actionSave();
                actionRefresh();
                break;
            case BTN_REFRESH:
                // Refresh throws away edits, so it is blocked while any row is still flagged as
                // changed.
                if (isModifyStatus()) {
                    getView().showTipNotification(ResManager.loadKDString("数据已修改，请先保存。", "DISBaseEntQueryListPlugin_3", "fi-bcm-formplugin"));
                    return;
                }
                actionRefresh();
                break;
            case BAR_ADD:
            case BAR_DELETE:
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing with unsaved rows is cancelled and turned into a yes/no prompt; confirmCallBack
        // then either saves or clears the flags and closes.
        if (isModifyStatus()) {
            this.getView().showConfirm(ResManager.loadKDString("数据已变更，是否保存？", "DISBaseEntQueryListPlugin_9", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        }
    }

    /**
     * 校验方案可写权限，无权限时禁用编辑
     */
    private Boolean isWritePermButtonEnable() {
        // With no model or scheme it returns false without touching control states, so
        // actionRefresh then also skips the scheme status check.
        if (validate(false)) {
            Long modelId = getModelId();
            Long schemeId = getSchemeId();
            Boolean flag = DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId);
            if (!flag) {
                // Without write permission the save, add and delete buttons and the whole grid are
                // disabled; nothing here enables them again.
                this.getView().setEnable(false, BTN_SAVE, BAR_ADD, BAR_DELETE, CTL_ENTRYENTITY);
            }
            return flag;
        }
        return false;
    }

    private boolean validate(boolean showMsg) {
        // Silent mode only reports whether both a model and a scheme are set; the other mode
        // checks the model first and names only the first missing value.
        if (!showMsg) {
            // 不提示，仅返回校验结果
            return getModel().getValue(ctl_model) != null && getModel().getValue(ctl_discheme) != null;
        }
        if (getModel().getValue(ctl_model) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "DISBaseEntQueryListPlugin_2", "fi-bcm-formplugin"));
            return false;
        }
        if (getModel().getValue(ctl_discheme) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DISBaseEntQueryListPlugin_4", "fi-bcm-formplugin"));
            return false;
        }

        return true;
    }


    private boolean isModifyStatus() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_ENTRYENTITY);
        // A single row whose flag is "1" is enough to count the page as modified.
        if (entryEntity.stream().anyMatch(e -> {
            return ("1".equals(e.getString(IS_CHANGED)));
        })) {
            return true;
        }
        return false;
    }

    /**
     * Sets every row's flag to "0" so later close and refresh checks see no pending edits.
     */
    private void resetChanged() {
        int size = getModel().getEntryEntity(CTL_ENTRYENTITY).size();
        for (int i = 0; i < size; i++) {
            getModel().setValue(IS_CHANGED, "0", i);
        }
    }

    /**
     * 加载方案的基础资料数据
     */
    private void actionRefresh() {
        // The grid is cleared first, so with no model or scheme selected it ends up empty instead
        // of showing the previous scheme's rows.
        getModel().deleteEntryData(CTL_ENTRYENTITY);
        if (validate(false)) {
            // 查询当前方案的基础资料表数据
            List<DynamicObject> docs = DIIntegrationUtil.getBaseEntListBySchemeId(getSchemeId(), false);
            if (CollectionUtils.isNotEmpty(docs)) {
                getModel().batchCreateNewEntryRow(CTL_ENTRYENTITY, docs.size());
                for (int index = 0; index < docs.size(); index++) {
                    getModel().setValue("id", docs.get(index).getLong("id"), index);
                    getModel().setValue("name", docs.get(index).getString("name"), index);
                    // Numbers are lowercased here, and save lowercases stored numbers the same
                    // way, so a loaded row finds its stored record by number when saving.
                    getModel().setValue("number", docs.get(index).getString("number").toLowerCase(Locale.ENGLISH), index);
                    getModel().setValue("entitynumber", docs.get(index).getString("entitynumber"), index);
                    getModel().setValue("issys", docs.get(index).getString("issys"), index);
                    // The flag is written after the other fields so each loaded row starts out
                    // unmarked.
                    getModel().setValue(IS_CHANGED, "0", index);
                    // Stored rows keep number and entity number locked and only the name is
                    // editable; rows added later are not locked here.
                    getView().setEnable(false, index, "number", "entitynumber");
                }
            }
        }
        // The scheme status check runs only when the user may write, so it can never enable
        // controls that the permission check turned off.
        if (isWritePermButtonEnable()) {
            isSchemeEnable();
        }
    }

    /**
     * 控制按钮是否可用
     */
    private boolean isSchemeEnable() {
        // Returns true, and disables editing, when the scheme record is missing or its status is
        // "1"; otherwise editing is enabled and it returns false.
        QFilter qFilter = new QFilter("id", "=", getSchemeId());
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,status", qFilter.toArray());
        boolean flag = scheme == null || "1".equals(scheme.getString("status"));
        getView().setEnable(!flag, new String[]{BTN_SAVE, BAR_ADD, BAR_DELETE, CTL_ENTRYENTITY});
        return flag;
    }


    /**
     * 编码填充
     */

    private void setControlComboxItems() {
        ComboEdit textField = this.getControl("number");
        Map<String, String> syncBaseInfo = getSyncBaseInfo();
        // Each combo item uses the source field key as both its caption and its value, so the
        // combo shows keys, not the labels.
        List<ComboItem> itemList = new ArrayList<>(syncBaseInfo.size());
        syncBaseInfo.forEach((number, name) -> {
            ComboItem comboItem = new ComboItem(new LocaleString(number), number);
            itemList.add(comboItem);
        });
        textField.setComboItems(itemList);
    }

    private boolean validateBaseData() {
        // 方案已启用时不允许保存
        if (isSchemeEnable()) {
            throw new KDBizException(ResManager.loadKDString("方案已启用，不可修改并保存。", "DISBaseEntQueryListPlugin_15", "fi-bcm-formplugin"));
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_ENTRYENTITY);
        // 重复性校验
        Set<String> numberRepeatCheck = new HashSet<>(16);
        Set<String> nameRepeatCheck = new HashSet<>(16);
        entryEntity.forEach(e -> {
            // Rejects a row with name or number blank, including a row with both blank.
            if (StringUtils.isEmpty(e.getString("name")) || StringUtils.isEmpty(e.getString("number"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行编码或名称不能为空。", "DISBaseEntQueryListPlugin_5", "fi-bcm-formplugin"), e.getString("seq")));
            }
            if (numberRepeatCheck.contains(e.getString("number"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行编码重复。", "DISBaseEntQueryListPlugin_6", "fi-bcm-formplugin"), e.getString("seq")));
            }
            if (nameRepeatCheck.contains(e.getString("name"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行名称重复。", "DISBaseEntQueryListPlugin_10", "fi-bcm-formplugin"), e.getString("seq")));
            }
            numberRepeatCheck.add(e.getString("number"));
            nameRepeatCheck.add(e.getString("name"));
        });
        return true;
    }

    /**
     * 维度编码被其他表引用时不允许删除
     */
    private boolean validateNonRef(Collection<DynamicObject> delDy) {
        // Maps each record about to be deleted from its id to its number, so that reference
        // messages can show numbers instead of ids.
        Map<Long, String> maps = delDy.stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v.getString("number")));

        // 特殊转换规则
        Map<String, List<Long>> deriverRule = queryRef(maps.keySet(), "di_deriverule", "entryentity.basefield");
        StringBuilder sb = new StringBuilder();
        // One message per referencing rule, keyed by the rule's number and listing every deleted
        // number it uses; for example rule "R1" using ids 5 and 7 with numbers "a" and "b" yields
        // "a,b" paired with "R1".
        deriverRule.forEach((k, v) -> {
            String msg = String.join(",", v.stream().map(maps::get).collect(Collectors.toList()));
            sb.append(String.format(ResManager.loadKDString("编码“%1$s”已被特殊转换规则“%2$s”引用，无法删除。", "DISBaseEntQueryListPlugin_17", "fi-bcm-formplugin"), msg, k)).append("\n");
        });

        // 源维度映射
        Map<String, List<Long>> srcDims = queryRef(maps.keySet(), "bcm_isdimmap", "isdimmapsrcentry.srcdimension");
        srcDims.forEach((k, v) -> {
            String msg = String.join(",", v.stream().map(maps::get).collect(Collectors.toList()));
            sb.append(String.format(ResManager.loadKDString("编码“%1$s”已被源维度映射“%2$s”引用，无法删除。", "DISBaseEntQueryListPlugin_18", "fi-bcm-formplugin"), msg, k)).append("\n");
        });


        // Messages from both checks are joined and thrown as one error, so the user sees every
        // blocking reference at once.
        if (StringUtils.isNotEmpty(sb.toString())) {
            throw new KDBizException(sb.toString());
        }
        return true;
    }

    /**
     * 查询被引用的基础资料表
     *
     * @param entityNumber 需要校验表
     * @param filterField  校验字段
     */
    private Map<String, List<Long>> queryRef(Collection<Long> delIds, String entityNumber, String filterField) {
        Map<String, List<Long>> res = new HashMap<>();
        // Only referencing records of the current scheme are looked at.
        QFilter qf = new QFilter("scheme", "=", getSchemeId());
        QFilter qf1 = new QFilter(filterField, "in", delIds);
        DynamicObjectCollection dimMapDys = QueryServiceHelper.query(entityNumber,
                "id,number,name," + filterField, new QFilter[]{qf, qf1});
        if (!dimMapDys.isEmpty()) {
            for (DynamicObject dimMapDy : dimMapDys) {
                Long id = dimMapDy.getLong(filterField);
                // Groups the referenced base ids by the number of the referencing record; one
                // record may hold several of the ids through its entry rows.
                res.computeIfAbsent(dimMapDy.getString("number"), e -> new ArrayList<>(1)).add(id);
            }
        }
        return res;
    }


    private void actionSave() {
        if (validateBaseData()) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_ENTRYENTITY);
            // 更新的基础资料数据
            List<DynamicObject> updateDys = new ArrayList<>(10);
            // 插入的基础资料数据
            List<DynamicObject> insertDys = new ArrayList<>(10);
            // 当前方案过滤条件
            QFilter qf1 = new QFilter("scheme", "=", ((DynamicObject) getModel().getValue(ctl_discheme)).getLong("id"));
            // 初始数据
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist");
            DynamicObject[] oldDyss = BusinessDataServiceHelper.load("bcm_isbaseentlist",
                    String.join(",", dataEntityType.getAllFields().keySet()) + "", qf1.toArray());
            // Stored records keyed by lowercased number; when two share a number the later one
            // wins.
            Map<String, DynamicObject> numberDys = Arrays.stream(oldDyss).collect(Collectors.toMap(k -> k.getString("number").toLowerCase(Locale.ENGLISH), v -> v, (v1, v2) -> v2));
            // 屏蔽指标维度编码校验
            numberDys.remove("$metric$");

            entryEntity.forEach(e -> {
                // Every grid row takes its stored match out of the map, edited or not; whatever is
                // left afterwards has no row and is deleted.
                DynamicObject oldDy = numberDys.remove(e.getString("number"));
                // Only flagged rows are written: a stored match gets its number and name updated,
                // and a row with no match becomes a new record.
                if ("1".equals(e.getString(IS_CHANGED))) {
                    // 更新数据
                    if (oldDy != null) {
                        oldDy.set("number", e.get("number"));
                        oldDy.set("name", e.get("name"));
                        updateDys.add(oldDy);
                    } else {
                        insertDys.add(createNewDy(e));
                    }
                }
            });

            // 校验被引用的数据不允许删除
            validateNonRef(numberDys.values());

            // Delete, update and insert share one transaction; any failure marks it for rollback
            // and rethrows as a business error carrying the cause's message.
            try (TXHandle tx = TX.required()) {
                try {
                    // 批量删除
                    List<Long> delIds = numberDys.values().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    if (!delIds.isEmpty()) {
                        QFilter qf = new QFilter("id", "in", delIds).and("scheme", "=", getSchemeId());
                        DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[]{qf});
                    }
                    // 更新
                    if (!updateDys.isEmpty()) {
                        SaveServiceHelper.save(updateDys.toArray(new DynamicObject[updateDys.size()]));
                    }
                    // 新增
                    if (!insertDys.isEmpty()) {
                        SaveServiceHelper.save(insertDys.toArray(new DynamicObject[insertDys.size()]));
                    }
                    // Flags are cleared only after all writes succeed, so a failed save leaves the
                    // rows marked as changed.
                    resetChanged();
                } catch (Exception e) {
                    tx.markRollback();
                    log.error(e);
                    throw new KDBizException(ResManager.loadKDString("基础资料保存失败：%s。", "DISBaseEntQueryListPlugin_19", "fi-bcm-formplugin", e.getMessage()));
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DISBaseEntQueryListPlugin_7", "fi-bcm-formplugin"), 3000);
        }
    }

    private DynamicObject createNewDy(DynamicObject dy) {
        DynamicObject newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));
        newDy.set("number", dy.get("number"));
        newDy.set("name", dy.get("name"));
        // The new record is tied to the scheme currently selected, stored as the scheme object
        // itself.
        newDy.set("scheme", getModel().getValue(ctl_discheme));
        // User-created records are never system records and have no entity number.
        newDy.set("issys", Boolean.FALSE);
        newDy.set("entitynumber", null);
        newDy.set("creator", RequestContext.get().getUserId());
        newDy.set("createtime", TimeServiceHelper.now());
        return newDy;
    }


    /**
     * 进行基础资料表数据的动态创建
     */
    private void autoCreateISBaseEntList() {
        // Needs both model and scheme; with either missing nothing is created.
        if (validate(false)) {
            new DIBaseEntAutoCreateService(this.getSchemeId()).excute();
        }
    }

    /**
     * 根据方案获取同步源信息
     */
    private Map<String, String> getSyncBaseInfo() {
        long schemeId = this.getSchemeId();
        // The map is held in the thread cache under "scheme-" plus the id, so combo filling and
        // name lookups in the same thread reuse one result.
        return (Map<String, String>) ThreadCache.get("scheme-" + schemeId, () -> {
            Map<String, String> dataMap = new HashMap<>(16);
            DynamicObject query = QueryServiceHelper.queryOne("bcm_isscheme", "datasrctype,sourceobj,extendstable,extendsmodel,modelconfig.id,epmmodel", new QFilter[]{new QFilter("id", "=", schemeId)});
            if (query != null) {
                String dataSrcType = query.getString("datasrctype");
                // A service-object source maps each schema property name to its label, both
                // lowercased; the source-object id must be set for this branch.
                if (query.get("sourceobj") != null && DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)) {
                    long srcObj = query.getLong("sourceobj");
                    DynamicObject src = BusinessDataServiceHelper.loadSingle(srcObj, "isc_metadata_schema",
                            "group,prop_entryentity.prop_name,prop_entryentity.prop_label");
                    DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
                    prop_entryentity.forEach(p -> dataMap.put(p.getString("prop_name").toLowerCase(Locale.ENGLISH), p.getString("prop_label").toLowerCase(Locale.ENGLISH)));
                } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
                    String extendstable = query.getString("extendstable");
                    // A current-system table source is used only when the table exists on the
                    // route, matched without regard to case; each column maps to itself in lower
                    // case.
                    if (StringUtils.isNotEmpty(extendstable) && DB.getTables(BCMConstant.DBROUTE).stream().anyMatch(e -> e.equalsIgnoreCase(extendstable))) {
                        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, extendstable);
                        columnNames.forEach(e -> {
                            String s = dataMap.put(e.toLowerCase(Locale.ENGLISH), e.toLowerCase(Locale.ENGLISH));
                        });
                    }
                } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
                    Long modelconfigId = query.getLong("modelconfig.id");
                    getModelAdptorBaseList(dataMap, modelconfigId);
                } else if (DIDataSrcTypeEnum.EpmModelAdptor.getValue().equals(dataSrcType)) {
                    Long epmModelId = query.getLong("epmmodel");
                    getEpmModelAdptorBaseList(dataMap, epmModelId);
                }
            }
            return dataMap;
        });
    }

    /**
     * 获取EPM模型对应的字段
     */
    private void getEpmModelAdptorBaseList(Map<String, String> dataMap, Long epmModelId) {
        List<Map<String, Object>> fields = DIIntegrationUtil.getFieldsByModel(epmModelId);
        for (Map<String, Object> vo : fields) {
            String field = vo.get("field").toString().toLowerCase(Locale.ENGLISH);
            // A field with no content keeps its lowercased key as the name, so a null label never
            // reaches the map.
            String fieldName = vo.get("content") == null ? field : vo.get("content").toString();
            dataMap.put(field, fieldName);
        }
    }

    /**
     * 获取集成引擎模型对应的字段
     */
    private void getModelAdptorBaseList(Map<String, String> dataMap, Long ngModelId) {
        // Resolves the adapter record's model number to a model id and then copies that model's
        // dimensions, keyed by lowercased dimension number, into the map.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("di_isngmodel", "modelnum", new QFilter[]{new QFilter("id", "=", ngModelId)});
        String number = dynamicObject.getString("modelnum");
        Long modelId = MemberReader.findModelIdByShowNum(number);

        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        for (Map.Entry<String, String> map : dimMap.entrySet()) {
            dataMap.put(map.getKey().toLowerCase(), map.getValue());
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            // Yes saves but leaves the page open, and since save clears the flags the next close
            // goes through; No clears the flags first so the close call is not stopped by the
            // prompt again.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                actionSave();
            } else {
                resetChanged();
                this.getView().close();
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 默认加载当前方案数据
        DynamicObject scheme = (DynamicObject) getValue(ctl_discheme);
        // With no scheme chosen the list filters on id 0 rather than dropping the scheme
        // condition.
        long schemeId = scheme == null ? 0L : scheme.getLong("id");
        e.getQFilters().add(new QFilter("scheme", "=", schemeId));
    }
}
