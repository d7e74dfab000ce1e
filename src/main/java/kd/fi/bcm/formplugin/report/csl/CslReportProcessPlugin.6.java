package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Report-process page plugin that adds a version-data compare, a formula log view, a
 * conversion-formula view and single-report scheme collection on top of the multi-tab report
 * plugin.
 */
@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

    /**
     * 版本数据对比
     */
    public void compareverdata() {
        // In big-data mode the compare is refused before any form parameters are built.
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_versiondatacompare");
        formShowParameter.setCustomParam("row",getSpreadSelector().getStartRow());
        formShowParameter.setCustomParam("col",getSpreadSelector().getStartCol());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_versiondatacompare"));
        //获取报表版本
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        if (verrpt  == null) {
            getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            Integer row = selector.getStartRow();
            Integer col = selector.getStartCol();
            formShowParameter.setCustomParam("selrow", row);
            formShowParameter.setCustomParam("selcol", col);
            formShowParameter.setCustomParam("value", this.getEffectiveSheet().getCell(row, col).getValue());

            Map<String, Object> cellInfo = getCellInfo(true,true);
            // The message text is passed only when cell info is available.
            if (cellInfo != null)
                formShowParameter.setCustomParam("showMessage",cellInfo.get("infoText").toString());
        }
        formShowParameter.setCustomParam("rptverid",verrpt.getLong("id"));
        getView().showForm(formShowParameter);
    }

    /**
     * 查看公式日志
     */
    private void beforeShowFormulaLogView() {

        // The client returns the spread JSON through invokeAction, which then calls the method
        // named by invokemethod. That string must stay equal to the public method's name.
        Map<String, String> params=new HashMap<>();

        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaLogView");

        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void showFormulaLogView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_formula_log_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The entity id from the report parameters is turned into its base member id before
        // formulas and locks are loaded. The org number is passed on unchanged.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        String orgNumber = getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
        // Report data wins over template data whenever it is non-empty.
        String spreadSerial = StringUtils.isNotEmpty(getTemplateModel().getRptData())  ? getTemplateModel().getRptData()
            : getTemplateModel().getData();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
        List<Cell> cells =SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, getTemplateModel().getModelId(), getTemplateModel().getId(), orgId, true);
        json = getTemplateModel().getRptSpreadJson();
        // Formula markers are applied to the first sheet only.
        json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("orgId", Long.toString(orgId));
        formShowParameter.setCustomParam("orgNumber", orgNumber);
        formShowParameter.setCustomParam("periodId", getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("yearId", getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("scenarioId", getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

        this.getView().showForm(formShowParameter);
    }

    /**
     * 锁定工具栏，根据流程状态锁定按钮
     */
    @Override
    protected void lockToolbar(boolean success) {
        // All these buttons switch together. Because btn_save is included, this also sets or
        // clears the notSave flag.
        setRPTEnable(success, "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect",
            "btn_modify", "btn_checkupchk", "btn_selectdynaitem", "btn_postil", "btn_convert", "btn_mergesum", "btn_dataunit", "linkquery",
            "query_export", "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate", "btn_refresh", "ebexport", "ebimport");
    }

    /**
     * 转换公式
     */
    private void beforeShowCvtFormulaView() {
        // Same round trip as the formula log view. The invokemethod value must match
        // showCvtFormulaView.
        Map<String, String> params=new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showCvtFormulaView");

        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}
	@Override
    public void setRPTEnable(Boolean value, String... ctlKeys) {
        super.setRPTEnable(value, ctlKeys);
        // The notSave page-cache flag follows the save button only. Disabling it stores "0" and
        // enabling it removes the flag; calls that do not include btn_save leave the flag
        // unchanged.
        if (Lists.newArrayList(ctlKeys).contains("btn_save")) {
            if (value)
                getPageCache().remove("notSave");
            else
                getPageCache().put("notSave", "0");
        }
    }

    public void showCvtFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempcvtformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(this.getSpreadModel()));
        // Scenario parameters are added only when the model has the bcm_scenemembertree field.
        if(getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")){
            DynamicObject scenario = (DynamicObject)getModel().getValue("bcm_scenemembertree");
            formShowParameter.setCustomParam("convert2scenarioid", scenario.getString("id"));
            formShowParameter.setCustomParam("convert2scenarionumber", scenario.getString("number"));
        }
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("json", json);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Candidate schemes come from every version of the current template plus the EAS2NG schemes.
     * The list is then narrowed by user permission, assigned org, scenario and date, and finally
     * by single-report support. The final filter reloads from storage, so the result holds no
     * duplicates.
     */
    private List<Long> getSchemeIds() {
        Long modelid = getModelId();
        Collection<Long> allVersionTemplateIds = TemplateUtils.getAllVersionTemplateIds(Sets.newHashSet(Long.valueOf(getTemplateId())));
        List<Long> schmeIds = IntegrationUtil.querySchemeIdsByTemplateIds(modelid, Sets.newHashSet(allVersionTemplateIds));
        schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));
        // 剔除无提取权限的集成方案
        List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId());
        schmeIds.removeAll(noPermIds);

        filterSchemeAssignOrg(schmeIds);

        // 过滤场景、日期不相同的集成方案
        filterSchemeByScenarioAndDate(schmeIds);

        filterSchemeSupportSingleRptCollect(schmeIds);
        return schmeIds;
    }

    /**
     * 触发集成执行采集操作
     */
    private void actionSchemeCollect() {
        // Each check throws a business exception on failure, so the scheme picker opens only when
        // every check passes.
        Long modelid = this.getModelId();
        this.handlePeriodManager(modelid);
        this.checkOrgMemberPerm("notice_collect");
        this.checkProcess();
        this.checkMergeECFlowstatusOfOrg(modelid);
        handleEntVersion(modelid);
        List<Long> schmeIds = this.getSchemeIds();
        if (!schmeIds.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setMultiSelect(false);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setBillFormId("bcm_isscheme");
            showParameter.setShowTitle(false);
            showParameter.setMultiSelect(false);
            showParameter.setLookUp(true);
            showParameter.setCustomParam("modelid", modelid);
            showParameter.setFormId("bcm_inte_listf7");
            // The picker shows only the filtered ids; the check above guarantees the list is not
            // empty.
            ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("id", "in", schmeIds));
            showParameter.getListFilterParameter().setQFilters(filters);

            // The callback key must match the close-callback handler that runs the selected
            // scheme.
            showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有支持单表采集的集成方案需要执行。", "CslReportProcessPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 检查当前组织企业版本或引用情况
     */
    private void handleEntVersion(Long modelid) {

        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        // A true result aborts the collect with a business exception before any scheme is listed.
        boolean isEnver = MergeControlHelper.isQuoteLocked(modelid, scene.p1, yearPair.p1, periodPair.p1, entityPair.p1);
        if (isEnver) {
            throw new KDBizException(
                ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Rebuilds the list in place, keeping only ids that load as bcm_isscheme records whose source
     * product is EASREPProduct. Because the list is rebuilt from the query result, duplicates from
     * earlier steps disappear and the order follows the query. An empty list returns early, so no
     * "in" query is run with no values.
     */
    private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {
        if (schmeIds.isEmpty()) {
            return;
        }
        QFBuilder qf = new QFBuilder("id", "in", schmeIds);
        qf.add("issrc.number", "in", new String[] {IntegrateProductEnum.EASREPProduct.getNumber()});
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
        schmeIds.clear();
        for (DynamicObject dyn : dyns) {
            schmeIds.add(dyn.getLong("id"));
        }

    }

    /**
     * 启用期间管理校验
     */
    private void handlePeriodManager(Long modelid) {
        // The period status check runs only when model parameter CM012 is on; otherwise this
        // method does nothing.
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
        if (periodManage) {
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
            // The entity is passed by number (p2), while scenario, year and period are passed by
            // id (p1).
            Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelid, entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            // A null status is treated the same as a closed period.
            if (dataStatus == null || !dataStatus) {
                throw new KDBizException(
                    ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断组织智能合并流程情况
     */
    private void checkMergeECFlowstatusOfOrg(Long modelid) {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
        Pair<Long, String> currencyRealPair = currencyPair;
        if (!"EC".equals(currencyPair.p2)) {
            Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid,
                new Long[] {entityPair.p1});
            // For a currency other than EC, the org's own currency is looked up so the lock checks
            // below can compare it with the report currency.
            currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1, currencyDynaByOrgId.get(entityPair.p1).p2);
        }
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1,
            new Long[] {entityPair.p1});
        // The lock applies when the report currency is EC or DC, or when it equals the org's
        // actual currency resolved above. Otherwise a locked flow does not block a
        // foreign-currency collect.
        if (!orgSet.isEmpty() &&
            ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
            throw new KDBizException(
                ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行采集。", "CslReportProcessPlugin_132", "fi-bcm-formplugin", new Object[0]));
        }
        Set<Long> archiveOrgSet = IntegrationUtil.getMergeECFlowArchiveStatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1,
            new Long[] {entityPair.p1});
        if (!archiveOrgSet.isEmpty() &&
            ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
            throw new KDBizException(
                ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
        }
        // 归档校验
        try {
            String sceneNum = MemberReader.findScenaMemberById(modelid, scene.p1).getNumber();
            String yearNum = MemberReader.findFyMemberById(modelid, yearPair.p1).getNumber();
            String periodNum = MemberReader.findPeriodMemberById(modelid, periodPair.p1).getNumber();
            boolean isArchive = LockScopeServiceHelper.isExistArchiving(modelid, sceneNum, yearNum, periodNum);
            if (isArchive) {
                throw new KDBizException(
                    ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error(e);
        }

    }
}
