/*
 * Handles three jobs for a multi-report form. First, it drills from the selected report cell's
 * ACCT/ACCTCF fetch formula into ledger, voucher or cash-flow forms: linkData parses and completes
 * the formula, then either opens a chooser list through openForm or opens one target chosen by
 * getFormId. Second, refreshClientRptValue clears report-info formulas on the client sheet and
 * pushes values computed on the server in their place. Third, checkECSubmitStatus builds the
 * entity, scenario, year, period and currency members from the page view and the common filter,
 * and returns the matching submit, archive and stage status.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.allinone.model.Status;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.intergration.formula.LinkQueryShowForm;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

    /**
     * 连查
     *
     * @param itemKey itemKey
     */
    private void linkData(String itemKey) {
        // Link query is allowed only in the RPT and CM applications. Any other application gets a
        // tip naming it, and nothing else runs.
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            getView().showTipNotification(String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182", "fi-bcm-formplugin", new Object[0]), app.getName()));
            return;
        }
        String express = null;
        // Only the top-left cell of the current selection is examined, even when the user selected
        // a range.
        if (this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()) != null) {
            express = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getFormula();
        }
        // A blank formula, or one containing "@", is rebuilt from the spread model by
        // TemplateFloatUtil at the same row and column for this model and template. If the rebuilt
        // formula is still blank, the user is told there is nothing to link.
        if (StringUtils.isEmpty(express) || (express != null && express.contains("@"))) {
            express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(), getSelectorStartRow(),
                    getSelectorStartCol(), getModelId(),
                    getTemplateId());
        }
        if (StringUtils.isEmpty(express)) {
            getView().showTipNotification(ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 解析公式
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);
        // 快速填充默认值
        Long orgId = getCurrentOrgInfo().p1;
        StringBuilder result = new StringBuilder();
        DynamicObject yearDy;
        // 取公式中的会计年
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // The year comes from the form field when the data entity has that property. Otherwise its
        // id is read from the common filter value and the member is loaded from cache. Period uses
        // the same fallback below.
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        DynamicObject periodDy;
        // 取公式中的期间
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }
        // Each function must be ACCT or ACCTCF (case-insensitive) with at least six parameters,
        // otherwise a business exception stops the link. The check for a blank parameter strips
        // the quotes first, so both an empty value and "" count as blank. Positions 0 and 1 are
        // filled from the current org and the default book type. Positions 4 and 5 are filled from
        // the year and period members, and a literal 0 there also counts as blank.
        lstFormula.forEach(item -> {
            if (!item.getFuncionName().equalsIgnoreCase("acct") && !item.getFuncionName().equalsIgnoreCase("acctcf")) {
                throw new KDBizException(ResManager.loadKDString("该公式暂不支持联查。", "AbstractMultiReportPlugin_185", "fi-bcm-formplugin", new Object[0]));
            }
            if (item.getParameters().size() < 6) {
                throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]));
            }
            if (item.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(0, FormulaAnalyze.setOrgDefaultValue(orgId));
            }
            if (item.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(1, FormulaAnalyze.setBookTypeDefaultValue());
            }
            if (item.getParameters().get(4).toString().equals("0") || item.getParameters().get(4).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(yearDy));
            }
            if (item.getParameters().get(5).toString().equals("0") || item.getParameters().get(5).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(periodDy));
            }
            // The completed functions are joined with a trailing "+". For two calls the builder
            // holds "A+B+", and the last character is cut off before the string goes to openForm.
            result.append(String.format("%s+", item.toString()));
        });
        // An empty parse result leaves the loop idle and reaches this throw. It comes after the
        // loop, so a bad function in a non-empty list is reported first.
        if (lstFormula.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式无效。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin", new Object[0]));
        }
        // With more than one function no single target can be chosen, so the user picks from a
        // floating list that receives every completed formula.
        if (lstFormula.size() > 1) {
            openForm(itemKey, result.substring(0, result.length() - 1));
            return;
        }

        // 构造参数，打开相应联查界面
        String formId = getFormId(itemKey, lstFormula.get(0).getParameters().get(2).toString());
        FunctionExpr expr = lstFormula.get(0);
        // The formula definition is looked up by the lower-cased function name. Missing trailing
        // arguments are padded with empty strings so that generalledgerQueryParams pairs each
        // declared parameter with a value. For example, 6 declared and 5 given adds one "". If
        // more are given than declared, size is negative and nothing is added.
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
        int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                lstFormula.get(0).getParameters().add("");
            }
        }
        Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), expr.getParameters());
        // The buffer now holds only the single function's text. A "linkcashflow" request is
        // accepted only when that text starts with "ACCTCF"; any other menu item rejects an ACCTCF
        // formula. An ACCT call does not match, because "ACCT(" does not start with "ACCTCF".
        if ("linkcashflow".equals(itemKey)) {
            if (result.toString().startsWith("ACCTCF")) {
                new LinkQueryShowForm(getView(), formId, param).getCashflowReportShowParameter(true);
            } else {
                throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "AbstractMultiReportPlugin_187", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            if (result.toString().startsWith("ACCTCF")) {
                throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "AbstractMultiReportPlugin_188", "fi-bcm-formplugin", new Object[0]));
            }
            // The voucher form is opened through the three-argument constructor. Every other
            // target passes true and null as extra arguments.
            if (formId.equals("gl_voucher")) {
                new LinkQueryShowForm(getView(), formId, param).showForm();
            } else {
                new LinkQueryShowForm(getView(), formId, param, true, null).showForm();
            }
        }
    }

    /**
     * 打开连查选择列表
     *
     * @param itemKey  itemKey
     * @param formulas formulas
     */
    private void openForm(String itemKey, String formulas) {
        // Only the menu item key and the "+"-joined formula text are passed on. The list form
        // receives no org or period context from here.
        FormShowParameter params = new FormShowParameter();
        params.setFormId("bcm_rptlinkquerylist");
        params.setCustomParam("itemKey", itemKey);
        params.setCustomParam("formulas", formulas);
        params.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(params);
    }

    /**
     * 根据itemKey和帐号科目或辅助项获取表单Id
     *
     * @param itemKey
     * @param number
     * @return String
     */
    private String getFormId(String itemKey, String number) {
        // For the general ledger and detail ledger items, a number that splits into more than one
        // account or assist-type number chooses the assist-total or subsidiary-ledger form.
        // Otherwise the plain ledger form is used. An unknown key returns an empty string.
        switch (itemKey) {
            case "linkgl":
                if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
                    return "gl_assisttotal";
                }
                return "gl_rpt_generalledger";
            case "linkdetailaccount":
                if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
                    return "gl_rpt_subsidiaryledger";
                }
                return "gl_rpt_subledger";
            case "linkvoucher":
                return "gl_voucher";
            case "linkcashflow":
                return "gl_rpt_cashflow";
        }
        return "";
    }

    /**
     * 清除首个sheet中以指定前缀开头的公式
     *
     */
    private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
        // Only the first sheet is scanned. Each formula is lower-cased before the prefix test, so
        // a prefix matches only if it is written in lower case. Every match becomes a row, column
        // and null-formula entry. The client call is made even when no cell matched.
        List<Map<String, Object>> formulas = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        if (sheet != null) {
            sheet.iteratorCells(cell -> {
                if (StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream().anyMatch(item -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(item))) {
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                    formulas.add(formula);
                }
            });
        }
        SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
    }


    /**
     * 通过后台获取报表计算后的值刷新前端
     */
    protected void refreshClientRptValue() {
        // The client-side report formulas are cleared first, so the client no longer holds them
        // when the server values are written to the same cells. The data-unit display is refreshed
        // last, after the values are in place.
        clearFormula(getClientViewProxy(), getSpreadModel(), "report", RptFormulaUtil.rptformulas);
        List<Map<String, Object>> cellValues = createClientValuesConfig(getEffectiveSheet());
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        changeDataUnitDisplay();
    }

    /**
     * 批量创建客户端值配置
     *
     * @param sheet 电子表对象
     * @return 客户端配置对象
     */
    private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // 移除报表单位相关缓存
        getPageCache().remove("positionOfNewrptUnit");
        getPageCache().remove("CurrencyNewrptUnitInfo");

        sheet.iteratorCells(cell -> {
            // Cells whose formula starts with "rpt" are evaluated on the server with the template
            // of the selected report tab and the form's "groupId" custom parameter. A null result
            // for a formula mentioning modifier.name is replaced by the current user's name. The
            // cell is then marked as not changed.
            if (cell.getFormula() != null && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), (Long) getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId(), (String) getView().getFormShowParameter().getCustomParam("groupId"));
                Object result = fcontext.getResult();
                e.put("v", (result == null && cell.getFormula().contains("modifier.name")) ? RequestContext.get().getUserName() : result);
                cellValues.add(e);
                cell.setChangeVal(false);
            }

            // 需要更新状态的公式
            if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")
                    || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")
                    || cell.getFormula().toLowerCase(Locale.ENGLISH).contains("getjlentry")
            ) && cell.getValue() != null
            ) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", cell.getValue().toString().equals("0") ? null : cell.getValue());
                cellValues.add(e);
            }
        });
        return cellValues;
    }

    /**
     * 检查是否有提交状态和归档状态
     *
     * @return the flag
     */
    public OrgFlowArchiveStatus checkECSubmitStatus() {
        // The common-filter dimension text is a JSON object keyed by dimension. Each entry holds
        // an id and a number and becomes a Pair here. Blank text leaves the map empty.
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
        JSONObject dims = new JSONObject();
        if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
            dims = JSONObject.parseObject(commonFilterDimensionInfo);
        }
        Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
        }
        long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
        long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
        long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
        long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
        String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);

        // If any of currency, year, period, org or scenario could not be resolved (an id of 0 or a
        // blank currency), every flag is false and no status lookup is made.
        if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
            return new OrgFlowArchiveStatus(false, false, false);
        }
        String sceneNum = MemberReader.findScenaMemberById(getModelId(), scenarioId).getNumber();
        String yearNum = MemberReader.findFyMemberById(getModelId(), yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(getModelId(), periodId).getNumber();
        boolean hasExtArea = getSpreadModel().hasExtArea();
        // This branch runs only when the page view carries a process member. The DC and EC
        // currency members are first resolved to a concrete currency number through that process.
        if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
            boolean isArchive = LockScopeServiceHelper.isExistArchiving(getModelId(), sceneNum, yearNum, periodNum);

            if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNum, currencyNum, yearId, periodId);
                currencyNum = pair.p2;
            }
            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
            String orgCurrencyNum = orgCurrency.getString("number");
            // When the currency equals the org's own currency for the year and period, the org's
            // flow status supplies the submit and archive flags.
            if (currencyNum.equals(orgCurrencyNum)) {
                Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(orgId, scenarioId, yearId, periodId, currencyNum, hasExtArea);
                Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getFlow();
                OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), isArchive);
                orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
                return orgFlowArchiveStatus;
            }
            // The parent org is looked up from getCurrentOrgId(), not from the org id resolved
            // above. Its currency is compared only when its level is 3 or higher, and a match
            // switches to the PC flow status.
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getCurrentOrgId(), yearId, periodId);
            if (org.getInt("level") >= 3) {
                String parentCurrencyNum = org.getString("currency.number");
                if (parentCurrencyNum.equals(currencyNum)) {
                    Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(orgId, scenarioId, yearId, periodId, currencyNum, hasExtArea);
                    Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getPcFlow();
                    OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), isArchive);
                    orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
                    return orgFlowArchiveStatus;
                }
            }
            // In both returns below the submit and archive flags are false. Only the archiving
            // flag of the scope is carried in the result.
            if (isArchive) {
                return new OrgFlowArchiveStatus(false, false, isArchive);
            }
            return new OrgFlowArchiveStatus(false, false, false);
        }
        // When there is no process member, the flow is looked up with the currency included. The
        // PC flow replaces it when the currency is neither DC, EC nor the org's own currency. For
        // example, org currency CNY with USD selected reads the PC flow, while CNY or DC keeps the
        // plain flow.
        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        String orgCurrencyNum = orgCurrency.getString("number");
        Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId, currencyNum).getFlow();
        if (!"DC".equals(currencyNum) && !"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) {
            flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId, currencyNum)
                    .getPcFlow();
        }
        boolean existArchiving = LockScopeServiceHelper.isExistArchiving(getModelId(), sceneNum, yearNum, periodNum);
        OrgFlowArchiveStatus orgFlowArchiveStatus = new OrgFlowArchiveStatus(flow.isSubmit(), flow.isArchive(), existArchiving);
        Pair<String, Boolean> stageNumber2Status = getStageNumber2Status(orgId, scenarioId, yearId, periodId, currencyNum, hasExtArea);
        orgFlowArchiveStatus.setStageNumber2Status(stageNumber2Status);
        return orgFlowArchiveStatus;

    }

    /**
     * Returns a stage number with true for the first stage, in the map's iteration order, that the
     * merge-control status reports as submitted. The default ("", false) is returned when year,
     * period or scenario is 0, when the spread has no extended area, or when no stage is
     * submitted.
     */
    private Pair<String, Boolean> getStageNumber2Status(long orgId, long scenarioId, long yearId, long periodId,
                                                        String currencyNum, boolean hasExtArea) {
        Pair<String, Boolean> stageNumber2Status = Pair.onePair("", false);
        if (yearId == 0 || periodId == 0 || scenarioId == 0) {
            return stageNumber2Status;
        }
        if (hasExtArea) {
            MergeControlStatus status = MergeStatusHelper.getMergeControlStatus(getModelId(), orgId, scenarioId, yearId, periodId, currencyNum);
            Map<String, String> stageStatus = status.getStageMergeStatusMapForNumber();
            Optional<Map.Entry<String, String>> firstCommitStatus = stageStatus.entrySet().stream()
                    .filter(v -> status.isSubmitByStageNumber(v.getKey())).findFirst();
            if (firstCommitStatus.isPresent()) {
                stageNumber2Status = Pair.onePair(firstCommitStatus.get().getKey(), true);
            }
        }
        return stageNumber2Status;
    }
}
