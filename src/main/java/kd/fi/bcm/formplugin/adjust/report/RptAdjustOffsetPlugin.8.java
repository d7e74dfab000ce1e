package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.adjust.provider.AdjustDimensionScopeProvider;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.compress.utils.Sets;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 标记值更改
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        if("inputmode".equalsIgnoreCase(changesign)){
            return;
        }
        if (changesign.startsWith("bcm_")) {
            // 通用维设置或列显隐刷新过程中不处理
            if (getPageCache().get("DIM_SETTING") != null || getPageCache().get("setColumnVisble") != null) {
                return;
            }
            IDNumberTreeNode node = null;
            // The dimension number is the text after the last underscore of the field key. For
            // example, a key "a_b_Currency" gives "Currency".
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);
            DynamicObject temp = (DynamicObject) this.getModel().getValue(changesign);
            if (null != temp) {

                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(number);
                // 父成员重定向到明细成员
                node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(), entityNum, temp);

                // Wraps the redirect, clearing and check steps in init mode, up to endInit below.
                // The setValue calls on changesign here are meant not to be handled as a fresh
                // user change.
                getModel().beginInit();

                // A member that cannot be resolved or is not a leaf is rejected. The field is
                // cleared and node is set to the not-found marker, so the common-dimension entry
                // below is set to null.
                if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
                    // 我方组织只允许关联组织这一个系统变量
                    if (DimTypesEnum.MYCOMPANY.getNumber().equalsIgnoreCase(number)
                            && SystemVarsEnum.isDimVarsByNumber(node.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                        this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin",
                                            new Object[]{}));
                        this.getModel().setValue(changesign, null);
                        node = IDNumberTreeNode.NotFoundTreeNode;
                    } else if (node.getId() != temp.getLong("id")) {
                        this.getModel().setValue(changesign, node.getId());

                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "RptAdjustOffsetPlugin_54", "fi-bcm-formplugin", new Object[]{}));
                    this.getModel().setValue(changesign, null);
                    node = IDNumberTreeNode.NotFoundTreeNode;
                }
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    IDNumberTreeNode finalNode = node;
                    // 校验各行科目的有效性维度是否包含所选成员
                    Set<Integer> effectRows = this.getRealEffectRows().stream().filter(row -> {
                        Cell accCell = this.getEffectiveSheet().getCell(row, createOrGetIndexMap().getOrDefault("Account", 0));
                        Long memId = LongUtil.toLong(accCell.getUserObject("membid"));
                        if (memId != 0L) {
                            Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(memId, getModelId());
                            Set<String> scope = accountDimValMap.get(finalNode.getDimNumber());
                            if (!CollectionUtil.isEmpty(scope)) {
                                return !scope.contains(finalNode.getNumber());
                            }
                        }
                        return false;
                    }).map(i -> i + 1).collect(Collectors.toSet());
                    StringBuilder sb = new StringBuilder(16);
                    if (!CollectionUtil.isEmpty(effectRows)) {
                        // Failing either check clears the field and sets node to the not-found
                        // marker. Both messages are collected and shown in one tip.
                        node = IDNumberTreeNode.NotFoundTreeNode;
                        this.getModel().setValue(changesign, null);
                        sb.append(String.format(ResManager.loadKDString("通用维“%1$s %2$s”不满足第%3$s行的科目有效性，已经自动清除当前通用维数据。",
                            "RptAdjustOffsetPlugin_69", "fi-bcm-formplugin", new Object[]{}), number, finalNode.getNumber(), effectRows));
                    }
                    // 校验各行科目的维度范围配置是否包含所选成员
                    Set<Integer> scopeRows = this.getRealEffectRows().stream().filter(row -> {
                        String accountNum = "";

                        Cell accountCell = this.getEffectiveSheet()
                                .getCell(row, indexMap.get("Account"));
                        if (accountCell.getUserObject().getMemberFromUserObject() != null
                                && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                            accountNum = (String) this.getEffectiveSheet()
                                    .getCell(row, indexMap.get("Account")).getUserObject("membnumber");
                        }
                        return !checkAccountDimScope(row, getCtx().getSctx().getDimensionByNumber(number).getNumber(), accountNum, Sets
                            .newHashSet(finalNode.getNumber()));
                    }).map(i -> i + 1).collect(Collectors.toSet());
                    if (!CollectionUtil.isEmpty(scopeRows)) {
                        node = IDNumberTreeNode.NotFoundTreeNode;
                        this.getModel().setValue(changesign, null);
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(String.format(ResManager.loadKDString("通用维“%1$s %2$s”不满足第%3$s行的分录分类有效维度组合配置，已经自动清除当前通用维数据。",
                            "RptAdjustOffsetPlugin_75", "fi-bcm-formplugin", new Object[]{}), number, finalNode.getNumber(), scopeRows));
                    }
                    if (sb.length() > 0) {
                        this.getView().showTipNotification(sb.toString());
                    }

                }

                this.getModel().endInit();
            }
            // A cleared field (temp null) is treated like a rejected member, and the entry's
            // member is set to null.
            if (null == node)
                node = IDNumberTreeNode.NotFoundTreeNode;
            // Only the first common-dimension entry whose number matches, ignoring case, is
            // updated.
            for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
                if (!com.getDimension().getNumber().equalsIgnoreCase(number))
                    continue;
                Member member = null;
                if (IDNumberTreeNode.NotFoundTreeNode != node) {
                    member = TemplateDimSettingUtil.convertMemberTree2Member(node,
                            DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
                    member.setDimension(com.getDimension());
                }
                com.setMember(member);
                break;
            }
            if ("ChangeType".equalsIgnoreCase(number)) {
                convertRowData(this.getRealEffectRows());
            } else if ("Currency".equalsIgnoreCase(number)) {
                // 返回币别
                getPageCache().put("currencyId", node == IDNumberTreeNode.NotFoundTreeNode ? "0" : node.getId().toString());
                this.sendMsg(this.getView(), new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "changeCurrency"));
                this.setColumnVisble();// 刷新币别相关列显隐(原币,本币,元,万元,多币别)
                this.cacheSpreadModel();
            }
            cacheAdjustModel(adjust);
        } else if (changesign.equals("ischeckolaporg")) {
            this.getAdjustModel().setIgnoreOrgStruct(((Boolean) this.getValue(changesign)));
            cacheAdjustModel(this.getAdjustModel());
        } else if (changesign.equals("bussnesstype")) {
            // Clearing the business type is not allowed; the old value is written back.
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
                return;
            }
            String processNumber = null;
            BusinessTypeEnum newValue = BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            // Only ADJUSTLAYERLEVEL (CADJ) and ADJUSTSUBLEVEL (ADJ) set a process. Any other value
            // is reverted to the old one.
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                this.getAdjustModel().setProcess(processNumber);
            } else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                this.getAdjustModel().setProcess(processNumber);
            } else {
                this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            if (newValue != null) {
                this.getModel().setValue("businesstypetext", newValue.getText());
                this.getAdjustModel().setBussnesstype(newValue.getName());
            }
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,name,number", new QFilter[]{
                    new QFilter("model", "=", getAdjustModel().getModelId()), new QFilter("number", "=", processNumber)});
            if (process != null) {
                this.getAdjustModel().getCommDimensionEntries().stream()
                        .filter(com -> com.getDimension().getNumber().equals("Process")).forEach(com -> {
                            com.getMember().setId(process.getLong("id"));
                            com.getMember().setNumber(process.getString("number"));
                            com.getMember().setName(process.getString("name"));
                        });
                cacheAdjustModel(this.getAdjustModel());
                // 清空adjust对象，重新加载自动更新当前业务流程维度对应的值
                adjust =null;
                // 设置业务流程成员前后都不标记为改变
                this.getModel().setDataChanged(false);
                this.getModel().setValue(sugarF7Key("bcm_processmembertree", "Process"), process);
                this.getModel().setDataChanged(false);
            }
            setTitle();
        } else if ("number".equals(changesign)) {
            this.getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(this.getAdjustModel());
        } else if ("name".equals(changesign)) {
            this.getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(this.getAdjustModel());
        } else if ("balancetype".equals(changesign)) {
            // Integer.parseInt throws NumberFormatException if the new value is not a whole
            // number.
            this.getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
            cacheAdjustModel(this.getAdjustModel());
        } else if ("templatecatalog".equals(changesign)) {
            Object catalogId = this.getValue("templatecatalog_id");
            this.getAdjustModel().setTemplatecatalog(catalogId == null ? null : catalogId.toString());
            cacheAdjustModel(this.getAdjustModel());
        }
        if ("linkagename".equals(changesign)
                || "linkagenumber".equals(changesign)
                || "multiplecurrencytext".equals(changesign)) {
            // 联动公式 多币别 下面几个字段不影响模型，不标记为编辑状态
        } else {
            setModifyStatus(true);
        }
    }

    private void convertRowData(List<Integer> effectRows) {
        // 批量处理
        Table<Integer, Integer, Object> groupDataTable = HashBasedTable.create();
        effectRows.forEach(row -> {
            String entryrowtype = this.getAdjustSheetHandler().getCellValue(
                    row,
                    this.getAdjustSheetHandler().getAreaPositionManger().getColIndexBySign("entryrowtype"), String.class);
            if (!"2".equals(entryrowtype)) {
                groupDataTable.put(row, 0, "");
            }
        });
        this.handleMutiUpdateSummuryValue(groupDataTable);
        this.doAfterSpreadEventHandle();
    }

    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        // The cache holds field keys separated by ";". Only keys not yet on the entity are added,
        // so calling this again adds nothing twice.
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity(
                        (Container) this.getControl("fieldsetpanelap"), mainEntityType, field,
                        unpackEntityNumber(field), this.getModel(), this.getView());
            }
        }
    }

    /**
     * 解析实体编码
     */
    private String unpackEntityNumber(String f7Key){
        // Drops the text from the last underscore onward; for example, "a_b_Entity" gives "a_b". A
        // key with no underscore makes substring throw StringIndexOutOfBoundsException.
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith("bcm_")) {
            String dimNum = splitDimNumByF7key(ctrlKey);
            Map<String, Object> f7map = SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            long dimId = LongUtil.toLongNoThrow(f7map.get(dimNum));
            // A dimension id of 0 or -1 means the key has no mapped dimension, and the default
            // control is kept.
            if (dimId == 0L || dimId == -1L) {
                return;
            }
            Dimension dim = this.getCtx().getSctx().getDimensionById(dimId);
            if (dim == null) {
                return;
            }
            SingleF7TypeEnum f7Type = AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber());
            if (PresetConstant.ENTITY_DIM.equals(dim.getNumber())) {
                f7Type = SingleF7TypeEnum.COMMON;
            } else if (PresetConstant.AUDITTRIAL_DIM.equals(dim.getNumber())) {
                f7Type = SingleF7TypeEnum.LEAF;
            }
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), this.getModelId(), dim.getId(), ctrlKey, this, false,
                    AdjustDimRedirectHelper.getSingeF7Type(dim.getNumber()));
            // 设置调整维度范围
            sf7.setCustomFilter(
                    AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(this.getCtx(), this.getAdjustModel(), dim.getId(), false, true, qf -> {
                        dealSpecialDimensionFilter(dim.getNumber(), qf);
                    }));
            // 我方组织可选调整系统变量
            if ("MyCompany".equals(dim.getNumber())) {
                sf7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            }
            e.setControl(sf7);
        }
    }

    @Override
    public void doClosedCallBack(ClosedCallBackEvent evt) {
        super.doClosedCallBack(evt);
        String actionId = evt.getActionId();
        // Member picks write into the top-left cell of the current selection. An empty return
        // leaves the sheet and the modify status unchanged.
        if (actionId.endsWith("process") || actionId.endsWith("entity") || actionId.equals("org")) {
            if (ObjectUtils.isEmpty(evt.getReturnData())) {
                return;
            }
            setModifyStatus(true);
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            // 点成员选择器
            Object input;
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                // Only the first selected row is used. A list pick is written as "name|number",
                // while a single data object is written as its id.
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + "|" + rows.getNumber();
            } else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getLong("id");
            }
            this.handleUpdateCellvalue(row, col, input);
        } else if ("btn_sharesetting".equals(actionId)) {
            // 点共享分录设置
            this.showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {
            this.openShareAdjustPage(evt);
        } else if ("saveAsTmp".equals(actionId)) {
            if (evt.getReturnData() != null) {
                DynamicObject obj = (DynamicObject) evt.getReturnData();
                FormShowParameter fs = new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model", getModelId());
                fs.setCustomParam("maxgroup", 0);
                fs.setCustomParam("entrysheet", toByteSerialized(this.getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(this.getAdjustModel()));
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), fs);
                this.getView().showForm(fs);
            }
        } else if ("dim_setting".equals(actionId)) {
            // 打开通用维对话框
            dealDimSetting(evt);
            refreshSheetStyle();
        } else if ("setstyle".equals(actionId)) {
            refreshSheetStyle();
            // 因为sheet可能发生变化，重新再设置一次样式
            refreshSheetPermStyle();
        } else if ("olaporg".equals(actionId)){
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            this.getEffectiveSheet().getCell(row, col);
            DynamicObject result = (DynamicObject) evt.getReturnData();
            if(result != null){
                this.handleUpdateCellvalue(row, col, result.getString("number"));
            }
        }
    }

    protected void dealDimSetting(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            // Set before the batch reload so propertyChanged skips every bcm_ field the reload
            // rewrites. It is removed right after, and before convertRowData, so later user edits
            // are handled again.
            getPageCache().put("DIM_SETTING", "dimsetting");
            // The other-currency cache is reset, since the reloaded rows may use different
            // currencies.
            getPageCache().put("otherCurrencyMap", null);
            batchLoadAfterDimSettingSheet(this.getAdjustModel(), this.getEffectiveSheet(), (AdjustModel) evt.getReturnData());
            getPageCache().remove("DIM_SETTING");
            this.convertRowData(this.getRealEffectRows());
            // olap组织有输入的行刷新背景样式
            AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(this.getAdjustSheetHandler(), this.getRealEffectRows(), olapOrg -> StringUtils
                    .isNotEmpty((String) this.getInputMemberReader().resolveInputValue("olaporg", olapOrg)));
        }
    }

    /**
     * 重新设置通用维
     * @param oldAdjustModel 原先界面模型的AdjustModel
     * @param oldSheet 原先界面模型的sheet
     * @param newAdjustModel 通用维设置后的AdjustModel
     */
    public void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel) {
        // 原通用维成员id（不含组织）
        Map<String, Long> oldComMap = new HashMap<>(16);
        // Entity is left out, so Entity cells always come from each row's own user object. A
        // common dimension with no member is recorded as 0, not skipped.
        oldAdjustModel.getCommDimensionEntries().stream().filter(p -> !"Entity".equals(p.getDimension().getNumber())).forEach(p -> {
            Long l = oldComMap.put(p.getDimension().getNumber(), p.getMember() == null ? 0L : p.getMember().getId());
        });
        // 获取原先分录的用户对象
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        Object value;
        List<Integer> effectRows = this.getRealEffectRows();
        // The new model starts with no spread JSON and no data; its content is rebuilt only from
        // the captured old entries.
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        // 先清空模型数据
        this.clearSpreadModel();
        adjust = newAdjustModel;
        // Uses the larger of the old and current row counts so no old row is dropped when the new
        // layout is shorter.
        int maxRow = Math.max(oldSheet.getMaxRowCount(), this.getEffectiveSheet().getMaxRowCount());
        this.getAdjustSheetHandler().setMaxRow(maxRow);
        // 重置一下sheet,方便存入数据
        this.initPage();
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
        // Rows run from 1 to maxRow inclusive. They are looked up in oldEntryList by their number
        // as a string, and a missing row yields a null value.
        for (int row = 1; row <= maxRow; row++) {
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (Map.Entry<String, Integer> p : this.getAreaPositionManger().createOrGetIndexMap().entrySet()) {
                // 币别不回填
                if("Currency".equals(p.getKey())){
                    continue;
                }
                // 有效性行+旧有通用维包含当前维 取用旧成员id，否则取用用户对象
                if (isEffectiveRow && oldComMap.containsKey(p.getKey())) {
                    value = oldComMap.get(p.getKey());
                } else {
                    // 这个value取到的是用户对象。此处赋值value不转id
                    value = oldEntryList.getOrDefault(rowStr, Collections.emptyMap()).get(p.getKey());
                }
                postDataInfoList.add(MapInitHelper.ofCvMap(row, p.getValue(), value));
            }
        }
        // The spread manager is bound to the rebuilt spread model before the collected values are
        // posted into it.
        this.getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
        this.handleUpdateMulvalueAfterEvent(postDataInfoList);
        this.setColumnVisble();
        // 缓存调整模型
        cacheAdjustModel(adjust);
    }

}
