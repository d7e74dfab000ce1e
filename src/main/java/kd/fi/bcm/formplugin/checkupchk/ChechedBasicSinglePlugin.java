/*
 * Drives the dialog that edits a check formula's basic information. The opener passes a serialized
 * ChkFormulaModel as the checkmodel custom parameter, along with org and temp ids, and the form
 * copies them into its fields when it is created. Property changes keep linked fields in step:
 * templates against stages, the consolidation-scheme switch against its field, and year against
 * year scope in the effective-range rows. On confirm, saveBasic validates the fields and writes
 * them into the model, which goes back to the parent before the dialog closes. On close, a new
 * number that was never confirmed is given back to the code rule.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * description: 校验公式基本信息编辑界面
 */
public class ChechedBasicSinglePlugin extends AbstractBaseFormPlugin {

    /**
     * Keys of the year, period and year-scope columns in the effective-range entry grid. They are
     * also matched against property names in propertyChanged and beforeF7Select.
     */
    private static final String year = "yearcol";
    private static final String period = "periodcol";
    private static final String yearscope = "yearscopecol";

    private static final String entryentity = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Registers org as a common single-member F7. afterCreateNewData caches the matching
        // mapping of org to the entity dimension.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Lists.newArrayList("org"),SingleF7TypeEnum.COMMON,map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("btn_cancel", "btn_confirm");//添加单击事件
        // Toolbar items addrow and deleterow for the entry grid arrive through itemClick.
        addItemClickListeners("advcontoolbarap");
        // The year, period, template and stage pickers are all filtered in beforeF7Select.
        BasedataEdit yearcol = this.getControl(year);
        yearcol.addBeforeF7SelectListener(this);
        BasedataEdit periodCol = this.getControl(period);
        periodCol.addBeforeF7SelectListener(this);
        //绑定模板 mulstage
        BasedataEdit multitemplate = this.getControl("multitemplate");
        multitemplate.addBeforeF7SelectListener(this);

