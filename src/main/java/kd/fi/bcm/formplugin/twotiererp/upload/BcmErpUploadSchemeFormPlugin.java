/*
 * Edits an ERP data upload scheme whose per-dimension member scopes are kept as one JSON string in
 * the config field. After data binding, showConfig parses that string into entry rows. The user
 * adds rows and picks a dimension for each one; the dimension picker is limited to the current
 * model, and a dimension already used on another row is rejected. Clicking a row's scope text
 * opens a member picker limited to ERP-mapped members, and the close callback writes the chosen
 * members back to that row as JSON and display text. On save, the rows are serialized back into
 * config, and after the save the grid is rebuilt from that config.
 */
package kd.fi.bcm.formplugin.twotiererp.upload;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.fi.bcm.business.erp.service.BcmErpReceiveMappingService;
import kd.fi.bcm.business.erp.upload.ErpUploadSchemeConfigHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.erp.upload.ErpUploadMemberScopeBean;
import kd.fi.bcm.common.erp.upload.ErpUploadMemberScopeFilterBean;
import kd.fi.bcm.common.erp.upload.ErpUploadModelDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;
import kd.fi.bcm.formplugin.dimension.memberf7.BcmMemberF7Parameter;

/**
 * 概述: ERP数据上传方案页面。
 */
public class BcmErpUploadSchemeFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the entry grid; every row read and write in this plugin goes through it.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Supplies the ids of members that have ERP mappings, which decide what the member picker may
     * offer.
     */
    protected BcmErpReceiveMappingService bcmErpReceiveMappingService = new BcmErpReceiveMappingService();

    /**
     * Hooks the dimension F7 filter, the add and delete toolbar buttons, and clicks on the scope
     * text cell that open the member picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EpbsControlUtils.addF7SelectListener(this.getView(), this, "dimension");
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("memberscopetxt");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showConfig();
    }

    /**
     * Existing rows are deleted first, so calling this again after a save replaces the grid rather
     * than appending to it. Row i is filled from bean i of the parsed list, and the form is then
     * marked unchanged so that just loading does not count as an edit.
     */
    private void showConfig() {
        String config = (String) this.getModel().getValue("config");
        getModel().deleteEntryData(ENTRYENTITY);
        if (StringUtils.isNotEmpty(config)) {
            ErpUploadSchemeConfigBean erpUploadSchemeConfigBean = JSONUtils.parse(config, ErpUploadSchemeConfigBean.class);
            if (erpUploadSchemeConfigBean != null) {
                List<ErpUploadMemberScopeBean> erpUploadMemberScopeBeanList = erpUploadSchemeConfigBean.getConfig();
                // One row is created per configured dimension, so the row count always equals the
                // list size.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, erpUploadMemberScopeBeanList.size());
                this.getModel().beginInit();
                for (int i = 0; i < erpUploadMemberScopeBeanList.size(); i++) {
                    ErpUploadMemberScopeBean erpUploadMemberScopeBean = erpUploadMemberScopeBeanList.get(i);
                    this.getModel().setValue("dimension", erpUploadMemberScopeBean.getDimensionId(), i);
                    this.getModel().setValue("dimentitynumber", erpUploadMemberScopeBean.getEntityNumber(), i);
                    List<ErpUploadMemberScopeFilterBean> memberScope = erpUploadMemberScopeBean.getMemberScope();
                    // The scope is stored as JSON text; click and getMemberScopeList read back the
                    // same memberId, memberNumber and scope keys.
                    this.getModel().setValue("memberscope", JSONUtils.toJson(memberScope), i);
                    this.getModel().setValue("memberscopetxt", erpUploadMemberScopeBean.getShowText(), i);
                }
                this.getModel().endInit();
                getView().updateView(ENTRYENTITY);
                getModel().setDataChanged(false);
            }
        }
        // Also covers an empty config, where only the row deletion happened and should not leave
        // the form dirty.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        if ("dimension".equals(f7Key)) {
            long modelId = getModelId();
            if (modelId == 0) {
                event.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择源体系。",
                        "BcmErpUploadSchemeFormPlugin_1", "fi-bcm-formplugin"));
            } else {
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("number", "not in", Lists.newArrayList("Entity", "Scenario", "Year", "Period"));
                event.getCustomQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getType();
        if ("save".equals(operateKey)) {
            if (checkConfigInfo()) {
                setConfig();
            } else {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = ((FormOperate) afterDoOperationEventArgs.getSource()).getType();
        if ("save".equals(operateKey)) {
            showConfig();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_add":
                getModel().createNewEntryRow(ENTRYENTITY);
                break;
            case "btn_delete":
                deleteEntry();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if ("memberscopetxt".equals(clickKey)) {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
            DynamicObject dimension = entryRowEntity.getDynamicObject("dimension");
            if (dimension == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择维度。",
                        "BcmErpUploadSchemeFormPlugin_3", "fi-bcm-formplugin"));
                return;
            }
            long dimensionId = dimension.getLong("id");
            String dimNumber = dimension.getString("number");
            String memberScopeJson = entryRowEntity.getString("memberscope");
            JSONArray jsonArray = StringUtils.isNotEmpty(memberScopeJson) ? JSONArray.parseArray(memberScopeJson) : new JSONArray();
            List<SelectedData> selectedDataList = new ArrayList<>(10);
            if (jsonArray != null && jsonArray.size() > 0) {
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) obj;
                    selectedDataList.add(new SelectedData(dimensionId, jsonObject.getLong("memberId"), jsonObject.getInteger("scope")));
                }
            }
            // The dimension number also serves as the callback id that closedCallBack receives.
            openDimMemberF7(getModelId(), dimNumber, dimNumber, selectedDataList);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() != null) {
            int rowIndex = (getModel().getEntryCurrentRowIndex(ENTRYENTITY));
            f7ClosedCallBack(rowIndex, closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Each returned member becomes a JSON object with memberId, memberNumber, scope and name. The
     * names are joined with commas for the display text, so members named A and B show as "A,B".
     * Return data that is not an ArrayList is ignored.
     */
    protected void f7ClosedCallBack(int rowIndex, Object returnData) {
        StringJoiner names = new StringJoiner(",");
        if (returnData instanceof ArrayList) {
            @SuppressWarnings("unchecked")
            List<SelectedMember> dataList = (ArrayList<SelectedMember>) returnData;
            JSONArray jsonArray = new JSONArray(dataList.size());
            for (SelectedMember data : dataList) {
                JSONObject map = new JSONObject(16);
                map.put("memberId", data.getId());
                map.put("memberNumber", data.getNumber());
                map.put("scope", data.getScope());
                map.put("name", data.getName());
                names.add(data.getName());
                jsonArray.add(map);
            }
            getModel().setValue("memberscopetxt", names.toString(), rowIndex);
            getModel().setValue("memberscope", jsonArray.toJSONString(), rowIndex);
        }
    }

    /**
     * 打开F8界面。
     *
     * @param modelId         模型ID
     * @param dimNumber       维度编码
     * @param f7Key           标识
     * @param selectedMembers 已选择成员列表
     */
    private void openDimMemberF7(Long modelId, String dimNumber, String f7Key, List<SelectedData> selectedMembers) {
        // Members are ordered by long number and shown as number plus name. Only the Entity
        // dimension gets the default consolidation scheme as its view. Selection is mandatory only
        // when nothing is preselected, and several members can be chosen.
        BcmMemberF7Parameter f7Param = new BcmMemberF7Parameter(getModelId(), dimNumber);
        f7Param.setOrderBy("longnumber");
        f7Param.setShowCustomProperty(false);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            searchDefaultCslScheme(f7Param);
            f7Param.setShowView(true);
            f7Param.setEnableView(true);
        }
        f7Param.setShowCustomProperty(false);
        f7Param.setSelectedMembers(selectedMembers);
        //必录
        f7Param.setMustSelected(selectedMembers.isEmpty());
        //设置成员范围可选
        f7Param.setMultiSelect(true);
        // 对话框返回
        f7Param.setNewReturn(true);

        // Restricts the candidates to members that have an ERP mapping for this model and
        // dimension.
        f7Param.setCustomCommFilters(genCustomFilter(modelId, dimNumber).toSerializedString());
        CloseCallBack callBack = new CloseCallBack(this, f7Key);
        NewF7Utils.openF8(getView(), f7Param, callBack);
    }

    /**
     * When there are no mapped members, the always-false 1!=1 condition makes the picker offer
     * nothing instead of every member of the dimension.
     */
    private QFilter genCustomFilter(Long modelId, String dimNumber) {
        QFilter filter = QFilter.of("1=1");
        QFilter mappingMemIdFilter = getMappingMemIdFilter(modelId, dimNumber);
        if (mappingMemIdFilter != null) {
            filter.and(mappingMemIdFilter);
        } else {
            filter.and(QFilter.of("1!=1"));
        }
        return filter;
    }

    private QFilter getMappingMemIdFilter(Long modelId, String dimNumber) {
        // An empty set is returned as null, so genCustomFilter can switch to the empty-match
        // filter instead of building an "in" condition over no ids.
        Set<Long> memIds = bcmErpReceiveMappingService.getBcmERPMappingMemberIds(modelId, dimNumber);
        return memIds.isEmpty() ? null : new QFilter("id", "in", memIds);
    }

    /**
     * 获取默认方案作为F7视图。
     *
     * @param f7Param F7对象
     */
    private void searchDefaultCslScheme(BcmMemberF7Parameter f7Param) {
        // Cached under "<modelId>|DefaultScheme", for example "100|DefaultScheme" for model 100.
        // The loader returns 0 when the model has no such scheme, and a cached 0 means no view is
        // set.
        Long defaultCslScheme = (Long) GlobalCacheServiceHelper.getOrLoadFromCommonCache(this.getModelId() + "|" + "DefaultScheme", () -> {
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                    new QFilter("model", "=", this.getModelId()).and("number", "=", "DefaultScheme").toArray());
            if (cslScheme != null) {
                return cslScheme.getLong("id");
            }
            return 0L;
        });
        if (defaultCslScheme != 0) {
            f7Param.setViewId(defaultCslScheme);
        }
    }

    /**
     * 删除分录。
     */
    private void deleteEntry() {
        // Deletes every selected row at once. With no selection, the user gets a tip and nothing
        // changes.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "BcmErpUploadSchemeFormPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        getModel().deleteEntryRows(ENTRYENTITY, selectRows);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals("dimension")) {
            Long dimensionId = IDUtils.toLong2(e.getChangeSet()[0].getNewValue());
            if (checkDimensionIsSelected(dimensionId)) {
                return;
            }
            DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
            if (dimension != null) {
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                getModel().setValue("dimentitynumber", dimension.getString("membermodel"), rowIndex);
            }
        }
    }

    /**
     * Compares the new id with the dimension on every other row. Example: rows 0 and 1 both get
     * dimension 7 while row 1 is being edited, so a tip is shown, row 1's dimension and entity
     * number are cleared, and the method returns true. Ids of 0 or less never count as duplicates.
     */
    private boolean checkDimensionIsSelected(Long dimensionId) {
        DynamicObjectCollection rowDataList = getModel().getEntryEntity(ENTRYENTITY);
        if (!rowDataList.isEmpty()) {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            for (int i = 0; i < rowDataList.size(); i++) {
                DynamicObject dimension = rowDataList.get(i).getDynamicObject("dimension");
                if ((rowIndex != i) && (dimension != null)) {
                    if (dimensionId > 0 && dimensionId == dimension.getLong("id")) {
                        getView().showTipNotification(ResManager.loadKDString("请勿选择重复维度。",
                                "BcmErpUploadSchemeFormPlugin_4", "fi-bcm-formplugin"));
                        getModel().setValue("dimension", null, rowIndex);
                        getModel().setValue("dimentitynumber", "", rowIndex);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true for every form state, so a save always goes through setConfig.
     */
    private boolean checkConfigInfo() {
        return true;
    }

    /**
     * 设置上传方案配置信息。
     */
    private void setConfig() {
        // Packs the model id, the grid's member scopes and the model's dimension info into one
        // bean. Its JSON goes into config, which is the string showConfig parses.
        ErpUploadSchemeConfigBean config = new ErpUploadSchemeConfigBean();
        config.setModelId(getModelId());
        List<ErpUploadMemberScopeBean> memberScopeList = getMemberScopeList();
        config.setConfig(memberScopeList);
        ErpUploadModelDimensionInfoBean modelDimensionInfo = ErpUploadSchemeConfigHelper.getModelDimensionInfo(getModelId(), "sub");
        config.setModelDimensionInfo(modelDimensionInfo);
        this.getModel().setValue("config", config.toJsonString());
    }

    /**
     * 获取成员范围信息。
     *
     * @return 成员范围
     */
    private List<ErpUploadMemberScopeBean> getMemberScopeList() {
        // Rows without a dimension are skipped, and seq counts only the rows kept: rows [dimA,
        // empty, dimB] give seq 1 and 2. The member name in the row JSON is not copied into the
        // filter beans; only the show text keeps the names.
        List<ErpUploadMemberScopeBean> memberScopeList = new ArrayList<>(10);
        DynamicObjectCollection rowDataList = getModel().getEntryEntity(ENTRYENTITY);
        int seq = 1;
        for (DynamicObject memberScope : rowDataList) {
            DynamicObject dimension = memberScope.getDynamicObject("dimension");
            if (dimension != null) {
                ErpUploadMemberScopeBean erpUploadMemberScopeBean = new ErpUploadMemberScopeBean();
                long dimensionId = dimension.getLong("id");
                String dimNumber = dimension.getString("number");
                String entityNumber = memberScope.getString("dimentitynumber");
                String memberScopeJson = memberScope.getString("memberscope");
                String showText = memberScope.getString("memberscopetxt");
                erpUploadMemberScopeBean.setDimensionId(dimensionId);
                erpUploadMemberScopeBean.setDimension(dimNumber);
                erpUploadMemberScopeBean.setEntityNumber(entityNumber);
                erpUploadMemberScopeBean.setSeq(seq++);
                // A missing or empty scope string gives an empty filter list, never null.
                JSONArray jsonArray = StringUtils.isNotEmpty(memberScopeJson) ? JSONArray.parseArray(memberScopeJson) : new JSONArray();
                List<ErpUploadMemberScopeFilterBean> erpUploadMemberScopeFilterBeanList = new ArrayList<>();
                if (jsonArray != null && jsonArray.size() > 0) {
                    for (Object obj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) obj;
                        ErpUploadMemberScopeFilterBean erpUploadMemberScopeFilterBean = new ErpUploadMemberScopeFilterBean();
                        erpUploadMemberScopeFilterBean.setMemberId(jsonObject.getLong("memberId"));
                        erpUploadMemberScopeFilterBean.setMemberNumber(jsonObject.getString("memberNumber"));
                        erpUploadMemberScopeFilterBean.setScope(jsonObject.getInteger("scope"));
                        erpUploadMemberScopeFilterBeanList.add(erpUploadMemberScopeFilterBean);
                    }
                }
                erpUploadMemberScopeBean.setShowText(showText);
                erpUploadMemberScopeBean.setMemberScope(erpUploadMemberScopeFilterBeanList);
                memberScopeList.add(erpUploadMemberScopeBean);
            }
        }
        return memberScopeList;
    }
}
