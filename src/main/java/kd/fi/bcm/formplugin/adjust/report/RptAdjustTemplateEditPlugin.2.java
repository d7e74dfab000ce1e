package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.AdjustFormulaRegisterHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {

    /**
     * Shows or hides the bottom template panel.
     *
     * @param isHidden true to hide the panel
     */
    private void setReportPanel(boolean isHidden) {
        // Hiding or showing only toggles the lower pane of the split container; the template view
        // is loaded into "bottom_template" each time the pane is shown.
        SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
        bottomTemplate.hidePanel(SplitDirection.down, isHidden);
        if(!isHidden){
            showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Only control keys with the "bcm_" prefix get a single-member F7; the dimension number is
        // taken from the key and must be present in the "f7KeyValueMap" page cache.
        if (ctrlKey.startsWith("bcm_")) {
            String dimNum = splitDimNumByF7key(ctrlKey);

            Map<String, Object> f7map = SerializationUtils.fromJsonString(this.getPageCache().get("f7KeyValueMap"),
                    Map.class);
            long dimId =  Long.parseLong(String.valueOf(f7map.get(dimNum)));
            // A zero id means the key has no dimension mapped, so the control cannot be built.
            if (dimId == 0) {
                throw new KDBizException("not found dimension number ->" + dimNum);
            }
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util
                    .createBasedataEditSingleMemberF7(this.getView(), getModel(), this.getModelId(),dimId, ctrlKey, this, false,
                            AdjustDimRedirectHelper.getSingeF7Type(dimNum));
            if("bcm_audittrialmembertree_audittrail".equals(ctrlKey)){
                QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
                // For the audit trail control, the F7 is limited to leaf members of the current
                // model with the given data source.
                qf.and("isleaf", "=", "1");
                qf.and("datasource", "=", "3");
                sf7.setCustomFilter(qf);
                // The same filter selects the leaves whose ids and ancestor ids are passed to the
                // F7 as custom data.
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree", "id,parent", qf.toArray());
                List<Long> idList = new ArrayList<>(10);
                if (null != data && data.size() > 0) {
                    for (DynamicObject datum : data) {
                        getALLParent(idList,datum);
                    }
                }
                Map<String, Object> customParam = new HashMap<>(16);
                // Duplicate ids are expected here. Each parent is added once as a parent and again
                // as the next node, and leaves that share ancestors add them again. The set
                // removes the duplicates before the ids are sent.
                Set<Long> result = new HashSet<>(idList);
                customParam.put("fifterId", new ArrayList<>(result));
                customParam.put("ifFifterDataSource", "true");
                sf7.setCustomData(customParam);
            }
            sf7.setCustomFilter(this.getDimQFilter(-1, dimNum, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum)));
            sf7.setF7title(ResManager.loadKDString("\u6210\u5458\u9009\u62e9", "RptAdjustTemplateEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
            e.setControl(sf7);
        }
    }

    // Collects the node id and all of its ancestors in the audit trial member tree.
    private void getALLParent(List<Long> idList, DynamicObject data) {
        Long id = data.getLong("id");
        Long parentId = data.getLong("parent");
        idList.add(id);
        // A parent of 0 marks a root, which ends the recursion.
        if(parentId != 0L){
            idList.add(parentId);
            QFilter qf = new QFilter("id","=",parentId);
            DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", qf.toArray());
            getALLParent(idList,parentData);
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag stays true for the whole initialisation and is cleared only at the end.
        isInitPage = true;
        // Defaults come first. For an existing template they also put the spread data into the
        // page cache under KEY_SPREAD_MODEL before the page is initialised.
        setDefaultValue();
        registerFormula();
        showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        if (isAddNew()) {
            initEmptyAdjustTemplateModel();
        }
        initPage();
        refreshSheetStyle();
        // Filling the fields of an existing template should not leave the form marked as modified.
        if (!isAddNew()) {
            setModifyStatus(false);
        }
        isInitPage = false;
    }

    /**
     * An ISHIDE of false keeps the item visible. Paste formula, paste values and formatting, and
     * paste formula and formatting stay visible, and the other listed items are hidden.
     */
    private void hideContextMenuItems() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        // After the menu is trimmed, cells are locked and pasting Excel styles is turned off.
        SpreadClientInvoker.invokeLockLockCells(getClientViewProxy(), getSpreadKey());
        SpreadClientInvoker.invokeSetWorkbookOptions(
                getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
    }

    public void registerFormula() {
        // Custom formulas are registered under the name "adjustreport" for the current model.
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "adjustreport", AdjustFormulaRegisterHelper.getRegisterFormulaList(getModelId()));
    }

    public void setDefaultValue() {
        // A new template is built from the form's custom parameters, and an existing one is loaded
        // from "bcm_papertemplate" by "template_id".
        if (isAddNew()) {
            getRptAdjustTemplateModel().setBussnesstype((String) getFormCustomParam("bussnesstype"));
            // The process number is set through executeIgoredExc, so a business type that does not
            // resolve leaves the process unset.
            PlatUtil.executeIgoredExc(
                    tx -> getRptAdjustTemplateModel().setProcess(BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype()).getProcessNumber()));
            getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(JournalTypeEnum.NORMAL.getKey()));
            getRptAdjustTemplateModel().setModelId((Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            getRptAdjustTemplateModel().setStatus("0");
            getRptAdjustTemplateModel().setName((String) getFormCustomParam("name"));
            getRptAdjustTemplateModel().setNumber((String) getFormCustomParam("number"));
            getRptAdjustTemplateModel().setLinkCreateType((String) getFormCustomParam("linkcreatetype"));
            // "balancetype" must be a numeric string, or parseInt throws.
            getRptAdjustTemplateModel().setBalancetype(Integer.parseInt((String) getFormCustomParam("balancetype")));
            // Every new template gets a freshly generated group id.
            getRptAdjustTemplateModel().setGroup(GlobalIdUtil.genGlobalLongId());
            JSONObject permClass = (JSONObject) getFormCustomParam("permclass");
            if (permClass != null) {
                getRptAdjustTemplateModel().setPermClass(permClass);
            }
            Long templatecatalog = (Long) getFormCustomParam("templatecatalog");
            // A missing or zero catalog id is rejected before the catalog is loaded.
            if (templatecatalog == null || templatecatalog == 0) {
                throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b\u4e0d\u5b58\u5728\u3002", "RptAdjustTemplateEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalog, catalog.getDataEntityNumber());
            catalog.setId(templatecatalog);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            // The template type is derived from the catalog's longnumber.
            getRptAdjustTemplateModel().setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            getRptAdjustTemplateModel().setTemplateCatalog(catalog);
            getRptAdjustTemplateModel().setMultiplecurrency((String) getFormCustomParam("multiplecurrency"));
            Long foreigncurrency = LongUtil.toLong(getFormCustomParam("foreigncurrency"));
            // When no foreign currency is given, the id is stored as 0.
            getRptAdjustTemplateModel().setCvtBeforeCurrencyId(foreigncurrency == null ? 0L : foreigncurrency);
            Object tmplSceneStr = getView().getFormShowParameter().getCustomParam("tmpl_scene_cache");
            // The scene is optional. When it is present, its name is also shown in "scenarioset".
            if (Objects.nonNull(tmplSceneStr)) {
                Map<String, Object> tmplScene = (Map) deSerializedBytes(tmplSceneStr.toString());
                if (tmplScene != null) {
                    getRptAdjustTemplateModel().setTmplScene(tmplScene);
                    getModel().setValue("scenarioset", tmplScene.get("name"));
                }
            }
            getRptAdjustTemplateModel().setEffectiveText((String) getView().getFormShowParameter().getCustomParam("effectivetext"));
            Object effectDataObj = getView().getFormShowParameter().getCustomParam("effectivedata");
            // Effective data is deserialized only when it is a non-empty string.
            if (effectDataObj != null && StringUtils.isNotEmpty(effectDataObj.toString())) {
                getRptAdjustTemplateModel().setEffectiveData((Map) ObjectSerialUtil.deSerializedBytes(effectDataObj.toString()));
            }
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(getFormCustomParam("template_id"), "bcm_papertemplate");
            getRptAdjustTemplateModel().loadDynaObj2Model(dy);
            Map<String, Object> tmplScene = getRptAdjustTemplateModel().getTmplScene();
            if (tmplScene != null) {
                getModel().setValue("scenarioset", tmplScene.get("name"));
            }
            getPageCache().put(KEY_SPREAD_MODEL, getRptAdjustTemplateModel().getData());
            if (dy.get("executeorder") != null) {
                // Trailing zeros are removed before caching, so 2.50 is stored as "2.5".
                getPageCache().put("rptadjust_execute_order", dy.getBigDecimal("executeorder").stripTrailingZeros().toString());
            }
            getModel().setValue("adjustcatalog", getRptAdjustTemplateModel().getAdjustCatalogId());
        }
        getModel().setValue("model", getRptAdjustTemplateModel().getModelId());
        // The model id is mirrored into the page cache as a string.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getRptAdjustTemplateModel().getModelId()));
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(getRptAdjustTemplateModel().getModelId());
        getModel().setValue("bussnesstype", getRptAdjustTemplateModel().getBussnesstype());
        // The display text is looked up by business type in the model's business-type map.
        getModel().setValue("businesstypetext", bizTypeShow.get(getRptAdjustTemplateModel().getBussnesstype()));
        getModel().setValue("name", getRptAdjustTemplateModel().getName());
        getModel().setValue("number", getRptAdjustTemplateModel().getNumber());
        // The field holds the inverse of isApplyRateCvtSetSchemes.
        getModel().setValue("isupdaterate", !getRptAdjustTemplateModel().isApplyRateCvtSetSchemes());
        getModel().setValue("balancetype", getRptAdjustTemplateModel().getBalancetype());
        // The stored integer is mapped back to its BalanceTypeEnum to get the display name.
        getModel().setValue("balancetext", BalanceTypeEnum.getEnumByIndex(getRptAdjustTemplateModel().getBalancetype()).getName());
        getModel().setValue("linkcreatetype", getRptAdjustTemplateModel().getLinkCreateType());
        getModel().setValue("journaltype", getRptAdjustTemplateModel().getJournaltype());
        getModel().setValue("description", getRptAdjustTemplateModel().getDescription());
        getModel().setValue("multiplecurrency", getRptAdjustTemplateModel().getMultiplecurrency());
        getModel().setValue("foreigncurrency", getRptAdjustTemplateModel().getCvtBeforeCurrencyId());
        getModel().setValue("effectivetext", getRptAdjustTemplateModel().getEffectiveText());
        if (getRptAdjustTemplateModel().getPermClass() != null) {
            // Only the "id" of the permission class JSON is written to the field.
            getModel().setValue("permclass", ((JSONObject) getRptAdjustTemplateModel().getPermClass()).get("id"));
        }
        getView().setFormTitle(
                new LocaleString(ResManager.loadKDString("\u901a\u7528\u5206\u5f55\u6a21\u677f-%s", "RptAdjustTemplateEditPlugin_7", "fi-bcm-formplugin", new Object[] {getRptAdjustTemplateModel().getName()})));
        // The model is cached only after every field has been filled from it.
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
    }

}