        BasedataEdit mulStage = this.getControl("mulstage");
        mulStage.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults run first, so when an existing formula is loaded, the org and untemp values
        // from checkAndBuildEditPage overwrite those set here.
        setDefautValue();
        checkAndBuildEditPage();
        Map<String, String> f7Key2Dim = new HashMap<>(16);
        f7Key2Dim.put("org", DimTypesEnum.ENTITY.getNumber());
        // The F7 key to dimension map is stored serialized in the page cache, and the model id is
        // stored as a string.
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        this.getPageCache().put("model",  String.valueOf(getModelId()));
        // When isRPT() holds, the consolidation-scheme and stage fields are hidden.
        if (isRPT()) {
            getView().setVisible(false, new String[]{"isdistcslscheme", "mulcslscheme", "mulstage"});
        }
    }

    /**
     * 修改界面，自动带出基础信息内容
     */
    private void checkAndBuildEditPage() {
        // A null model skips all filling, but setDefautValue has already dereferenced the same
        // parameter, so a null model fails before it reaches this point.
        ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
        if (model != null && StringUtils.isNotEmpty(model.getNumber())) {
            this.getModel().setValue("number", model.getNumber());
        }
        // A non-empty name marks an existing formula, so every basic field is copied back. A model
        // that has only a number just gets that number from the check above.
        if (model != null && StringUtils.isNotEmpty(model.getName())) {
            this.getModel().setValue("number", model.getNumber());
            this.getModel().setValue("name", model.getMultiLangName());
            this.getModel().setValue("allowamount", model.getAllowamount());
            this.getModel().setValue("chkeffecttype", model.getChkeffecttype());
            this.getModel().setValue("org", model.getOrg());
            this.getModel().setValue("description", model.getDescription());
            this.getModel().setValue("islink", model.isLink());

            //是否存在多模板
            if (this.getModel().getValue("multitemplate") != null && !((DynamicObjectCollection)this.getModel().getValue("multitemplate")).isEmpty()) {
                this.getModel().setValue("untemp", true);
            } else {
                this.getModel().setValue("untemp", false);
                this.getView().setEnable(false, new String[]{"multitemplate"});
            }

            // The model's template flag overrides the check above. Without templates, the template
            // list is cleared and locked and stages become editable; with templates, stages are
            // locked.
            if (!model.getUmtemp()) {
                this.getModel().setValue("untemp", false);
                this.getModel().setValue("multitemplate", null);
                this.getView().setEnable(false, new String[]{"multitemplate"});
                this.getView().setEnable(true, new String[]{"mulstage"});

            } else {
                this.getView().setEnable(false, new String[]{"mulstage"});
            }

            // Stages are restored only when the model has some, so an empty list leaves the field
            // as it is.
            if (CollectionUtils.isNotEmpty(model.getMulStage())) {
                this.getModel().setValue("mulstage", model.getMulStage());
            }


        }
    }

    /**
     * 设置默认值
     */
    private void setDefautValue() {
        // cmodel is dereferenced without a null check, so the opener must always pass checkmodel.
        Object orgid = this.getFormCustomParam("org");
        Object temid = this.getFormCustomParam("temp");
        ChkFormulaModel cmodel = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
        // With no schemes, the field stays locked. Otherwise the switch is turned on and the saved
        // schemes are shown.
        if (CollectionUtils.isEmpty(cmodel.getMulCslscheme())) {
            this.getView().setEnable(false, new String[]{"mulcslscheme"});
        } else {
            this.getModel().setValue("isdistcslscheme", true);
            this.getView().setEnable(true, new String[]{"mulcslscheme"});
            this.getModel().setValue("mulcslscheme", cmodel.getMulCslscheme());
        }
        List<MultiTemplateModel> multiTemplate = cmodel.getMultiTemplate();
        // With no templates, untemp is still set to true and the template rows are skipped, but
        // the effective year and period rows are still loaded below.
        if(CollectionUtils.isEmpty(multiTemplate)){
            this.getModel().setValue("untemp", true);
            this.getModel().setValue("org", orgid);
            this.getView().setEnable(false, new String[]{"mulstage"});
        }

        // Each saved template becomes a new multitemplate row with a fresh global id. The row's
        // base data is built from the template's base type and getLastTempId().
        if (temid != null && CollectionUtils.isNotEmpty(multiTemplate)) {
            DynamicObjectCollection doc = new DynamicObjectCollection();
            for(MultiTemplateModel model : multiTemplate){
                DynamicObject chkSetting = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
                // 获取动态对象类型
                DynamicObject dynamicObject = new DynamicObject(chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(), DB.genGlobalLongId());
                DynamicObject dybase = new DynamicObject(model.getBasetype(), model.getLastTempId());
                dynamicObject.set("fbasedataid", dybase);
                doc.add(dynamicObject);
            }
            this.getModel().setValue("multitemplate",doc);
            this.getModel().setValue("untemp", true);
        }

        // org is set again after the template branches, whichever branch ran.
        this.getModel().setValue("org", orgid);
        // Effective years and periods come from the unsaved effectivedata map when it is present.
        // Otherwise they come from the stored bcm_chkformulasetting record by id, and an id of 0
        // loads nothing.
        if (cmodel.get("effectivedata") != null) {
            Map<String, Set<Long>> effectiveMap = (Map<String, Set<Long>>) cmodel.get("effectivedata");
            EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), effectiveMap);
        } else {
            if ((Long) cmodel.get("id") != 0) {
                EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), this.getPageCache(), cmodel.getId(), "bcm_chkformulasetting");
            }
        }

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addrow".equals(key)) {
            this.getModel().createNewEntryRow(entryentity);
        } else if ("deleterow".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
            // Deleting with no selected rows only shows a tip.
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的行。", "ChechedBasicSinglePlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.getModel().deleteEntryRows(entryentity, entryGrid.getSelectRows());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();//获取触发事件的控件标识
        if ("btn_confirm".equals(key)) {
            // Each click deserializes a fresh copy of the model. When saveBasic throws part way,
            // the partly filled copy is dropped and the dialog stays open.
            ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
            try {
                saveBasic(model);
            } catch (KDBizException e1) {
                //保存失败提示，不关闭界面
                this.getView().showTipNotification(e1.getMessage());
                return;
            }
            returnDataToParent(model);
            // Setting needRecycleNumber to false stops beforeClosed from giving back the number
            // that was just saved.
            this.getPageCache().put("needRecycleNumber", "false");
            this.getView().close();
        }
    }

    /**
     * Checks the required fields and copies them into the model in order. The first missing field
     * or a duplicate number throws KDBizException, which click shows as a tip.
     */
    private void saveBasic(ChkFormulaModel model) {
        String number = this.checkAndGetValue("number", ResManager.loadKDString("编码", "ChechedBasicSinglePlugin_0", "fi-bcm-formplugin", new Object[0])).toString();
        String name = this.checkAndGetValue("name", ResManager.loadKDString("名称", "ChechedBasicSinglePlugin_1", "fi-bcm-formplugin", new Object[0])).toString();

        // The number is checked against existing formulas using the formula's own id and the
        // current model id.
        CheckedFormulaUtil.existsFormula("number", number, ResManager.loadKDString("编码", "ChechedBasicSinglePlugin_0", "fi-bcm-formplugin", new Object[0]), model.getId(), getModelId());
        String allowamount = this.checkAndGetValue("allowamount", ResManager.loadKDString("容差", "ChechedBasicSinglePlugin_2", "fi-bcm-formplugin", new Object[0])).toString();
        String chkeffecttype = this.checkAndGetValue("chkeffecttype", ResManager.loadKDString("校验影响", "ChechedBasicSinglePlugin_3", "fi-bcm-formplugin", new Object[0])).toString();
        model.setNumber(number);
        model.setName(name);
        // Tolerance is parsed from the field's string form; for example "0.5" becomes 0.5.
        model.setAllowamount(Double.parseDouble(allowamount));
        model.setChkeffecttype(chkeffecttype);
        model.setModelId(getModelId());
        model.setIsLink((Boolean)this.getModel().getValue("islink"));
        //此处应该是创建组织
        DynamicObject org = (DynamicObject)this.checkAndGetValue("org", ResManager.loadKDString("创建组织", "ChechedBasicSinglePlugin_5", "fi-bcm-formplugin", new Object[0]));
        // Only the org's id is stored, not the org object.
        model.setOrg(org.getLong("id"));
        boolean untemp = (Boolean)this.getModel().getValue("untemp");
        List<MultiTemplateModel> multitemplate = new ArrayList(10);
        // With templates switched on, at least one is required. Each becomes a MultiTemplateModel
        // holding its id, the last template id looked up from its group, and its number.
        if (untemp) {
            DynamicObjectCollection template = (DynamicObjectCollection)this.checkAndGetValue("multitemplate", ResManager.loadKDString("模板", "ChechedBasicSinglePlugin_6", "fi-bcm-formplugin", new Object[0]));

            Map<Long, Long> groupId2LastTempIdMap = TemplateServiceHelper.getGroupId2LastTempIdMap(getModelId());


            for(DynamicObject dy: template){
                // A group missing from groupId2LastTempIdMap gives a null last template id.
                MultiTemplateModel multiTemplateModel = new MultiTemplateModel(dy.getLong("fbasedataid.id"), groupId2LastTempIdMap.get(dy.getLong("fbasedataid.group")),dy.getString("fbasedataid.number"));
                multiTemplateModel.setType(dy.getDynamicObjectType());
                multiTemplateModel.setBasetype(dy.getDynamicObject("fbasedataid").getDynamicObjectType());
                multitemplate.add(multiTemplateModel);
            }
            this.getView().getParentView().getFormShowParameter().setCustomParam("aa", 11);
            // Resets this form's temp custom parameter to 0.
            this.getView().getFormShowParameter().getCustomParams().put("temp", 0L);
            model.setUmtemp(true);
            // Sorts by number ignoring case, so "b01" and "A02" are stored as "A02", "b01"
            // whatever order they were picked in.
            multitemplate.sort((t1, t2) -> {
                return t1.getNumber().compareToIgnoreCase(t2.getNumber());
            });


            model.setMultiTemplate(multitemplate);

        } else {
            model.setUmtemp(false);
        }
        // Stages are copied as shown, even when the field is empty or null.
        model.setMulStage((DynamicObjectCollection)this.getModel().getValue("mulstage"));

        boolean isdistcslscheme = (Boolean)this.getModel().getValue("isdistcslscheme");
        // With the switch on, at least one scheme is required. With it off, an empty collection is
        // stored instead of null.
        if (isdistcslscheme) {
            model.setIsdistcslscheme(true);
            DynamicObjectCollection mulcslscheme = (DynamicObjectCollection)this.checkAndGetValue("mulcslscheme", ResManager.loadKDString("适用组织视图", "ChechedBasicSinglePlugin_11", "fi-bcm-formplugin", new Object[0]));
            model.setMulCslscheme(mulcslscheme);
        } else {
            model.setMulCslscheme(new DynamicObjectCollection());
        }

        model.setDescription(this.getModel().getValue("description"));
        // Stored under effectivedata, the same key setDefautValue reads back when the dialog
        // reopens.
        model.put("effectivedata", EffectiveYearPeriodUtil.saveEffectiveInfo(this.getModel()));

        //生效范围文本长度超过1000时提示精简
        if (model.get("effectivedata") != null && model.get("effectivedata").toString().length() > 1000) {
            throw new KDBizException(ResManager.loadKDString("请总结精简所选范围。", "ChechedBasicSinglePlugin_7", "fi-bcm-formplugin", new Object[0]));
        }

        //生效范围文本设置
        model.setPeriodTxt(EffectiveYearPeriodUtil.buildPeriodTxt(getModel(), model.getModelId()));
        // Only the current-locale text of the multi-language name is trimmed before it is stored.
        OrmLocaleValue ormLocaleValue= (OrmLocaleValue) this.getModel().getValue("name");
        ormLocaleValue.setLocaleValue(ormLocaleValue.getLocaleValue().trim());
        model.setMultiLangName(ormLocaleValue);
    }

    /**
     * Finds bcm_distributionstage rows for the current model whose template number is among the
     * chosen templates, then loads the bcm_datalockscene records they point to. Each record is
     * wrapped as a mulstage row of a new bcm_chkformulasetting object. Returns null when there are
     * no templates or no matches.
     */
    private DynamicObjectCollection getStagesByTemplate(DynamicObjectCollection templates) {
        if (templates == null || templates.isEmpty()) {
            return null;
        }

        QFilter filterStage = new QFilter("model", "=", getModelId());

        List<String> tempNumbers = templates.stream().map(d -> d.getString("fbasedataid.number")).collect(Collectors.toList());
        filterStage.and(new QFilter("templatenum", "in", tempNumbers));
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_distributionstage", "stage.id", filterStage.toArray());
        if (!query.isEmpty()) {
            DynamicObject [] load =  BusinessDataServiceHelper.load("bcm_datalockscene", "id,number,name", new QFilter("id", "in", query.stream().map(d -> d.get("stage.id")).toArray()).toArray());
            DynamicObject bd = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
            DynamicObjectCollection mulstage = bd.getDynamicObjectCollection("mulstage");
            for (DynamicObject object : load) {
                DynamicObject stage = mulstage.addNew();
                stage.set("fbasedataid", object);
            }
            return mulstage;
        }
        return null;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        ChkFormulaModel cmodel = (ChkFormulaModel) deSerializedBytes((String) this.getFormCustomParam("checkmodel"));
        // Only a new formula that has a number gives it back to the code rule, so a cancelled
        // dialog does not use up a generated number.
        if (isNeedRecycleNumber() && (!cmodel.isEdit()) && this.getModel().getValue("number") != null) {
            CodeRuleUtil.recycleCodeRuleNumber("bcm_chkformulasetting", "number", this.getModel().getValue("number").toString(), this.getModel().getValue("number").toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Switching untemp off clears and locks templates and unlocks stages. Switching it on
        // unlocks templates, and locks and clears stages.
        if ("untemp".equals(key)) {
            boolean untemp = (Boolean)e.getChangeSet()[0].getNewValue();
            if (!untemp) {
                this.getModel().setValue("multitemplate", null);
                this.getView().setEnable(false, new String[]{"multitemplate"});
                this.getView().setEnable(true, new String[]{"mulstage"});
            } else {
                this.getView().setEnable(true, new String[]{"multitemplate"});
                this.getView().setEnable(false, new String[]{"mulstage"});
                this.getModel().setValue("mulstage", null);
            }
        } else if (period.equals(key)) {
            String periodIdsStr = this.getPageCache().get("periodIds");
            Map map;
            // Removes the current row's entry from the cached periodIds map, keyed by the row
            // index boxed as Integer, then caches the map again.
            if (periodIdsStr != null) {
                map = (Map)deSerializedBytes(periodIdsStr);
                map.remove(this.getModel().getEntryCurrentRowIndex("entryentity"));
                this.getPageCache().put("periodIds", toByteSerialized(map));
            }
        } else if ("isdistcslscheme".equals(key)) {
            boolean isdistcslscheme = (Boolean)e.getChangeSet()[0].getNewValue();
            // Switching schemes off clears the chosen schemes before locking the field.
            if (isdistcslscheme) {
                this.getView().setEnable(true, new String[]{"mulcslscheme"});
            } else {
                this.getModel().setValue("mulcslscheme", null);
                this.getView().setEnable(false, new String[]{"mulcslscheme"});
            }
        } else if ("multitemplate".equals(key)) {
           //根据所选模板带出关联的阶段
            this.getModel().setValue("mulstage", getStagesByTemplate((DynamicObjectCollection)this.getValue("multitemplate")));
        }

        // The year and year-scope rules below run after the branches above, on the current entry
        // row.
        int index = this.getModel().getEntryCurrentRowIndex(entryentity);
        if (year.equals(key)) {
            // Setting a year on a row that had none switches the scope to this year, and clearing
            // the year switches it to all years. Changing one year to another keeps the scope.
            if (e.getChangeSet()[0].getOldValue() == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.THISYEAR.getValue(), index);
                this.getView().updateView(yearscope, index);
            }

            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(yearscope, index);
            }
        }

        // A row with no year is forced back to all years, and choosing all years on a row that has
        // a year clears the year.
        if (yearscope.equals(key)) {
            if (this.getModel().getEntryRowEntity(entryentity, index).get(year) == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(yearscope, index);
            } else if (YearScopeEnum.ALLYEAR.getValue().equals(e.getChangeSet()[0].getNewValue())) {
                this.getModel().setValue(year, (Object)null, index);
                this.getView().updateView(year, index);
            }
        }


    }

    /**
     * Returns the field value, or throws KDBizException naming the field. For name, the
     * current-locale text must be non-empty and is returned trimmed as a String. For other fields,
     * null, an empty string form or an empty collection counts as missing, and the raw value is
     * returned for the caller to cast.
     */
    private Object checkAndGetValue(String sign, String name) {
        if ("name".equals(sign)) {
            OrmLocaleValue nameValue = (OrmLocaleValue)this.getModel().getValue(sign);
            if (MapUtils.isNotEmpty(nameValue) && StringUtils.isNotEmpty(nameValue.getLocaleValue())) {
                return nameValue.getLocaleValue().trim();
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
            }
        } else if (this.getModel().getValue(sign) != null && StringUtils.isNotEmpty(this.getModel().getValue(sign).toString())) {
            if (this.getModel().getValue(sign) instanceof DynamicObjectCollection && ((DynamicObjectCollection)this.getModel().getValue(sign)).isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
            } else {
                return this.getModel().getValue(sign);
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”。", "ChechedBasicSinglePlugin_9", "fi-bcm-formplugin", new Object[0]), name));
        }
    }

    private boolean isNeedRecycleNumber() {
        // Opening from bcm_checkedmainpage never recycles. Otherwise recycling is on unless the
        // cached flag parses as false.
        if ("bcm_checkedmainpage".equals(this.getView().getParentView().getEntityId())) {
            return false;
        }
        return this.getPageCache().get("needRecycleNumber") == null || Boolean.parseBoolean(this.getPageCache().get("needRecycleNumber"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        // Year and period pickers get their filter from EffectiveYearPeriodUtil, which is given
        // the row's model and page cache.
        if (year.equals(name) || period.equals(name)) {
            EffectiveYearPeriodUtil.beforeF7Select(event, this.getModelId(), name, this.getModel(), this.getPageCache());
        }
        if ("multitemplate".equals(name)) {
            QFilter filter = new QFilter("model", "=", getModelId());
            // Limits templates to fixed and dynamic types of the current model, listed by number.
            filter.and("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),String.valueOf(TemplateTypeEnum.DYNA.getType())));
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), "number"));
        }
        if ("mulstage".equals(name)) {
            QFilter filter = new QFilter("model", "=", getModelId());
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), "number"));
        }

    }

    /**
     * 调整公式界面，单成员基础资料按钮适用组织不显示合并方案
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // Only the Entity F7 changes: customData is created if it is absent, and isShowCslScheme
        // is set to false.
        if ("Entity".equals(f7Key)) {
            Map<String, Object> customData = f7.getCustomData();
            if (customData == null) {
                customData = new HashMap<>(16);
                f7.setCustomData(customData);
            }
            customData.put("isShowCslScheme", "false");
        }
    }

}
