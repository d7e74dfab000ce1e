/*
 * Drives a tabbed editor for the module details of a two-tier ERP distribution scheme. Each tab
 * loads the matching module form into the "flexpanelap" panel, and only one child page stays open,
 * tracked in the page cache. Rows for the shown module are read live from that child's
 * "tarentryentity" grid. Rows for other modules come from JSON lists cached per module index,
 * filled by the scheme-data helper or by a finished background task. Saving rebuilds detail
 * records for every module, then stores every dimension of the model, then shows a success tip.
 */
package kd.fi.bcm.formplugin.twotiererp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;
import kd.epm.epbs.business.erp.service.McSchemeService;
import kd.epm.epbs.formplugin.erp.ErpDisSchemeFormExecuteUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 双层单体ERP对接方案的分配方案录入
 *
 */


public class TwoTierERPDistributionPlugin extends AbstractBaseFormPlugin implements TabSelectListener {

    /**
     * Tab page keys are this prefix plus a module index, such as "tabpageap3"; getTabIndex and
     * tabSelected strip the prefix to get the index back.
     */
    private static final String TAB_AP = "tabap";
    private static final String TAB_PAGE_AP = "tabpageap";
    private static final String BTN_LAST = "btn_last";
    private static final String BTN_NEXT = "btn_next";
    private static final String BTN_END = "btn_end";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_ISSUE = "btn_issue";
    private static final String MODULE_INDEX = "module_index";
    private static final String BTN_BASE_INFO = "btn_baseinfo";
    /**
     * Page-cache key holding the page id of the child module form now shown in the panel; openForm
     * and getCurTarEntryData both rely on it.
     */
    private static final String LAST_MODULE_PAGE = "last_module_page";
    /**
     * Used both as the grid key inside each child form and as the prefix of the big-object cache
     * keys that hold other modules' rows, such as "tarentryentity4" for module 4.
     */
    private static final String TAR_ENTRYENTITY = "tarentryentity";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String SCHEME_ID = "schemeId";
    private static final String ID = "id";
    private static final String DIM = "dim";
    /**
     * Joined with ID, DIM and RANGE to form the row field names "tarid", "tardim" and "tarrange".
     */
    private static final String TAR_PREFIX = "tar";
    private static final String RANGE = "range";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab topTab = getControl(TAB_AP);
        topTab.addTabSelectListener(this);
        // Only the navigation buttons get click listeners; save, base info and issue arrive as
        // toolbar items through itemClick.
        addClickListeners(BTN_LAST, BTN_NEXT, BTN_END);
        addItemClickListeners(TOOL_BARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The finish button starts hidden; tabSelected shows it only on module 8.
        getView().setVisible(false, BTN_END);
        // Without a scheme id nothing is loaded and no module form is opened, so the panel stays
        // empty.
        if (getFormCustomParam(SCHEME_ID) == null) {
            return;
        }
        getPlugin().getPageCache().put("KEY_MODEL_ID", String.valueOf(McSchemeService.getInstance().queryOne((Long) getFormCustomParam(SCHEME_ID)).getModelId()));
        TwoTierERPHelper.initSchemeDataList(getModelId(), (Long) getFormCustomParam(SCHEME_ID), getView().getPageCache());
        // Opening the first module form also records its page id, which later saves depend on.
        openForm(ERPModuleEnum.REPORT_TEMPLATE);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_SAVE.equals(key)) {
            // Scheme data is loaded into the page cache again before each toolbar save, so the
            // other modules' cached rows are refreshed before doSave reads them.
            TwoTierERPHelper.initSchemeDataList(getModelId(), (Long) getFormCustomParam(SCHEME_ID), getView().getPageCache());
            saveScheme(getTabIndex());
        } else if (BTN_BASE_INFO.equals(key)) {
            showBaseInfo();
        } else if (BTN_ISSUE.equals(key)) {
            // The "execute" action id routes the dialog's result to closedCallBack.
            ErpDisSchemeFormExecuteUtil.execute(Collections.singletonList(getFormCustomParam(SCHEME_ID)), this.getView(), new CloseCallBack(this, "execute"));
        }
    }

    /**
     * Returns the bare index of the active tab, for example "tabpageap5" gives "5".
     */
    private String getTabIndex() {
        Tab tab = this.getView().getControl(TAB_AP);
        String currentTab = tab.getCurrentTab();
        return currentTab.substring(TAB_PAGE_AP.length());
    }

    /**
     * Opens the scheme header bill for the current scheme id in a modal window, in edit mode.
     */
    private void showBaseInfo() {
        BillShowParameter showParam = new BillShowParameter();
        showParam.setBillStatus(BillOperationStatus.EDIT);
        showParam.setFormId("epbs_mc_disscheme");
        showParam.setPkId(getFormCustomParam(SCHEME_ID));
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

    @Override
    public long getModelId() {
        return super.getModelId();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String currentTab = tabSelectEvent.getTabKey();
        String index = currentTab.substring(TAB_PAGE_AP.length());
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(index);
        if (byIndex.getIndex() == 8) {
            getView().setVisible(true, BTN_END);
            getView().setVisible(false, BTN_NEXT);
        } else {
            getView().setVisible(true, BTN_NEXT);
            getView().setVisible(false, BTN_END);
        }
        openForm(byIndex);
    }

    private void openForm(ERPModuleEnum byIndex) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId(byIndex.getForm());
        // The random suffix gives every opened child form a new page id, even when the same module
        // is opened again.
        String pageId = this.getView().getPageId() + UUID.randomUUID();
        para.setPageId(pageId);
        para.getOpenStyle().setShowType(ShowType.InContainer);
        para.getOpenStyle().setTargetKey("flexpanelap");
        para.setCustomParam("KEY_MODEL_ID", getModelId());
        para.setCustomParam(MODULE_INDEX, byIndex.getIndex());
        String lastPage = getPageCache().get(LAST_MODULE_PAGE);
        // The previous child form is closed before the new one is shown, so at most one module
        // page stays live and LAST_MODULE_PAGE always names it.
        if (lastPage != null) {
            this.getView().getView(lastPage).close();
        }
        getPageCache().put(LAST_MODULE_PAGE, pageId);
        this.getView().showForm(para);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        Tab tab = getView().getControl(TAB_AP);
        String index = getTabIndex();
        // Previous and next skip tab pages 5 and 6: from 7, previous jumps to 4 (cur set to 5,
        // then minus 1); from 4, next jumps to 7 (cur set to 6, then plus 1).
        if (key.equals(BTN_LAST)) {
            // On the first tab there is nothing before it, so a tip is shown and no tab changes.
            if (index.equals("1")) {
                getView().showTipNotification(ResManager.loadKDString("当前页面为第一页。", "TwoTierERPDistributionPlugin_1", "fi-bcm-formplugin"));
                return;
            }
            int cur = Integer.parseInt(index);
            if (cur == 7) {
                cur = 5;
            }
            tab.activeTab(TAB_PAGE_AP + (cur - 1));
        } else if (key.equals(BTN_NEXT)) {
            int cur = Integer.parseInt(index);
            if (cur == 4) {
                cur = 6;
            }
            tab.activeTab(TAB_PAGE_AP + (cur + 1));
        } else if (key.equals(BTN_END)) {
            saveScheme(index);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("execute".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            ErpDisSchemeFormExecuteUtil.executeCloseCallback(getView(), returnData);
        } else if ("TwoTierERPTask".equals(actionId)) {
            String taskInfoJson = (String) ((Map<String, Object>) closedCallBackEvent.getReturnData()).get("taskinfo");
            JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
            String result = taskInfo.getJSONObject("data").getString("result");
            // With an empty result nothing is cached, but the save below still runs with the rows
            // already present.
            if (!StringUtils.isEmpty(result)) {
                Map<String, List<Map<String, Object>>> dataMap = SerializationUtils.fromJsonString(result, Map.class);
                for (Map.Entry<String, List<Map<String, Object>>> entry : dataMap.entrySet()) {
                    getPageCache().putBigObject(TAR_ENTRYENTITY + entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
                }
            }
            doSave(getTabIndex());
        }
    }

    private void saveScheme(String index) {
        // Only the first module blocks saving when its grid is empty; other modules save even with
        // no rows, which stores an empty list for them.
        if (index.equals("1") && getCurTarEntryData().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有数据需要保存。", "TwoTierERPDistributionPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        doSave(index);
    }

    private void doSave(String index) {
        // Unboxing needs the scheme id custom parameter to be present; it is a Long handed in when
        // the form was opened.
        long schemeId = (Long) getFormCustomParam(SCHEME_ID);
        // Each module is saved on its own under its strategy number, so every module's stored
        // detail list is replaced on every save, including with empty lists.
        for (ERPModuleEnum value : ERPModuleEnum.values()) {
            //双层单体ERP对接组件方案明细保存
            //声明一个新的list集合存储明细根据策略保存
            List<McDisSchemeDetailSaveBean> mcDisSchemeDetailList = new ArrayList<>(10);
            //当前页面数据直接存,其他页面的数据都存储在缓存中，直接取
            if (index.equals(String.valueOf(value.getIndex()))) {
                // The live grid wins for the active module; its cached copy is ignored here, so
                // unsaved edits on the shown page are kept.
                DynamicObjectCollection entity = getCurTarEntryData();
                for (DynamicObject object : entity) {
                    //判断有没有维度字段，有些模块没有维度字段
                    DataEntityPropertyCollection properties = object.getDynamicObjectType().getProperties();
                    String entityNumber = value.getEntity();
                    // Modules whose grid has no "tardim" column keep the module's own entity
                    // number.
                    if (properties.containsKey(TAR_PREFIX + DIM)) {
                        String tardim = object.getString(TAR_PREFIX + DIM);
                        //维度成员要通过体系number、维度number得到具体的实体number
                        entityNumber = changeDimEntityNumber(value, entityNumber, tardim);
                    }
                    McDisSchemeDetailSaveBean tar = new McDisSchemeDetailSaveBean(object.getLong("tar" + ID),
                            entityNumber, "");
                    mcDisSchemeDetailList.add(tar);
                    //设置config字段，可能有多个属性设置上
                    if (properties.containsKey(TAR_PREFIX + RANGE)) {
                        // The range value is wrapped as a one-key JSON object, such as {"range":
                        // value}, and stored as the detail's config.
                        Map<String, String> config = MapInitHelper.ofMap(RANGE, object.getString(TAR_PREFIX + RANGE));
                        tar.setConfig(SerializationUtils.toJsonString(config));
                    }
                }
            } else {
                // A module with no cached rows still reaches saveNewList below, with an empty
                // list.
                if (StringUtils.isNotEmpty(getView().getPageCache().getBigObject(TAR_ENTRYENTITY + value.getIndex()))) {
                    List<Map<String, Object>> datas = SerializationUtils.fromJsonStringToList(getView().getPageCache().getBigObject(TAR_ENTRYENTITY + value.getIndex()), Map.class);
                    if (!datas.isEmpty()) {
                        for (Map<String, Object> data : datas) {
                            //判断有没有维度字段，有些模块没有维度字段
                            String entityNumber = value.getEntity();
                            if (data.containsKey(TAR_PREFIX + DIM)) {
                                // Cached rows are plain maps from JSON, so values are turned into
                                // strings and longs instead of being read as typed fields.
                                String tardim = data.get(TAR_PREFIX + DIM).toString();
                                //维度成员要通过体系number、维度number得到具体的实体number
                                entityNumber = changeDimEntityNumber(value, entityNumber, tardim);
                            }
                            McDisSchemeDetailSaveBean tar = new McDisSchemeDetailSaveBean(LongUtil.toLong(data.get(TAR_PREFIX + ID)),
                                    entityNumber, "");
                            mcDisSchemeDetailList.add(tar);
                            //设置config字段，可能有多个属性设置上
                            if (data.containsKey(TAR_PREFIX + RANGE)) {
                                Map<String, String> config = MapInitHelper.ofMap(RANGE, data.get(TAR_PREFIX + RANGE).toString());
                                tar.setConfig(SerializationUtils.toJsonString(config));
                            }
                        }
                    }
                }
            }
            McDisSchemeDetailService.getInstance().saveNewList(schemeId, TwoTierERPHelper.getStrategyNum(value), mcDisSchemeDetailList);

        }
        // Dimension details are written after all module details and use the dimension snapshot
        // strategy.
        saveDimSchemeDetails(schemeId);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TwoTierERPDistributionPlugin_3", "fi-bcm-formplugin"));
    }

    /**
     * Works out which entity a row's "tardim" value points at. For DIM_MEMBER the entity is looked
     * up from the model number and dimension. If that lookup gives the user-defined member tree,
     * the dimension is appended, such as "bcm_userdefinedmembertree#Dim1". For DIM_PROPERTY the
     * dimension is always appended to the module entity. All other modules return the number
     * unchanged.
     */
    private String changeDimEntityNumber(ERPModuleEnum value, String entityNumber, String tardim) {
        if (value == ERPModuleEnum.DIM_MEMBER) {
            entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), tardim);
            if ("bcm_userdefinedmembertree".equals(entityNumber)) {
                entityNumber = entityNumber + "#" + tardim;
            }
        } else if (value == ERPModuleEnum.DIM_PROPERTY) {
            entityNumber = entityNumber + "#" + tardim;
        }
        return entityNumber;
    }

    /**
     * 添加关联数据
     */
    private void addRelationData(String index) {
        // Picks task type 1, 2 or 3 by where the module index falls against CHK_SETTING and
        // DIM_MEMBER, then hands all modules' rows to the helper.
        int cur = Integer.parseInt(index);
        //CHK_SETTING之前的模块的数据
        if (cur < ERPModuleEnum.CHK_SETTING.getIndex()) {
            TwoTierERPHelper.createSaveTask(this, getModelId(), 1, getDataMap(index));
        }
        //CHK_SETTING到DIM_MEMBER之前的模块的数据
        else if (cur < ERPModuleEnum.DIM_MEMBER.getIndex()) {
            TwoTierERPHelper.createSaveTask(this, getModelId(), 2, getDataMap(index));
        }
        //DIM_MEMBER及之后的模块的数据
        else {
            TwoTierERPHelper.createSaveTask(this, getModelId(), 3, getDataMap(index));
        }

    }

    /**
     * 拼接各模块的数据集合
     */
    private Map<String, List<Map<String, Object>>> getDataMap(String index) {
        // Builds a map from module index string to row list. The active module uses its live grid,
        // and the others use their cached JSON. Modules with no cache entry are left out of the
        // map instead of getting empty lists.
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(16);
        //从各模块中取数据
        for (ERPModuleEnum value : ERPModuleEnum.values()) {
            //如果当前index同样的模块则取当前page中的数据
            if (value.getIndex() == Integer.parseInt(index)) {
                dataMap.put(index, getCurrentList());
            }
            //如果不相同，则取缓存中的数据
            else {
                String cache = getPageCache().getBigObject(TAR_ENTRYENTITY + value.getIndex());
                if (cache != null) {
                    List<Map<String, Object>> list = SerializationUtils.fromJsonStringToList(cache, Map.class);
                    dataMap.put(value.getIndex() + "", list);
                }
            }
        }
        return dataMap;
    }

    private List<Map<String, Object>> getCurrentList() {
        DynamicObjectCollection entity = getCurTarEntryData();
        List<Map<String, Object>> list = new ArrayList<>(10);
        // Each row is copied into a map holding "tarid", a "tar" field for every DIM_MEMBER
        // property name, and "tardim" or "tarrange" when the grid has those columns.
        for (DynamicObject row : entity) {
            Map<String, Object> map = new HashMap<>(16);
            map.put(TAR_PREFIX + ID, row.get(TAR_PREFIX + ID));
            for (String prop : ERPModuleEnum.DIM_MEMBER.getProps()) {
                map.put(TAR_PREFIX + prop, row.get(TAR_PREFIX + prop));
            }
            DataEntityPropertyCollection properties = row.getDynamicObjectType().getProperties();
            if (properties.containsKey(TAR_PREFIX + DIM)) {
                map.put(TAR_PREFIX + DIM, row.get(TAR_PREFIX + DIM));
            }
            if (properties.containsKey(TAR_PREFIX + RANGE)) {
                map.put(TAR_PREFIX + RANGE, row.get(TAR_PREFIX + RANGE));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Reads the target grid of the child form named by LAST_MODULE_PAGE. If no child page is
     * recorded or it is no longer open, it returns an empty collection, which saveScheme treats as
     * nothing to save.
     */
    private DynamicObjectCollection getCurTarEntryData() {
        String newPage = getPageCache().get(LAST_MODULE_PAGE);
        IFormView iFormView = getView().getView(newPage);
        if (newPage != null && iFormView != null) {
            return iFormView.getModel().getEntryEntity(TAR_ENTRYENTITY);
        } else {
            return new DynamicObjectCollection();
        }
    }

    /**
     * 存储分配方案明细表中的维度DimScheme数据
     *
     * @param schemeId 分配方案Id
     */
    private void saveDimSchemeDetails(long schemeId) {
        // Every dimension of the model is stored as a detail pointing at "bcm_dimension" by its
        // id, whatever the modules hold.
        List<McDisSchemeDetailSaveBean> mcDisSchemeDetailList = new ArrayList<>(10);
        DynamicObjectCollection allDimensions = DimensionServiceHelper.getAllDimensions(getModelId());
        for (DynamicObject dimension : allDimensions) {
            McDisSchemeDetailSaveBean tar = new McDisSchemeDetailSaveBean(dimension.getLong("id"),
                    "bcm_dimension", "");
            mcDisSchemeDetailList.add(tar);
        }
        McDisSchemeDetailService.getInstance().saveNewList(schemeId, DisSnapshotHandlerEnum.DIMENSION.getNumber(), mcDisSchemeDetailList);
    }

}
