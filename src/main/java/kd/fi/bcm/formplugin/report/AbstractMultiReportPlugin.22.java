/*
 * Guards and launches whole-sheet operations on a report page: clearing all data, opening the year
 * carry-forward dialog, carrying prior-period data into the sheet, and currency conversion. Each
 * action runs a fixed chain of gates (organization write permission, period open state, report
 * status, archive or lock state of the default-currency flow, read-only template). A failing gate
 * either shows a tip and returns, or throws KDBizException. Work that passes is handed off to a
 * Yes/No confirm with key "allClean", a modal form with close callback "carry_confirm", or a carry
 * service call followed by a refresh and an operation log entry.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Three-level map keyed by strings with string leaves, created with initial capacity 8; the
     * local variable of the same name in actionAllClean holds a different value.
     */
    protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

    protected long modelId = 0L;

    /**
     * Writes an operation log entry only when the page's entity number is exactly
     * "bcm_report_list"; on any other page, including an empty number, the call does nothing.
     */
    private void writeReportListOpLog(String opname, String status) {

        String bizEntityNumber = this.getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber) && "bcm_report_list".equals(bizEntityNumber)) {
            writeOpLog(opname, status, bizEntityNumber);
        }
    }

    /**
     * Rewrites the map in place: only a currency member of "DC" or "EC", matched
     * case-insensitively, is replaced by the concrete currency number resolved from the current
     * organization and the map's process member; any other currency is left untouched.
     */
    public void dealCurrency(Map<String, String> map) {

        String currency = map.get(DimTypesEnum.CURRENCY.getNumber());
        if ("DC".equalsIgnoreCase(currency) || "EC".equalsIgnoreCase(currency)) {
            long orgId = getCurrentOrgInfo().p1;
            // This local comes from getModelId(), not from the modelId field.
            long modelId = this.getModelId();
            String processNumber = map.get(DimTypesEnum.PROCESS.getNumber());
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId,orgId, processNumber, currency,0L,0L);
            map.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }
    }

    /**
     * Checks run in a fixed order, and earlier checks mask later ones; the permission check throws
     * before any status message can appear, and no data is cleared here.
     */
    protected void actionAllClean() {

        //实际填报组织权限管控
        checkOrgMemberPerm("notice_allclean");

        Map<String, Long> filterMap = commonFilterMap();
        // The report record is read before the period check, but it is used only by the status
        // check that follows.
        DynamicObject reportDy = this.queryReportRecord(filterMap);

        boolean sdate = checkPeriodCanNotSave();
        if (sdate) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。","AbstractMultiReportPlugin_52",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // A missing report record passes this check; an existing one must be in WEAVING or BACK
        // status.
        if (reportDy != null && (!ReportStatusEnum.WEAVING.status().equals(reportDy.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(reportDy.getString("reportstatus")))) {
            getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。","AbstractMultiReportPlugin_91", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }

        // p1 and p2 come from checkAllClean; for templates saved by dimension, clearing is refused
        // when p1 is true and p2 is false.
        Pair<Boolean, Boolean> result = checkAllClean();
        if(this.getTemplateModel().isSaveByDim() && result.p1 && !result.p2){
            getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。","AbstractMultiReportPlugin_92","fi-bcm-formplugin",new Object[0]));
            return;
        }

        // 本期已归档的组织不允许整表清除
        OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        // The archive and lock conditions below throw instead of showing a tip, so the caller's
        // error handling ends the action.
        if(orgCommit2Archive.isStageArchive){
            throw new KDBizException(ResManager.loadKDString("当前情景财年期间已归档，不允许整表清除。","AbstractMultiReportPlugin_854","fi-bcm-formplugin",new Object[0]));
        }

        //本期组织默认币流程已归档的组织不允许整表清除
        if(orgCommit2Archive.isFlowArchive){
            throw new KDBizException(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许整表清除。","AbstractMultiReportPlugin_932","fi-bcm-formplugin",new Object[0]));
        }

        //本期组织默认币流程已锁定的组织不允许整表清除
        if(orgCommit2Archive.isFlowCommit){
            throw new KDBizException(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许整表清除。","AbstractMultiReportPlugin_931","fi-bcm-formplugin",new Object[0]));
        }


        // When a flow stage is locked, its display name is looked up among the model's data-lock
        // scenes. Duplicate numbers keep the first name. A stage number with no match is formatted
        // into the message as "null".
        if(orgCommit2Archive.getStageNumber2Status().p2){
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datalockscene",
                    "number,name", new QFilter[] {new QFilter("model" ,"=",this.getModelId())});
            Map<String,String> num2Names = doc.stream().collect(Collectors.toMap(k->k.getString("number"),v->v.getString("name"),(v1,v2)->v1));
            throw new KDBizException(String.format(ResManager.loadKDString("所选单元格是只读状态，当前组织的智能合并默认币流程“%s”阶段已锁定，相关数据不允许修改。","AbstractMultiReportPlugin_857","fi-bcm-formplugin",new Object[0]),num2Names.get(orgCommit2Archive.getStageNumber2Status().p1)));
        }

        if (!checkCSTECanEdit()) {
            getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。","AbstractMultiReportPlugin_94","fi-bcm-formplugin",
                    new Object[0]));
            return;
        }

        if (checkIsExcute()) {
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不可进行整表清除。","AbstractMultiReportPlugin_837","fi-bcm-formplugin",new Object[0]));
        }
        // Returns without any message or confirm only when a subclass makes both isExtReport and
        // isCanClearExtReport return true; both are false here.
        if (this.isExtReport() && this.isCanClearExtReport()) {
            return;
        }

        if (isOnlyReadTemplate()) {
            getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。","AbstractMultiReportPlugin_47",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //如果是浮动报表（不包括拓展），需要在Top不是全部的时候提示
        boolean top_not_all = getPageCache().get("isTop")!=null;
        if (TemplateFloatUtil.isNoAllowAllClean(getSpreadModel(), top_not_all)) {
            throw new KDBizException(ResManager.loadKDString("浮动报表（不含拓展）中设置了TOP后，没有显示所有浮动的数据时，不可进行整表清除。","AbstractMultiReportPlugin_844","fi-bcm-formplugin",
                    new Object[0]));
        }

        // The clearing itself happens in the confirm callback registered as "allClean".
        getView().showConfirm(ResManager.loadKDString("确认是否清除数据？","AbstractMultiReportPlugin_95","fi-bcm-formplugin",new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("allClean", this));
    }

    /**
     * 是否可以清除拓展报表,个性化各自实现
     * @return
     */
    protected boolean isCanClearExtReport() {
        return false;
    }

    /**
     * 是否为非叶节点或标签
     *
     * @param dimNumber 维度编号
     * @param memNum 成员编号
     * @return
     */
    public boolean isLeafOrLabel(String dimNumber, String memNum) {

        IDNumberTreeNode member = MemberReader.findMemberByNumber(this.getModelNumber(),
                dimNumber, memNum);
        // Relies on the member existing in the model's member cache for this dimension.
        if (member.isLeaf() && StorageTypeEnum.LABEL != member.getStorageType())
            return false;
        return true;
    }

    protected boolean isExtReport() {
        return false;
    }
    /**
     * Opens the carry confirm dialog for the current scenario, year, period, currency and entity;
     * the carry itself runs from that form, and its close is delivered under "carry_confirm".
     */
    private void actionYbCarried() {
        // A null command makes a missing write permission throw with the collection message.
        checkOrgMemberPerm(null);

        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long sceneId = (long) idMap.get(DimTypesEnum.SCENARIO);
        long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        long currencyId = (Long) idMap.get(DimTypesEnum.CURRENCY);
        long orgId = (long) idMap.get(DimTypesEnum.ENTITY);
        DynamicObjectCollection lastyeardy = getLastYear(yearId);
        // A year with no previous year in the model cannot be carried forward, so the dialog is
        // not opened.
        if (lastyeardy == null || lastyeardy.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。","AbstractMultiReportPlugin_96", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", sceneId);
        formShowParameter.setCustomParam("bcm_fymembertree", yearId);
        formShowParameter.setCustomParam("bcm_periodmembertree", periodId);
        formShowParameter.setCustomParam("bcm_currencymembertree", currencyId);
        // The organization id is passed as a string, while the other member ids are passed as
        // numbers.
        formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
        // Only the first row returned for the previous year is used.
        formShowParameter.setCustomParam("lastyearid", ((DynamicObject) lastyeardy.get(0)).getLong("id"));
        formShowParameter.setCustomParam("templateid", this.getTemplateId());
        Map<String, ArrayList<Object>> logMap = this.getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 授权组织是否有权限进行数据操作。
     * @param command
     */
    protected void checkOrgMemberPerm(String command) {

        Long modelid = this.getModelId();

        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelid)) {
            return;
        }

        Pair<Long, String> p = this.getCurrentReportCommonParam4Pair().get(SysDimensionEnum.Entity.getNumber());
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension",modelid,DimEntityNumEnum.ENTITY.getNumber());
        Integer orgPerm = getOrgMemberPermByVersion(p.p1);
        // b is true when the user lacks write permission on the current entity.
        boolean b = (orgPerm == null) ?
                !PermissionServiceImpl.getInstance(modelid).hasWritePerm(orgDimId, p.p1) :
                !(orgPerm.intValue() == PermEnum.READWRITE.getValue());
        if(b){
            if(command == null){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。","CslReportProcessPlugin_14",
                        "fi-bcm-formplugin", new Object[0]));
            }
            if("notice_allclean".equals(command)){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能整表清除。","CslReportProcessPlugin_22",
                        "fi-bcm-formplugin", new Object[0]));
            }
            if("notice_common".equals(command)){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，操作失败。","CslReportProcessPlugin_33",
                        "fi-bcm-formplugin", new Object[0]));
            }
            if("notice_collect".equals(command)){
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。","CslReportProcessPlugin_14",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
    }
    /**
     * Carries prior-period values into the current sheet for accounts paired with qualifying
     * change types, then refreshes the sheet. Stops early on a completed, committed, read-only or
     * query report, or on the model's first year.
     */
    private void actionCopyHis() {
        if (this.checkEntityAndReportStatus()) {
            return;
        }
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        long yearId = (Long) ids.get(DimTypesEnum.YEAR);
        DynamicObjectCollection dyc = getLastYear(yearId);
        if (dyc == null || dyc.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。","AbstractMultiReportPlugin_96", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // Translation currencies are resolved to a concrete currency with the real organization
        // and the sheet's process member, defaulting to "EIRpt" when the sheet fixes no process.
        if(CurrencyTool.isTransCurrency(currency)){
            String process = SpreadMemberUtil.getDimNumberBySm(getSpreadModel(),DimTypesEnum.PROCESS);
            process = process == null ? "EIRpt":process;
            Pair<String, String> tem = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),getRealOrgInfo().p1,process,currency,0L,0L);
            currency = tem.p2;
        }

        Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
        String entity = map.get(DimTypesEnum.ENTITY).toString();
        String scene = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        Set<String> orgs = new HashSet<>();
        orgs.add(entity);
        Set<String> changetypes = new HashSet<>();
        // Qualifying change types are the model's non-merge members whose data source is set
        // (datafrom not NULL).
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelPair.p1);
        qf.add("ismerge", "=", false);
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
                .forEach(e -> changetypes.add(e.getString("number")));
        if(!changetypes.isEmpty()) {
            Set<String> accounts = new HashSet<>();
            Set<String> cts = new HashSet<>();
            List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(false, getSpreadModel(), getTemplateModel(), new String[] { DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
            // Only sheet areas that contain at least one qualifying change type contribute their
            // accounts and change types.
            scope.forEach(e -> {
                if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                    accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                    cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
                }
            });
            // Drops the non-qualifying change types gathered alongside them. Example: an area with
            // change types {A, B}, where only A qualifies, contributes its accounts and leaves cts
            // as {A}.
            cts.removeIf(e -> !changetypes.stream().anyMatch(a -> e.equals(a)));
            // The carry runs only when both accounts and change types remain; otherwise the sheet
            // is still refreshed and success is still reported.
            if (!accounts.isEmpty() && !cts.isEmpty()) {
                CarryServiceHelper.carry(new CarryContext(modelPair, entity, scene, year, period, currency, orgs, accounts, cts));
            }
        }
        // The flag is set in the thread cache before the refresh so that the refresh in the same
        // request can read it.
        ThreadCache.put("needCheckPerm", true);
        actionRefresh();
        getView().showSuccessNotification(ResManager.loadKDString("获取历史期间数据成功。","AbstractMultiReportPlugin_97", "fi-bcm-formplugin",
                new Object[0]));
        writeReportListOpLog(OpItemEnum.COPYHIS.getName(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Returns true to tell the caller to stop, after showing the reason. Only two things block: a
     * COMPLETE or COMMIT report status, or a read-only or query-usage template.
     */
    private boolean checkEntityAndReportStatus() {
        String statusCur = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(statusCur);
        if (cs == ReportStatusEnum.COMPLETE
                || cs == ReportStatusEnum.COMMIT) {
            getView().showTipNotification(ResManager.loadKDString("编制完成或已上报的报表无法执行此操作。","AbstractMultiReportPlugin_197","fi-bcm-formplugin",
                    new Object[0]));
            return true;
        }

        if(this.isOnlyReadTemplate() || this.isUsageQueryTemplate()){

            getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。","AbstractMultiReportPlugin_47",
                    "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * The permission check throws before convertCurrency is called, so conversion never starts
     * without write permission on the current entity.
     */
    private void doConvert() {

        checkOrgMemberPerm(null);

        convertCurrency();
    }



}
