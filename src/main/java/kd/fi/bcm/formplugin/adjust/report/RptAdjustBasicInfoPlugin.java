/*
 * Backs a dialog that gathers the basic settings of a new report adjustment and hands them back to
 * the parent view. afterCreateNewData fills defaults from the form's custom parameters, reserves a
 * code-rule number when a rule exists, and builds the business type and template combos. refresh
 * then works out which fields show and what values they hold, and propertyChanged reruns parts of
 * that work as the user edits. On btn_ok, click validates through isAllInput, packs the values
 * into a map for returnDataToParent and closes the view. The page cache is the shared state:
 * initCodeRuleData writes the code-rule flags and reserved number, click reads them and marks the
 * number as handed over, and beforeClosed recycles the number unless that mark is set.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustComboEditUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class RptAdjustBasicInfoPlugin extends AbstractBaseFormPlugin {

    /**
     * Used as the control key, the model property and the return-map key, so all three must keep
     * this same name.
     */
    private static final String PERMISSION_CLASS = "permclass";
    /**
     * These keys name page-cache entries and also keys of the map returned to the parent, so
     * renaming one changes both what is cached and what the parent reads.
     */
    private static final String IS_USE_CODE_RULE = "isUseCodeRule";
    private static final String IS_ADD_VIEW = "isAddView";
    private static final String IS_MODIFIABLE = "isModifiable";
    private static final String SHOW_NUMBER = "showNumber";
    /**
     * Only click writes this entry, always as "0"; beforeClosed recycles the reserved number for
     * any other value, including when the entry is absent.
     */
    private static final String IS_RECYCLE_RULE_NUMBER = "is_recycle_rule_number";

    @Override
    public void initialize() {
        super.initialize();
        // Only the entity field is mapped, as a non-leaf single-member F7, before the base class
        // sets up the F7 editors.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        super.setSingleF7Filter(bdEdit);
        String entity = bdEdit.getDimNumber();
        // Only the entity dimension gets extra filtering; other single-member F7s keep just the
        // base-class filter.
        if ("entity".equals(entity)) {
            // Candidates are limited to members of the consolidation scheme passed in the custom
            // parameters that are non-leaf and not exchange-rate members.
            QFilter qf = new QFilter("cslscheme", "=", getView().getFormShowParameter().getCustomParam("cslscheme"));
            qf.and("isleaf", "=", "0");
            qf.and("isexchangerate", "=", "0");
            // The primary keys are cast to Long, so this relies on the entity keys being Long
            // values.
            List<Long> filterList = QueryServiceHelper.queryPrimaryKeys(bdEdit.getEntity(), qf.toArray(), null, -1).stream().map(p -> (Long) p).collect(Collectors.toList());
            // Custom data may not exist yet, so a map is created before any entry is put.
            if (bdEdit.getCustomData() == null) {
                bdEdit.setCustomData(new HashMap<>(16));
            }
            bdEdit.getCustomData().put("cslschemeisselect", true);
            bdEdit.getCustomData().put("cslscheme", getView().getFormShowParameter().getCustomParam("cslscheme"));
            // When no member matches, the filter entry is left out entirely rather than passed as
            // an empty list.
            if (!filterList.isEmpty()) {
                bdEdit.getCustomData().put("filter", filterList);
            }
        }
    }

    /**
     * Whether the form was opened from an organization tree.
     */
    private boolean isOrgTreeType() {
        // The caller must pass isOrgTreeType; unboxing a missing value throws
        // NullPointerException.
        return (Boolean) this.getView().getFormShowParameter().getCustomParam("isOrgTreeType");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The code-rule number is built from custom parameters, not model values, so it can run
        // before the model fields below are filled.
        initCodeRuleData();
        getModel().setValue("model", getFormCustomParam("model"));
        getModel().setValue("cslscheme", getFormCustomParam("cslscheme"));
        // Journal type falls back to "1" and the template catalog to 0L (read from the caltlogId
        // parameter) when the caller does not pass them.
        getModel().setValue("journaltype", getFormCustomParam("journaltype", "1"));
        getModel().setValue("templatecatalog", getFormCustomParam("caltlogId", 0L));
        // Fills the business type combo and returns its items; a missing selectedNodeIsLeaf
        // parameter is passed on as null.
        List<ComboItem> bussnesstypeComboItemList = AdjustModelUtil.setBusinessType(this.getModel(), (ComboEdit) this.getControl("bussnesstype"), this.getModelId(), (Boolean) getFormCustomParam("selectedNodeIsLeaf"), true, null,false);
        // template choices follow the available business types
        this.setAdjustTemplateComboEdit(AdjustModelUtil.getBussnesstypesFromCombo(bussnesstypeComboItemList));
        // Runs last because refresh reads bussnesstype, which is only set by the call above.
        refresh();
    }

    /**
     * Recomputes every field that depends on the business type or entity; afterCreateNewData and
     * propertyChanged both call it.
     */
    private void refresh() {
        AdjustComboEditUtil.rebuildBalanceTypeComboItemList((ComboEdit) this.getControl("balancetype"), (Boolean) this.getModel().getValue("isbaseaccessible"));
        // Merge status runs before the currency refresh because it may set entity, and
        // refreshMultipleCurrency reads entity_id.
        this.refreshMergeStatus();
        this.refreshMultipleCurrency();
        String bussnesstype = (String) this.getModel().getValue("bussnesstype");
        String process = BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber();
        // isbaseaccessible shows only for the ERAdj process and a non-leaf selected node; a
        // missing selectedNodeIsLeaf counts as TRUE, which hides the field.
        this.getView().setVisible(("ERAdj".equals(process)) && !getFormCustomParam("selectedNodeIsLeaf", Boolean.TRUE), "isbaseaccessible");
        boolean isStockOrgModifiable = ConfigServiceHelper.getBoolChildParam(getModelId(), "isStockOrgModifiable", "isStockOrgModifiable");
        boolean isShowIgnoreOrgStruct = OrgRelaProcessMembPool.isRelaProcess(process);
        // ischeckolaporg needs both the model's isStockOrgModifiable setting and a relation
        // process to be visible.
        this.getView().setVisible(isStockOrgModifiable && isShowIgnoreOrgStruct, "ischeckolaporg");
        // When the field is hidden it is forced to false, so click does not pass on a true value
        // the user can no longer see or change.
        if (!isStockOrgModifiable || !(isShowIgnoreOrgStruct)) {
            this.getModel().setValue("ischeckolaporg", false);
        }
    }

    /**
     * Without a code rule for bcm_rptadjust, only the false flag is cached and the number field
     * stays as the form defines it for manual entry.
     */
    private void initCodeRuleData() {
        CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("bcm_rptadjust");
        if (null == codeRuleInfo) {
            this.getPageCache().put(IS_USE_CODE_RULE, String.valueOf(false));
            return;
        }
        Boolean isAddView = codeRuleInfo.getIsAddView();
        Boolean isModifiable = codeRuleInfo.getIsModifiable();
        // Unboxes the rule's flags: a rule not shown on add hides the number field, and one shown
        // but not modifiable disables it.
        if (!isAddView) {
            this.getView().setVisible(false, "number");
        } else {
            if (!isModifiable) {
                this.getView().setEnable(false, "number");
            }
        }
        // A transient bcm_rptadjust object is filled from the custom parameters only so
        // batchGetNumbers can derive a number from them.
        DynamicObject adjustDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjustDy.set("scenario", getFormCustomParam("scenario"));
        adjustDy.set("year", getFormCustomParam("year"));
        adjustDy.set("period", getFormCustomParam("period"));
        // The selected node id fills both belongorg and entity.
        adjustDy.set("belongorg", getFormCustomParam("selectedNodeId"));
        adjustDy.set("entity", getFormCustomParam("selectedNodeId"));
        adjustDy.set("createtime", TimeServiceHelper.now());
        // One object goes in, so the first entry of the result is the reserved number.
        String showNumber = AdjustOperationHelper.batchGetNumbers("bcm_rptadjust", Collections.singletonList(adjustDy)).get(0);
        this.getModel().setValue("number", showNumber);
        // These entries are read back by click and beforeClosed; the flags are stored as
        // "true"/"false" strings and parsed with Boolean.valueOf there.
        this.getPageCache().put(IS_USE_CODE_RULE, String.valueOf(true));
        this.getPageCache().put(SHOW_NUMBER, showNumber);
        this.getPageCache().put(IS_ADD_VIEW, String.valueOf(isAddView));
        this.getPageCache().put(IS_MODIFIABLE, String.valueOf(isModifiable));
    }

    /**
     * Multiple currency is enabled only when the business type is a relation process, an entity is
     * chosen, RptAdjustEntryCopyHelper returns at least one currency for it, and isHwApp is false.
     */
    private void refreshMultipleCurrency() {
        String bussnesstype = (String) this.getModel().getValue("bussnesstype");
        // The true starting value is always overwritten by one of the two branches below.
        boolean isShowMultipleCurrency = true;
        Long mergeid = (Long) this.getModel().getValue("entity_id");
        // A null or zero entity_id takes the else branch; for example, a relation process with
        // entity_id 0 yields false, so mutiflex is hidden and multiplecurrency becomes "0".
        if (OrgRelaProcessMembPool.isRelaProcess(BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber()) && mergeid != null && mergeid != 0) {
            isShowMultipleCurrency = RptAdjustEntryCopyHelper.getMultipleCurrency(getModelId(), mergeid, bussnesstype).size() > 0;
        } else {
            isShowMultipleCurrency = false;
        }
        if (!ConfigServiceHelper.isHwApp() && isShowMultipleCurrency) {
            this.getView().setVisible(Boolean.TRUE, "mutiflex");
            this.getView().setEnable(Boolean.TRUE, "mutiflex");
            ((BasedataEdit) getControl("foreigncurrency")).setMustInput(true);
            // Selects multiple currency and then presets the foreign currency to the merge
            // entity's currency.
            this.getModel().setValue("multiplecurrency", "1");

            // year and period are parsed from their string form, so either numbers or numeric
            // strings work; a missing parameter throws NullPointerException.
            Long yearId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("year").toString());
            Long periodId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("period").toString());
            DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(mergeid, yearId, periodId);
            this.getModel().setValue("foreigncurrency", defaultCurrency);
        } else {
            // In the disabled case the flag is "0" and any chosen foreign currency is cleared.
            this.getView().setVisible(Boolean.FALSE, "mutiflex");
            this.getModel().setValue("multiplecurrency", "0");
            this.getModel().setValue("foreigncurrency", null);
        }
    }

    /**
     * Shows the merge node field and presets it from the selected node for relation processes.
     */
    private void refreshMergeStatus() {
        BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName(((String) this.getModel().getValue("bussnesstype")));
        // The merge node field is shown only for relation processes when the form is opened
        // from an org tree.
        boolean needMerge = isOrgTreeType() && OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber());
        this.getView().setVisible(needMerge, "entity");
        // The entity is preset from the selected node for relation processes even when the field
        // is hidden outside an org tree.
        if (OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber()) && getView().getFormShowParameter().getCustomParams().containsKey("selectedNodeId")) {
            this.getModel().setValue("entity", getView().getFormShowParameter().getCustomParam("selectedNodeId"));
        }
    }

    /**
     * Fills the template combo with the permitted adjustment templates.
     */
    private void setAdjustTemplateComboEdit(Set<String> bussnesstypes) {
        QFilter listFilterParameter = new QFilter("model", "=", getModelId());
        listFilterParameter.and("bussnesstype", "in", bussnesstypes);
        // Administrators see every matching template; others lose templates, and templates in
        // catalogs, that the permission map lists under NOPERM.
        if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
            listFilterParameter.and("id", "not in", PermClassEntityHelper.getPermissionMapBatch("bcm_adjusttemplate", getModelId() + "", getUserId() + "").get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
            listFilterParameter.and("templatecatalog.id", "not in", PermClassEntityHelper.getPermissionMapBatch("bcm_templatecatalog", getModelId() + "", getUserId() + "").get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        }
        DynamicObjectCollection templateArray = QueryServiceHelper.query("bcm_adjusttemplate", "id, name, number", new QFilter[]{listFilterParameter});
        List<ComboItem> items = new ArrayList<>(10);
        // The first item always has value "0", ahead of any queried template.
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u9ed8\u8ba4", "RptAdjustBasicInfoPlugin_0", "fi-bcm-formplugin", new Object[0])), "0"));
        // When the query returns nothing, only the first item remains.
        if (templateArray != null && !templateArray.isEmpty()) {
            for (DynamicObject template : templateArray) {
                items.add(new ComboItem(new LocaleString(template.getString("name")), template.getString("id")));
            }
        }
        ComboEdit comboEdit = ((ComboEdit) this.getControl("template"));
        comboEdit.setComboItems(items);
        // Selects the item with value 0, so the choice resets each time the combo is rebuilt.
        this.getModel().setValue("template", 0);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
        BasedataEdit templatecatalog = (BasedataEdit) getControl("templatecatalog");
        if (templatecatalog != null) {
            templatecatalog.addBeforeF7SelectListener(this);
        }
        BasedataEdit fcurrency = (BasedataEdit) getControl("foreigncurrency");
        if (fcurrency != null) {
            fcurrency.addBeforeF7SelectListener(this);
        }

        BasedataEdit permissionClass = (BasedataEdit) getControl(PERMISSION_CLASS);
        if (permissionClass != null) {
            // The permission class F7 gets a model-specific filter once, at registration.
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String chooseBaseDataEditName = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if ("templatecatalog".equalsIgnoreCase(chooseBaseDataEditName)) {
            // Caches catalog permissions in the page cache first, because getPermissionIds below
            // reads them from there.
            PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter model = new QFilter("model", "in", this.getView().getFormShowParameter().getCustomParam("model"));
            // The or is built inside the catalog type filter, so the result is model AND
            // (adjustment catalog type OR parent.id = 0).
            QFilter catalogtype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", 0L);
            QFilter finalFilters = model.and(catalogtype);
            // Users with root permission on the model skip the per-catalog permission check.
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            if (!isAdmin) {
                Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, parent.id", finalFilters.toArray(), "level");
                Set<Long> ids = PermClassCache.getPermissionIds(this.getPageCache(), maps.values());
                // With no permitted ids, the always-false 1 = 0 condition makes the list show
                // nothing instead of everything.
                if (CollectionUtils.isEmpty(ids)) {
                    finalFilters.and("1", "=", 0);
                } else {
                    finalFilters.and("id", "in", ids);
                }
            }
            // Added to the list's existing filters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(finalFilters);
        } else if ("foreigncurrency".equalsIgnoreCase(chooseBaseDataEditName)) {
            // Offers leaf currency members of the model, excluding the five numbers listed below.
            QFilter filter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
            filter.and("isleaf", "=", true);
            filter.and("number", "<>", "EC");
            filter.and("number", "<>", "DC");
            filter.and("number", "<>", "PC");
            filter.and("number", "<>", "OC");
            filter.and("number", "<>", "CNone");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Replaces the whole list filter parameter and orders the list by dseq.
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter), "dseq"));
        }
    }

    @Override
    public void click(EventObject evt) {
        IDataModel model = getModel();
        String number = (String) model.getValue("number");
        String name = (String) model.getValue("name");
        String journaltype = (String) model.getValue("journaltype");
        String updatecycle = (String) model.getValue("updatecycle");
        String bussnesstype = (String) model.getValue("bussnesstype");
        String balancetype = (String) model.getValue("balancetype");
        String multiplecurrency = (String) model.getValue("multiplecurrency");
        Long foreigncurrency = (Long) model.getValue("foreigncurrency_id");
        Long tmplog = (Long) model.getValue("templatecatalog_id");
        Long mergid = (Long) model.getValue("entity_id");
        String templateId = (String) model.getValue("template");
        Boolean ischeckolaporg = (Boolean) model.getValue("ischeckolaporg");
        String description = (String) model.getValue("description");
        DynamicObject permissionClass = (DynamicObject) model.getValue(PERMISSION_CLASS);
        // Stays empty when no foreign currency is chosen, so the map always carries a name string.
        String foreigncurrencyName = "";
        if (model.getValue("foreigncurrency") != null) {
            foreigncurrencyName = ((DynamicObject) model.getValue("foreigncurrency")).getString("name");
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modeId = (Long) formShowParameter.getCustomParam("model");
        // isAllInput shows its own tip on failure, so an invalid form simply stays open.
        if (this.isAllInput(number, name, journaltype, updatecycle, bussnesstype, tmplog, foreigncurrency, mergid)) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("number", number);
            map.put("name", name);
            map.put("journaltype", journaltype);
            map.put("updatecycle", updatecycle);
            map.put("bussnesstype", bussnesstype);
            map.put("model", modeId);
            map.put("ischeckolaporg", ischeckolaporg);
            BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
            // isRAdj is true for a known business type that is not a relation process.
            boolean isRAdj = businessTypeEnum != null && !OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber());
            // Outside an org tree, without a merge node, or for isRAdj, the merge id falls back to
            // the first entity member tree node under the Entity parent for this model and scheme;
            // none at all throws a KDBizException.
            if (!isOrgTreeType() || (mergid == null || mergid == 0) || isRAdj) {
                List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree", new QFilter[]{new QFilter("model", "=", modeId), new QFilter("cslscheme", "=", getView().getFormShowParameter().getCustomParam("cslscheme")), new QFilter("parent.number", "=", "Entity")}, null, 1);
                if (pkids.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u89c6\u56fe\u4e0b\u4e0d\u5b58\u5728\u4efb\u4f55\u53ef\u7528\u7ec4\u7ec7\uff0c\u8bf7\u7ef4\u62a4\u3002", "RptAdjustBasicInfoPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
                mergid = (Long) pkids.get(0);
            }
            // For isRAdj the fallback above is overwritten with the selected node, so there it
            // only acts as an existence check; for example, a relation process in an org tree with
            // entity 1001 returns merge 1001 unchanged.
            if (isRAdj) {
                mergid = LongUtil.toLong(formShowParameter.getCustomParam("selectedNodeId"));
            }
            map.put("merge", mergid);
            map.put("templatecatalog", tmplog);
            map.put("multiplecurrency", multiplecurrency);
            map.put("foreigncurrency", foreigncurrency);
            map.put("linkcreatetype", getValue("linkcreatetype"));
            map.put("foreigncurrencyName", foreigncurrencyName);
            // A null template or the first item's "0" both give 0L.
            map.put("template", templateId == null ? 0L : Long.parseLong(templateId));
            map.put("balancetype", balancetype);
            map.put("description", description);
            if (isUseCodeRule()) {
                map.put(IS_USE_CODE_RULE, true);
                map.put(IS_ADD_VIEW, Boolean.valueOf(getPageCache().get(IS_ADD_VIEW)));
                map.put(IS_MODIFIABLE, Boolean.valueOf(getPageCache().get(IS_MODIFIABLE)));
                map.put(SHOW_NUMBER, getPageCache().get(SHOW_NUMBER));
                // Marks the reserved number as handed to the parent, so the beforeClosed run
                // caused by close below does not recycle it.
                getPageCache().put(IS_RECYCLE_RULE_NUMBER, "0");
            } else {
                map.put(IS_USE_CODE_RULE, false);
            }
            if (permissionClass != null) {
                // Only the permission class primary key is returned, not the object.
                map.put(PERMISSION_CLASS, permissionClass.getPkValue());
            }
            map.put("isbaseaccessible", getModel().getValue("isbaseaccessible"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    private boolean isUseCodeRule() {
        // A missing entry or any string other than "true" counts as not using a code rule.
        return null != getPageCache().get(IS_USE_CODE_RULE) && Boolean.parseBoolean(getPageCache().get(IS_USE_CODE_RULE));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        String name = e.getProperty().getName();
        switch (name) {
            case "bussnesstype":
                BusinessTypeEnum typeEnum = BusinessTypeEnum.searchByName((String) this.getModel().getValue("bussnesstype"));
                // Any business type other than EADJ clears isbaseaccessible before refresh
                // rebuilds the balance type options from it.
                if (BusinessTypeEnum.EADJ != typeEnum) {
                    getModel().setValue("isbaseaccessible", Boolean.FALSE);
                }
                refresh();
                break;
            case "isbaseaccessible":
                String balancetype = (String) model.getValue("balancetype");
                // Only an explicit TRUE in the first change-set entry counts as base access turned
                // on.
                boolean isBaseAccessible = Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue());
                // With base access on, a balance type equal to the BALANCE index is cleared before
                // the options are rebuilt.
                if (isBaseAccessible && String.valueOf(BalanceTypeEnum.BALANCE.index).equals(balancetype)) {
                    model.setValue("balancetype", null);
                }
                AdjustComboEditUtil.rebuildBalanceTypeComboItemList((ComboEdit) this.getControl("balancetype"), isBaseAccessible);
                break;
            case "multiplecurrency":
                BasedataEdit foreigncurrency = (BasedataEdit) this.getControl("foreigncurrency");
                // "1" shows and requires the foreign currency; any other value hides it, drops the
                // requirement and clears it.
                if ("1".equals(model.getValue("multiplecurrency"))) {
                    this.getView().setVisible(Boolean.TRUE, "foreigncurrency");
                    foreigncurrency.setMustInput(true);

                    Object yearObj = this.getView().getFormShowParameter().getCustomParam("year");
                    Object periodObj = this.getView().getFormShowParameter().getCustomParam("period");
                    // The default currency here comes from selectedNodeId in the parent view's
                    // page cache, unlike refreshMultipleCurrency, which uses entity_id.
                    String selectedOrgId = this.getView().getParentView().getPageCache().get("selectedNodeId");

                    // If year, period or the parent's node id is missing, the foreign currency
                    // keeps its current value.
                    if (yearObj != null && periodObj != null && selectedOrgId != null) {
                        DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.parseLong(selectedOrgId), Long.parseLong(yearObj.toString()), Long.parseLong(periodObj.toString()));
                        model.setValue("foreigncurrency", defaultCurrency);
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, "foreigncurrency");
                    foreigncurrency.setMustInput(false);
                    model.setValue("foreigncurrency", null);
                }
                break;
            // The entity case falls through to default, which only breaks.
            case "entity":
                refresh();
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the loadInfoByTemplate callback is handled; other action ids are ignored.
        switch (actionId) {
            case "loadInfoByTemplate":
                // Null return data leaves the template unchanged.
                if (evt.getReturnData() != null) {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
                    // Only the first selected row is used, even when several come back.
                    Object templateId = selectedRows.get(0).getPrimaryKeyValue();
                    getModel().setValue("template", templateId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets journal type and business type from the given template.
     *
     * @param templateId template id
     */
    private void setDefaultValueByTemplateId(long templateId) {
        DynamicObject template = BusinessDataServiceHelper
                .loadSingleFromCache("bcm_adjusttemplate",
                        "id,bussnesstype,number,name,journaltype,spreaddim",
                        new QFilter[]{new QFilter("id", "=", templateId)});
        // Of the loaded fields, only journaltype and bussnesstype are copied to the model.
        String journalType = template.getString("journaltype");
        String bussnessType = template.getString("bussnesstype");
        getModel().setValue("journaltype", journalType);
        getModel().setValue("bussnesstype", bussnessType);
    }

    /**
     * Checks run in a fixed order: number present, number format, name, journal type, update
     * cycle, business type, foreign currency, merge node, then number uniqueness; the first
     * failure shows a tip and returns false.
     */
    private boolean isAllInput(String number, String name, String journaltype, String updatecycle, String bussnesstype, Long tmplog, Long foreigncurrency, Long mergid) {
        // A length of at least 1 is required, so an empty string counts as missing just like null.
        if (number != null && number.length() >= 1) {
            if (!BCMNumberRule.checkNumber(number)) {
                getView().showTipNotification(ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e4b\u95f4\u5fc5\u987b\u6709\u5176\u4ed6\u5b57\u7b26\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "RptAdjustBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (name != null && name.length() >= 1) {
                if (journaltype != null && journaltype.length() >= 1) {
                    if (updatecycle != null && updatecycle.length() >= 1) {
                        if (bussnesstype != null && bussnesstype.length() >= 1) {
                            // The multiple currency flag is read from the model, and a foreign
                            // currency id of null or 0 counts as not chosen.
                            if ("1".equals(getModel().getValue("multiplecurrency")) && (foreigncurrency == null || foreigncurrency == 0)) {
                                getView().showTipNotification(ResManager.loadKDString("\u5916\u5e01\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustBasicInfoPlugin_11", "fi-bcm-formplugin", new Object[0]));
                                return false;
                            }
                            BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
                            // The merge node is required only in an org tree and for a relation
                            // process.
                            if (isOrgTreeType() && OrgRelaProcessMembPool
                                    .isRelaProcess(businessTypeEnum.getProcessNumber())) {
                                if (mergid == null || mergid == 0) {
                                    getView().showTipNotification(ResManager.loadKDString("\u5408\u5e76\u8282\u70b9\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustBasicInfoPlugin_8", "fi-bcm-formplugin", new Object[0]));
                                    return false;
                                }
                            }
                            // Uniqueness is checked only when a number was reserved and the user
                            // changed it; for example, reserved A-001 edited to A-002 is checked
                            // within the model, year, scenario and period, while with no code rule
                            // the check never runs here.
                            String showNumber = getPageCache().get(SHOW_NUMBER);
                            if (null != showNumber && !StringUtil.equals(showNumber, number)) {
                                Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
                                Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
                                Object scenarioId = this.getView().getFormShowParameter().getCustomParam("scenario");
                                Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
                                if (AdjustmentServiceHelper.newAdjustNumberIsExist(modelId, yearId, scenarioId, periodId, number)) {
                                    getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u5df2\u5b58\u5728\u3002", "RptAdjustBasicInfoPlugin_9", "fi-bcm-formplugin", new Object[0]));
                                    return false;
                                }
                            }
                            return true;
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("\u4e1a\u52a1\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustBasicInfoPlugin_6", "fi-bcm-formplugin", new Object[0]));
                            return false;
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("\u66f4\u65b0\u5468\u671f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u5206\u5f55\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustBasicInfoPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustBasicInfoPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Recycles the reserved code-rule number when the dialog closes without click having
        // handed it over.
        super.beforeClosed(e);
        // give the reserved code rule number back unless it was passed on to the parent
        if (isUseCodeRule() && !"0".equals(this.getPageCache().get(IS_RECYCLE_RULE_NUMBER))) {
            String showNumber = this.getPageCache().get(SHOW_NUMBER);
            // A null or empty reserved number is not recycled.
            if (!StringUtils.isEmpty(showNumber)) {
                CodeRuleUtil.recycleCodeRuleNumber("bcm_rptadjust", showNumber);
            }
        }
    }

}
