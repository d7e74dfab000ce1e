package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.MultiExportFormUtil;

@SuppressWarnings("unchecked")
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {


    protected String periodKey = "startperiod";

    /**
     * These defaults match file type "0" until getDefaultNameRule replaces them.
     */
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");

    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

    /*
     * 导出文件默认名称
     */
    protected String fileDefaultName = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin",
            new Object[0]);
    /*
     * 导出页签默认名称
     */
    protected String sheetDefaultName = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin",
            new Object[0]);

    /**
     * Defaults before the first confirm: no unit scaling, a divisor of 1 and two decimals.
     */
    int viewDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;


    /**
     * 加载用户的导出命名规则并写入页面缓存
     */
    public void bindUserSelectData() {
        String userId = RequestContext.getOrCreate().getUserId();
        String planDetailId = this.getPageCache().get("planDetailId");
        String ruleId = this.getPageCache().get("ruleId");
        // 查询
        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            // When no plan is selected, only the user's rule stored with plan -1 is matched.
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject dy = null;
        if (ruleId == null) {
            DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", filter.toArray());
            // Only the id is queried first, and the full rule object is then loaded by that id.
            dy = queryOne == null ? queryOne : BusinessDataServiceHelper.loadSingle(queryOne.getLong("id"),
                    "bcm_exportfilenamerule");
        } else {
            // A rule id that is no longer stored falls back to the serialized copy kept in the
            // page cache under "rule_dy".
            if (QueryServiceHelper.exists("bcm_exportfilenamerule", ruleId)) {
                dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            }
            if (dy == null && getPageCache().get("rule_dy") != null) {
                String dyCacheStr = getPageCache().get("rule_dy");
                dy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_exportfilenamerule", dyCacheStr);
            }
        }
        // 获取页签标签
        Label sheetclicklabel = getView().getControl("sheetclick");
        Label fileclicklabel = getView().getControl("fileclick");
        // 按已保存的规则设置
        if(dy != null) {
            Map<String, String> map = new HashMap<String, String>(16);
            String filerule = dy.getString("filerule");
            String sheetrule = dy.getString("sheetrule");
            String joiner = dy.getString("connectstr");
            String sheetjoiner = dy.getString("sheetconnectstr");
            String concretecy = dy.getString("concretecy");
            String sheetconcretecy = dy.getString("sheetconcretecy");

            getDefaultNameRule((String) this.getModel().getValue("excelfiletype"));


            // An empty saved rule falls back to the defaults for the current file type. Otherwise
            // the stored list is deserialized.
            List<String> filerules = StringUtils.isEmpty(filerule) ? this.fileDefaultRuleNumbers: (List<String>)deSerializedBytes((String)filerule);
            List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? this.sheetDefaultRuleNumbers : (List<String>)deSerializedBytes((String)sheetrule);

            // 规则为空时取默认值
            map.put("filerule", StringUtils.isEmpty(filerule) ? String.join(("_"), this.fileDefaultRuleNumbers) : String.join(joiner, filerules));

            map.put("sheetrule", StringUtils.isEmpty(sheetrule) ? String.join(("" ), (this.sheetDefaultRuleNumbers)) : String.join(sheetjoiner, sheetrules));

            map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ? "" : dy.getString("fixvalue"));
            map.put("sheetruletxt", StringUtils.isEmpty(dy.getString("sheetfixvalue")) ? "" : dy.getString("sheetfixvalue"));
            map.put("fileruleselect", toByteSerialized(filerules));
            map.put("sheetruleselect", toByteSerialized(sheetrules));
            map.put("connectstr", joiner);
            map.put("sheetconnectstr", sheetjoiner);
            map.put("concretecy", concretecy);
            map.put("sheetconcretecy", sheetconcretecy);
            this.getPageCache().put(map);
            // The file type is set between beginInit and endInit, so it is written as
            // initialization and not as a user edit.
            this.getModel().beginInit();
            this.getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
            fileclicklabel.setText(StringUtils.isEmpty(filerule) || StringUtils.isEmpty(dy.getString("filename")) ? this.fileDefaultName : dy.getString("filename"));
            sheetclicklabel.setText(StringUtils.isEmpty(sheetrule) || StringUtils.isEmpty(dy.getString("sheetname")) ? this.sheetDefaultName : dy.getString("sheetname"));
            this.getPageCache().put("sheetclick", StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1",
                    "fi-bcm-formplugin", new Object[0]) : dy.getString("sheetname"));
            this.getPageCache().put("fileclick", StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码",
                    "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]) : dy.getString("filename"));
            this.getModel().endInit();
        } else {
            // 取默认的
            fileclicklabel.setText(fileDefaultName);
            sheetclicklabel.setText(sheetDefaultName);
            this.getPageCache().put("filerule", String.join(("_"), this.fileDefaultRuleNumbers));
            this.getPageCache().put("sheetrule", String.join((""), this.sheetDefaultRuleNumbers));
            this.getPageCache().put("fileruletxt", "");
            this.getPageCache().put("sheetruletxt", "");
            this.getPageCache().put("fileruleselect", toByteSerialized(fileDefaultRuleNumbers));
            this.getPageCache().put("sheetruleselect", toByteSerialized(sheetDefaultRuleNumbers));
        }
    }

    /**
     * 获取默认名称规则
     */
    public Pair<List<String>, List<String>> getDefaultNameRule(String excelfiletype) {
        // Only "0" to "3" are handled. Any other value, including null, leaves the previous
        // defaults in place, and those are returned unchanged.
        if("0".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");
            sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
            fileDefaultName = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
        } else if("1".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "reportname");
            sheetDefaultRuleNumbers = Lists.newArrayList("orgnumber");
            fileDefaultName = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin", new Object[0]);
        } else if("2".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList("orgnumber", "reportname");
            sheetDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname");
            fileDefaultName = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", "fi-bcm-formplugin", new Object[0]);
        } else if("3".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(),ExportFileRuleEnum.REPORTDATATYPE.getCode());
            sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
            fileDefaultName = ResManager.loadKDString("组织名称_报表数据", "ReportMultiExportPlugin_41", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        // The returned pair holds the same lists now stored in the default fields.
        return Pair.onePair(fileDefaultRuleNumbers, sheetDefaultRuleNumbers);
    }



    // 根据情景适配重新设置模板列表
    private void refreshEntryOnScenario(Long scenario) {
        List<Object> cacheTempIdList = SerializationUtils.fromJsonString(getPageCache().get(
                "templateIdList"), List.class);
        Object[] tempIds = cacheTempIdList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        // With no templates found, the grid is not touched.
        if (map.size() <= 0)
            return;
        List<Long> tempIdList = Arrays.asList(tempIds).stream().map(o -> Long.parseLong(o.toString()))
                .collect(Collectors.toList());
        List<TemplateModel> templateModelList = ModelDataProvider.batchGetTemplateModel(tempIdList,
                LongUtil.toLong(getModelId()));

        for (TemplateModel templateModel : templateModelList) {
            // Templates not saved by dimension stay in the list whatever the scenario is.
            if(!templateModel.isSaveByDim()){
                continue;
            }
            if(!TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, scenario, true)) {
                map.remove(templateModel.getId());
            }
        }


        // 重新初始化
        EntryGrid reportEntryGrid = getView().getControl("reportentry");
        // An equal row count is taken to mean nothing was filtered out, and the grid is left as
        // is.
        if (reportEntryGrid.getModel().getEntryRowCount("reportentry") == map.size()) {
            return;
        }

        // Rows are rebuilt in the cached id order, and ids removed by the scenario check are
        // skipped.
        Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
        for (Object id : tempIds) {
            if (map.get(id) != null)
                sortMap.put(id, map.get(id));
        }
        reportEntryGrid.getModel().deleteEntryData("reportentry");
        // When every template is filtered out, the grid is left empty after the delete.
        if (sortMap.size() == 0)
            return ;
        reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
        initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
    }


    /**
     * 根据传入的模板和组织参数初始化分录
     */
    public void initEntry() {
        // Organization and template ids come from the "org" and "selecttemplate" custom parameters
        // as JSON arrays.
        Long[] orgIds = (Long[]) ((JSONArray) getView().getFormShowParameter().getCustomParam(
                "org")).toArray(new Long[0]);
        Object[] tempIds = ((JSONArray) getView().getFormShowParameter().getCustomParam(
                "selecttemplate")).toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);

        if (map.size() > 0) {
            // 根据传递进来的模板id顺序，排序放入map
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {
                // Ids that getTemplates did not return are still added, with a null value, so the
                // row count always equals the number of selected ids.
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = getView().getControl("reportentry");
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        // 根据传入的组织ID，初始化组织分录
        if (orgIds != null && orgIds.length > 0) {
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
            getView().setVisible(true, new String[]{"cynumber"});
            getView().setVisible(true, new String[]{"org_ec"});
            EntryGrid orgEntryGrid = getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();

            // 批量设置币种编码
            DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                // Organizations without a currency keep an empty currency code.
                if(value.getDynamicObject("org_number").getDynamicObject("currency") == null){
                    continue;
                }
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber",cyNumber);
            }
            this.getView().updateView("orgentry");
        }
    }

    private Map<Object, DynamicObject> getBaseOrgMap(Object[] ids) {
        // currency.number is loaded so the currency code can be copied into each org row.
        String selectField = "number,name,isleaf,currency.number";
        return BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, new QFilter[]{new QFilter("id",
                "in", ids)});
    }


    public void initFilterControl() {
        initDataModel();
        setAllCheckbox(true);
        // Every filter box starts checked, but zip packing starts unchecked.
        setCheckbox("box_all", true);
        // 设置默认压缩打包不选中
        setCheckbox("pack_download", false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // The period control fetched most recently decides which key getPeriodLogo returns. It
        // starts as "startperiod".
        if ("startperiod".equals(key) || "endperiod".equals(key)) {
            periodKey = key;
        }
        super.onGetControl(e);
    }

    @Override
    public String getPeriodLogo() {
        return periodKey;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String planDeatilId = "";

        // These toolbar actions first check export permission. The third argument is false only
        // for the print plugin.
        if(Lists.newArrayList("bar_confirm","bar_plansave","bar_plansaveas","bar_planlist","bar_download").contains(key)){
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(), getBizAppId(), !(this instanceof ReportMultiPrintPlugin), isFromWorkPaper());
        }

        switch (key) {
            case "bar_confirm":

                // 获取数据单位与精度
                this.viewDataunit = Integer.parseInt(this.getModel().getValue("dataunit").toString());
                boolean isDealScale = this.isDealScale();
                // -1 marks that no scale is applied.
                this.scale = isDealScale ? ((BigDecimal) this.getModel().getValue("scale")).intValue() : -1;
                // 获取除以倍数
                this.divisor = BigDecimal.valueOf(Math.pow(10.0D, this.viewDataunit));
                // scaleStr is rebuilt only when scale is above zero, for example 2 gives ".00".
                // With scale 0 or -1 it keeps its value from before.
                if (this.scale > 0) {
                    this.scaleStr = ".";

                    for (int i = 0; i < this.scale; ++i) {
                        this.scaleStr = this.scaleStr + "0";
                    }
                }

                this.initAndRefreshSpeadReport();
                IFormView parentView = this.getView().getParentView();
                // Printing from the multi-print form is logged against the parent view. Every
                // other confirm is logged as an export.
                if(parentView != null && getView().getEntityId().equals("bcm_reportlistmultiprint")) {
                    OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(), OpItemEnum.PRINTSUCCESS.getName(), getModelId());
                } else {
                    this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
                            OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()),
                            OPDescMultiLangEnumBridge.genOpDescBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(),
                                    new String[0]));
                }
                break;
            case "bar_plansave":

                if(!checkData()) return;
                planDeatilId = this.getPageCache().get("planDetailId");
                // Only an existing plan is checked. Saving a plan that has no detail id yet skips
                // the permission check.
                if(planDeatilId != null && !checkPlanPerm(planDeatilId)) {
                    getView().showTipNotification(ResManager.loadKDString("当前用户非方案创建人或体系管理员，不支持修改或删除方案。",
                            "ReportMultiExportPlugin_56",
                            "fi-bcm-formplugin",
                            new Object[0]));
                    return ;
                }
                openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);
                break;
            case "bar_plansaveas":

                if(!checkData()) return;
                // planDeatilId is still empty here, so save-as always opens the plan form without
                // an existing plan.
                openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
                break;
            case "bar_planlist":

                if(!checkData()) return;
                openListShowView("bcm_planlist","bar_planlist");
                break;
            case "bar_download":
                ListShowParameter showParameter = MultiExportFormUtil.showDelTempFiles(this);
                ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", getModelId()));
                filters.add(new QFilter("creater", "=", getUserId()));
                // Temporary files are filtered by model, creator and page source, so work-paper
                // exports and regular exports are listed apart.
                int type = isFromWorkPaper()? ExportPageSourceEnum.WORKPAPER.getIndex() : ExportPageSourceEnum.DEFAULT.getIndex();
                filters.add(new QFilter("type", "=", Integer.toString(type)));
                showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
                showParameter.getListFilterParameter().setQFilters(filters);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }

    }

    /**
     * 校验方案权限
     * 创建人 | 体系管理员
     */
    private boolean checkPlanPerm(String planDeatilId) {
        long modelId = getModelId();
        boolean discModelAdmin = MemberPermHelper.isModelAdmin(modelId);
        // Model administrators may change any plan without the creator check.
        if(discModelAdmin) {
            return true;
        }

        QFilter qFilter = new QFilter("id", "=", LongUtil.toLong(planDeatilId));
        // 查询方案创建者
        DynamicObject dynamicObject = QueryServiceHelper
                .queryOne("bcm_batchexportplandetail", "id,creator", qFilter.toArray());
        long userId = RequestContext.get().getCurrUserId();
        // A plan that cannot be found is treated as allowed.
        return dynamicObject == null || dynamicObject.getLong("creator") == userId;
    }

    private String getNewPlanDetailId(boolean isSaveOtherNew) {
        DynamicObject planDetailDy = savePlan();
        String planDetailId = planDetailDy.getString("id");
        // The new id is cached so that later saves on this page address the same plan.
        this.getPageCache().put("planDetailId", planDetailId);
        return planDetailId;
    }

    private boolean checkData() {
        boolean result = true;
        // A model must be chosen before a plan can be saved or listed.
        DynamicObject obj = (DynamicObject) this.getModel().getValue("model");
        if(obj == null) {
            result = false;
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系","ReportMultiExportPlugin_2",
                    "fi-bcm-formplugin",
                    new Object[0]));
        }
        return result;
    }

}
