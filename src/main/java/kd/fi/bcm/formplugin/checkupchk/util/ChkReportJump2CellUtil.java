/*
 * Turns a cell clicked in a check (勾稽) report into an opened financial report positioned on the
 * matching dimension members. showReport loads the check report, picks the left or right full
 * formula by column key, finds the sub-formula whose UUID matches the cell, and then follows one
 * of two paths: XDM formulas are deserialized into a CommonFormulaModel, while V("@TMP.…")
 * formulas are split into template number and dimension members. Both paths resolve scenario,
 * year, period, currency and template ids, verify the template is assigned to the organization,
 * and hand off to jump2TemplateReport, which builds a ReportPostmanByEntity and lets
 * handleFinTemplate either refresh an already open report tab or open a new one.
 */
package kd.fi.bcm.formplugin.checkupchk.util;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.ParseException;

public class ChkReportJump2CellUtil {

    /**
     * Shared logger for every static method here; caught formula and deserialization errors are
     * logged before being rethrown as KDBizException.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(ChkReportJump2CellUtil.class);

    /**
     * Entry point for drilling from a check report cell: fkey is the UUID of the clicked
     * sub-formula and colKey selects the side, where a key starting with "l" means the left
     * formula and any other key means the right one. yearNum and periodNum are not read; year and
     * period come from the formula itself.
     */
    @SDKMark
    public static void showReport(IFormView view, String fkey, String colKey, long reportId, long modelId, String yearNum, String periodNum) {
        // 加载对象
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "bcm_chkreport");
        // A missing bcm_chkreport row means the check results were regenerated after the list was
        // shown, so the user is told to refresh rather than drill into stale data.
        if (report == null) {
            throw new KDBizException(ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。",
                    "CheckUpChkReportPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }

        MemberReader.findModelNumberById(modelId);
        long entityId = report.getLong("org.id");
        // The scheme comes from the calling form's "cslscheme" field, so this method needs a view
        // whose model has that field filled.
        long cslschemeId = ((DynamicObject) view.getModel().getValue("cslscheme")).getLong("id");
        // 校验组织是否被删除
        DynamicObject orgdy = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bcm_entitymembertree", "number");
        if (orgdy == null) {
            throw new KDBizException(
                    ResManager.loadKDString("当前组织不存在，可能已被删除，请刷新页面重试。", "AbstractChkListPlugin_10",
                            "fi-bcm-formplugin", new Object[0]));
        }

        QFilter qfilter = new QFilter("model", "=", modelId);
        qfilter.and("number", "=", orgdy.getString("number"));
        orgdy = MemberServiceHelper.getBaseMember("bcm_entitymembertree", "id", qfilter);
        entityId = orgdy.getLong("id");

        String vformula = "";
        // Example: colKey "lvalue" reads fulllformula, while "rvalue" or any key not starting with
        // "l" reads fullrformula.
        if (colKey.startsWith("l")) {
            vformula = report.getString("fulllformula");
        } else {
            vformula = report.getString("fullrformula");
        }

        try {
            // Judgement formulas point at no single cell, so the drill-down quietly does nothing
            // for them.
            if (ChkFormulaServiceHelper.isJudgeFormula(vformula)) {
                return;
            }
            VTFormula vtFormula = new VTFormula(vformula);

            String formula = "";
            // Only the second half of the formula pair is searched. If no UUID matches fkey,
            // formula stays empty and the template check below ends with the "not linked to any
            // template" tip.
            for (IFormula iFormula : vtFormula.getPair().p2) {
                if (iFormula.getUUID().equals(fkey)) {
                    formula = iFormula.toString();
                    break;
                }
            }
            if (ChkFormulaServiceHelper.isXdmFormula(formula)) {
                //解析xdm公式里的维度信息并联查报表
                xdmFormulaJump2TemplateReport(view, modelId, formula, report);
                return;
            }

            // Without a V("@TMP.…") reference there is no template number to locate, so the user
            // gets a tip instead of an exception.
            if (!formula.contains("V(\"@TMP.")) {
                view.showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。",
                        "CheckUpChkReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 联查报表，为取模板的维度信息
            VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);

            // Keys are the dimensions' short numbers; the four lookups below turn the member
            // numbers for scenario, year, period and currency into member ids for this model.
            Map<String, String> sNumToMems = fs.getDimToMem_Num();

            // 情景维度信息
            long scenarioId = DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber()))
                    .getLong("id");
            // 年度维度信息
            long yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            // 期间维度信息
            long periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
            // 币种维度信息
            long currencyId = DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");

            // The link map is re-keyed from short numbers to the model's dimension numbers,
            // keeping the formula's order, because the opened report reads "numtomems" by
            // dimension number.
            Map<String, String> linkMap = new LinkedHashMap<>(16);
            for (Map.Entry<String, String> entry : sNumToMems.entrySet()) {
                linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(), modelId), entry.getValue());
            }

            // A result of 0 means neither the formula's template number nor the check report gave
            // a usable template.
            long tempId = getShowTemplateId(report, yearId, periodId, modelId, fs.getTempNum());
            if (tempId == 0) {
                view.showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。",
                        "CheckUpChkReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 检查模板
            ChkCheckReportListHelper.checkTemplateDistributionOrg(modelId, scenarioId, yearId, periodId, orgdy.getLong("id"), currencyId, tempId);

            // 联查报表
            jump2TemplateReport(view, modelId, entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId, report.getLong("orgparent.id"), cslschemeId);
            return;
        } catch (ParseException p) {
            // Parse failures are logged and shown as a generic formula error, hiding the parser's
            // message.
            log.error(p);
            throw new KDBizException(ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } catch (Exception ext) {
            log.error(ext);
            // Any other failure, including business exceptions raised above, keeps its own message
            // when there is one and otherwise falls back to the generic formula error.
            throw new KDBizException(StringUtils.isEmpty(ext.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin", new Object[0]) : ext.getMessage());
        }
    }

    /**
     * xdm公式的联查处理
     *
     * @param view     当前视图
     * @param dy       bcm_chkreport
     * @param vformula
     */
    private static void xdmFormulaJump2TemplateReport(IFormView view, long modelId, String vformula, DynamicObject dy) {
        // For each dimension, a member fixed in the XDM formula wins; otherwise the check report's
        // own member is used.
        try {

            String modelNum = MemberReader.findModelNumberById(modelId);
            // The parsed XDM formula comes back as serialized bytes and must be deserialized into
            // the model object before its dimensions and conditions can be read.
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(vformula));
            // 组织ID
            long entityId = (xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.ENTITY.getNumber()) == null ? dy.getLong("org.id") : xdmFormulaBuilder.getDimId(modelNum,
                    DimTypesEnum.ENTITY.getNumber()));
            // 组织方案ID
            long cslschemeId = xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.ENTITY.getNumber()) == null ? dy.getLong("cslscheme.id") : 0;
            // 情景维度信息
            long scenarioId = (xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.SCENARIO.getNumber()) == null ? dy.getLong("scenario.id") : xdmFormulaBuilder.getDimId(modelNum,
                    DimTypesEnum.SCENARIO.getNumber()));
            // 年度维度信息
            long yearId = (xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.YEAR.getNumber()) == null ? dy.getLong("year.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.YEAR.getNumber()));
            // 期间维度信息
            long periodId = (xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.PERIOD.getNumber()) == null ? dy.getLong("period.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.PERIOD.getNumber()));
            // 币种维度信息
            long currencyId = (xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.CURRENCY.getNumber()) == null ? dy.getLong("currency.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.CURRENCY.getNumber()));
            // The template number comes from the formula's "template" condition and is resolved
            // for the chosen year and period.
            long tempId = getShowTemplateId(dy, yearId, periodId, modelId, (String) xdmFormulaBuilder.getCondition("template"));
            if (tempId == 0) {
                view.showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。",
                        "CheckReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            Map<String, String> linkMap = new LinkedHashMap<>();
            // The extension model and field conditions go to the opened report together with the
            // member numbers.
            linkMap.put("extendsmodel", xdmFormulaBuilder.getCondition("extendsmodel"));
            linkMap.put("extendsfield", xdmFormulaBuilder.getCondition("extendsfield"));
            //传递维度成员编码
            linkMap.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findMemberById(modelNum, "bcm_scenemembertree", scenarioId).getNumber());
            linkMap.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findMemberById(modelNum, "bcm_fymembertree", yearId).getNumber());
            linkMap.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findMemberById(modelNum, "bcm_periodmembertree", periodId).getNumber());
            linkMap.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findMemberById(modelNum, "bcm_currencymembertree", currencyId).getNumber());
            //添加过程维度，公式未指定时取勾稽报告的过程
            if (xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()) == null) {
                // When the formula names no process member, the check report's process number is
                // used, so the link map always has a process entry.
                linkMap.put(DimTypesEnum.PROCESS.getNumber(), dy.getString("process.number"));
            } else {
                linkMap.put(DimTypesEnum.PROCESS.getNumber(), xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()));
            }

            //校验模板是否分配给组织
            ChkCheckReportListHelper.checkTemplateDistributionOrg(modelId, scenarioId, yearId, periodId, entityId, currencyId, tempId);

            // 联查报表
            jump2TemplateReport(view, modelId, entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId, dy.getLong("orgparent.id"), cslschemeId);

        } catch (KDBizException e) {
            // Business exceptions are rethrown with the same message. Every other exception is
            // logged and reported to the user, as a formula error when it has no message.
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            // The log text names deserialization, but this catch also handles failures from the
            // lookups and checks above.
            log.error("deSerializedBytes error!" + e);
            throw new KDBizException(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin", new Object[0]) : e.getMessage());
        }

    }

    /**
     * 联查报表
     *
     * @param view
     * @param modelId
     * @param entityId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param currencyId
     * @param linkMap      联查的维度成员编码
     * @param tempId
     * @param orgParentPK  组织父节点id
     * @param cslschemeId
     */

    private static void jump2TemplateReport(IFormView view, long modelId, long entityId, long scenarioId, long yearId, long periodId, long currencyId, Map<String, String> linkMap, long tempId,
                                            long orgParentPK, long cslschemeId) {

        // The report is opened for the effective organization computed from the scheme, year,
        // period and scenario. The original entityId is still kept as the base entity and used to
        // find the report row.
        long effectiveOrg = ChkCheckReportListHelper.convert2EffectiveOrg(entityId, modelId, scenarioId, yearId, periodId, cslschemeId);

        // 构建ReportPostman，精细化到组织的
        ReportPostmanByEntity postman = new ReportPostmanByEntity(effectiveOrg, scenarioId, yearId, periodId, currencyId, modelId);
        postman.setBaseEntityPK(entityId);
        // Pairs the template with the existing report row for the original organization; a report
        // id of 0 means no report data exists yet for that combination.
        postman.addPair(tempId, getReportId(postman, entityId, tempId));

        // 根据ReportPostman跳转
        handleFinTemplate(view, linkMap, postman, entityId, cslschemeId);
    }


    /**
     * Opens or refreshes the report page for the postman. The page id is derived from the
     * postman's entity and the calling page, so drilling twice into the same entity from the same
     * page reuses one tab instead of stacking new ones.
     */
    public static void handleFinTemplate(IFormView view, Map<String, String> linkMap, AbstractReportPostman postman, Long orgId, Long cslschemeId) {
        // 定义打开的pageid
        String openPageId = "bcm_cslreportprocess";

        // 参数 CM055 开启时打开未刷新报表页面
        if (ConfigServiceHelper.getBoolParam(LongUtil.toLong(postman.getModelPK()), "CM055")) {
            // With model parameter CM055 on, the unrefreshed-report form is opened in place of the
            // consolidation report process form.
            openPageId = "bcm_unrefreshreport";
        }
        // 获取主控面板
        IFormView mainPageView = view.getMainView();
        // 上一页面（来源页面）
        IFormView parentView = FormUtils.findHomePage(view.getParentView());
        // 打开的pageid
        String menuPageId = getMenuPageId(postman, view);
        // The tab counts as already open only when the main view exists and still holds a child
        // view under the derived page id.
        if (mainPageView != null && mainPageView.getView(menuPageId) != null) {// 已打开
            // 标识接下来要打开的是联查页面
            ThreadCache.put("isFromChkReport", true);
            // 准备刷新参数
            final IFormView childFormView = mainPageView.getView(menuPageId);
            childFormView.getFormShowParameter().setCustomParam("numtomems", linkMap);
            // The custom parameter must be cached after it is changed, otherwise the existing page
            // would not see the new link map.
            childFormView.cacheFormShowParameter();
            childFormView.activate();


            if ("bcm_unrefreshreport".equalsIgnoreCase(childFormView.getFormShowParameter().getFormId())) {
                // The unrefreshed-report form also receives the link map through the thread cache,
                // next to its show parameter.
                ThreadCache.put("numtomems", linkMap);
            }

            // 执行刷新增加页签事件
            final FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
            final AbstractReportPostman pm = postman;
            // Only plugins that implement IIncreaseReportTab are asked to add a report tab for the
            // postman; all other plugins are skipped.
            pluginProxy.getPlugIns().forEach(e -> {
                if (!(e instanceof IIncreaseReportTab)) {
                    return;
                }
                if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                    IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                }
            });
            // Pushes the child view's queued actions (activation and the new tab) to the client in
            // the current response.
            view.sendFormAction(childFormView);

        } else {// 新建页签打开
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(menuPageId);
            formShowParameter.setFormId(openPageId);
            formShowParameter.setCaption(getOpenFormCaption(postman));
            // The postman goes over as serialized bytes, so the opened form can rebuild the exact
            // entity, period and template pairing.
            formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
            formShowParameter.setCustomParam("listPageID", view.getPageId());
            // 联查参数
            formShowParameter.setCustomParam("numtomems", linkMap);
            formShowParameter.setCustomParam("KEY_MODEL_ID", postman.getModelPK());
            // 标识组织方案id
            formShowParameter.setCustomParam("cslscheme", String.valueOf(cslschemeId));
            // 标识从勾稽报告打开
            formShowParameter.setCustomParam("isFromCHKReport", Boolean.toString(true));
            // The organization permission is sent as the string form of the PermEnum value from
            // getOrgMemberPerm.
            formShowParameter.setCustomParam("orgpermvalue", String.valueOf(getOrgMemberPerm(view, orgId).toString()));

            // With no home page above the caller, the form opens as a new tab of the caller
            // itself; otherwise it is parented to the home page and that page's actions are sent
            // along with this response.
            if (parentView == null) {
                // 设置新页签
                XkMergeUtils.setNewTabPage(view.getFormShowParameter().getAppId(), view, formShowParameter);
                view.showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                // 设置新页签
                XkMergeUtils.setNewTabPage(view.getFormShowParameter().getAppId(), parentView, formShowParameter);
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }

    }

    /**
     * 获取定位到的模板id
     *
     * @param dy
     * @param fyid
     * @param periodid
     * @param modelid
     * @param tempNum
     * @return
     */
    private static long getShowTemplateId(DynamicObject dy, long fyid, long periodid, long modelid, String tempNum) {
        // Starts from the check report's own template id, which is also the result when tempNum is
        // empty or no versioned template is returned.
        QFBuilder qfBuilder = new QFBuilder();
        long tempId = dy.getLong("template.id");
        if (!StringUtil.isEmptyString(tempNum)) {
            qfBuilder.add("number", "=", tempNum);
            qfBuilder.add("model", "=", modelid);
            // MSN and OTHERWP template types are excluded, so a number shared with one of those
            // kinds cannot be chosen.
            qfBuilder.add("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + ""));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());

            Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            // 按版本取对应的模板id
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);
            // Only the last entry's value is kept, so with several matches the result depends on
            // the map's iteration order.
            for (Map.Entry<Long, Long> entry : id2Right.entrySet()) {
                tempId = entry.getValue();
            }
        }
        return tempId;
    }

    /**
     * 获取模板对应的报表id
     *
     * @param postman
     * @param orgid
     * @param temId
     * @return
     */
    private static long getReportId(AbstractReportPostman postman, long orgid, long temId) {

        // The report row is found by all seven keys: model, year, period, scenario and currency
        // from the postman, plus the given organization and template.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", postman.getModelPK());
        qf.add("fyear", "=", postman.getYearPK());
        qf.add("period", "=", postman.getPeriodPK());
        qf.add("scene", "=", postman.getScenarioPK());
        qf.add("currency", "=", postman.getCurrencyPK());
        qf.add("entity", "=", orgid);
        qf.add("template", "=", temId);

        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
        // Returns 0 when no report exists for that combination rather than failing.
        return report == null ? 0 : report.getLong("id");
    }

    /**
     * 获得Menu页面的ID
     *
     * @return
     */
    private static String getMenuPageId(AbstractReportPostman pm, IFormView view) {
        // Example: entity 123 and calling page "abc" give page id "123abc".
        return pm.getEntityPK(null) + view.getPageId();
    }

    /**
     * 获得打开窗口的Caption
     *
     * @return
     */
    private static String getOpenFormCaption(AbstractReportPostman pm) {
        // The tab title is the name of the postman's sort-view record, read from the entity type
        // given by its tab sort.
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});
        return String.format(ResManager.loadKDString("勾稽校验：%s", "CheckUpChkReportPlugin_13", "fi-bcm-formplugin", new Object[0]), entity.getString("name"));
    }

    /**
     * 获取组织权限
     *
     * @param view
     * @param orgId
     * @return
     */
    public static Integer getOrgMemberPerm(IFormView view, Long orgId) {
        // Root users get read-write access without checking the organization permission cache.
        if (Boolean.parseBoolean(view.getPageCache().get("isroot"))) {
            return PermEnum.READWRITE.getValue();
        } else {
            String permCacheStr = view.getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
            // With no permission cache on the page, access defaults to read-write; with a cache,
            // an organization missing from it or a failed parse gives NOPERM.
            if (permCacheStr != null) {
                PermPackageList permMap = SerializationUtils.fromJsonString(permCacheStr, PermPackageList.class);

                PermEnum permNum = null;
                if (permMap != null) {
                    permNum = permMap.getPermEnum(orgId.toString());
                }
                if (permNum != null) {
                    return permNum.getValue();
                } else {
                    return PermEnum.NOPERM.getValue();
                }
            } else {
                return PermEnum.READWRITE.getValue();
            }
        }
    }
}
