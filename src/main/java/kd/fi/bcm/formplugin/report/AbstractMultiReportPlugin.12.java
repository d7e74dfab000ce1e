/*
 * Works out which buttons a multi-sheet consolidation report page shows and whether its
 * spreadsheet is locked, from the report status, the template, the organization, archive locks and
 * stage locks. abControlSpreadStyleMethod locks or unlocks cells and applies status styling.
 * execBtnDisplayStrategy, reached through initBtnState, first shows or hides buttons by status and
 * then only hides or disables more as lock checks match. hideBtn and visibleBtn share the
 * page-cache flag "notSave", and page-cache keys such as "locksheet" and NOT_UNIT_SHEET_LOCK
 * record the lock state of the sheet.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin  implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    /**
     * Read once per plugin instance from a global parameter; hideLinkQueryBtn uses it to pick
     * which set of link-query buttons to hide.
     */
    private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    /**
     * Page-cache key set to "true" when the whole sheet is locked because the report is committed
     * or complete.
     */
    public  String NOT_UNIT_SHEET_LOCK = "notUnitSheetLock";
    /**
     * 模型ID
     */
    protected long modelId = 0L;


    /**
     * When the template does not save by dimension, the method returns at once, so neither the EXT
     * status handling nor the CM010 check runs.
     */
    public void abControlSpreadStyleMethod(Map<String, Object> spreadStyle){
        if (! getTemplateModel().isSaveByDim()){
            return;
        }
        getPageCache().put("KEY_MODEL_ID", getModelId() + "");
        String appid = getBizAppId();
        // Only the CM and RPT applications get cell locking and status styling; other applications
        // go straight to the EXT handling below.
        if (ApplicationTypeEnum.CM.getAppnum().equals(appid)|| ApplicationTypeEnum.RPT.getAppnum().equals(appid)) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            // A null spreadStyle triggers the full lock evaluation; a non-null map only applies
            // editable styling through statusControl(false).
            if (spreadStyle == null) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                // Once ENTITY is present, YEAR and PERIOD must also be present and numeric,
                // because they are parsed with toString and Long.parseLong.
                if (ids.get(DimTypesEnum.ENTITY) != null) {
                    DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    LockSheetLogic lo = new LockSheetLogic(this,ids,orgCurrency,isLeafNodeOfEntity(), isCSTE(), isCWPPortProcess(), isView(), isWithCwp());

                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(),getSpreadKey());
                    boolean isSetStyle = false;
                    // Editable path: the sheet is neither read-only by LockSheetLogic nor a source
                    // sheet.
                    if (!lo.checkIsOnlyRead() && !isSource()){
                        // The whole used range is unlocked first, so a previous lock does not
                        // survive when the report becomes editable again.
                        invoker.unlockCell(0, 0, getEffectiveSheet().getMaxRowCount(),getEffectiveSheet().getMaxColumnCount());
                        // 报表为提交或完成状态时锁定整个sheet
                        if (reportStyleHandle.isCommitOrCompleteForReport()) {
                            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                            getPageCache().put(NOT_UNIT_SHEET_LOCK,"true");
                        } else if (getTemplateModel().isSaveByDim()) {
                            reportStyleHandle.statusControl(false, isWithCwp());
                            isSetStyle = true;
                        }
                        // Clearing "locksheet" tells later code that the sheet is editable. The
                        // read-only branch sets it to "true".
                        getPageCache().remove("locksheet");
                    }else{
                        if(isSource()){
                            // The source marker is stored on the sheet's user object so code that
                            // reads the sheet can tell the sheet came from a source.
                            getEffectiveSheet().getUserObject().put("issource", true);
                        }
                        reportStyleHandle.statusControl(true, isWithCwp());
                        // 锁定数据区域
                        lockDataAreaRange(invoker);
                        isSetStyle = true;
                        getPageCache().put("locksheet", "true");
                    }

                    // Only the committed or completed case leaves isSetStyle false; it gets
                    // read-only styling on top of the sheet lock.
                    if (!isSetStyle){
                        reportStyleHandle.statusControl(true, isWithCwp());

                    }

                }else{
                    reportStyleHandle.statusControl(false, isWithCwp());

                }
            }else{
                reportStyleHandle.statusControl(false, isWithCwp());
            }
        }
        EXTReportStyleHandle handle=new EXTReportStyleHandle(this);
        handle.statusControl();

        // With CM010 on, each cell is scanned for a "phasesubmitlocked" marker that carries a
        // group id.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM010")) {
            List<Long> psLockeds = new ArrayList<>(16);
            Sheet sheet = getEffectiveSheet();
            sheet.iteratorCells(cell -> {
                Object psLocked = cell.getUserObject().get("phasesubmitlocked");
                if (psLocked != null) {
                    Long grpid;
                    // The marker may be an Integer or a Long. An Integer such as 7 is widened to
                    // 7L, and any other type causes a ClassCastException.
                    if (psLocked instanceof Integer) {
                        grpid = (long) (int) ((Integer) psLocked);
                    } else {
                        grpid = (Long) psLocked;
                    }
                    psLockeds.add(grpid);
                }
            });
            // A single marked cell is enough to hide both the clear and copy-history buttons. When
            // no cell is marked, both are shown again.
            if (! psLockeds.isEmpty()) {
                setReportViewVisible(false, "allclean");
                setReportViewVisible(false, "btn_copyhis");
            } else {
                setReportViewVisible(true, "allclean");
                setReportViewVisible(true, "btn_copyhis");
            }
            psLockeds.clear();
        }

    }

    /**
     * 组织版本化只读控制
     */
    public boolean isReadOnlyByOrgVersioning() {
        // Any exception, including a missing scenario, year or period, makes the result false,
        // meaning not read-only.
        try {
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            long orgId = 0L;
            // When the form has no entity field, orgId stays 0 and the cache key becomes
            // "isReadOnlyByOrgVersioning0".
            if (properties.containsKey("bcm_entitymembertree")) {
                Object org = this.getModel().getValue("bcm_entitymembertree");
                if (org == null) {
                    return false;
                }
                orgId = ((DynamicObject)org).getLong("id");
            }

            // ThreadCache keeps one result per organization id per thread. Repeat calls skip the
            // query, the logging and the view update inside the lambda.
            return (Boolean)ThreadCache.get("isReadOnlyByOrgVersioning" + orgId, () -> {
                boolean isReadOnlyByOrgVersioning = false;
                // All four member fields must exist; otherwise the result is false.
                if (properties.containsKey("bcm_entitymembertree") && properties.containsKey("bcm_scenemembertree") && properties.containsKey("bcm_fymembertree") && properties.containsKey("bcm_periodmembertree")) {
                    DynamicObject org = (DynamicObject)this.getModel().getValue("bcm_entitymembertree");
                    if (org == null) {
                        return isReadOnlyByOrgVersioning;
                    } else {
                        // Loads the one selected organization together with its business-change
                        // and name-change records. The filter below works from these records.
                        DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", (new QFBuilder()).add("id", "=", org.getLong("id")).toArray());
                        DynamicObject scenario = (DynamicObject)this.getModel().getValue("bcm_scenemembertree");
                        DynamicObject year = (DynamicObject)this.getModel().getValue("bcm_fymembertree");
                        DynamicObject period = (DynamicObject)this.getModel().getValue("bcm_periodmembertree");
                        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
                        param.setFrom(FilterOrgStructParam.FROM_REPORT_SAME);
                        // The single-row collection is passed to the merge-structure filter. If it
                        // comes back empty, the organization is treated as read-only for this
                        // scenario, year and period.
                        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
                        isReadOnlyByOrgVersioning = orgTree.isEmpty();
                        // A non-empty "num_threadtraceptint" parameter turns on debug logging. Its
                        // integer value is the stack-trace depth, and a non-integer value logs the
                        // parse exception instead.
                        String logPrint = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
                        int level;
                        if (isReadOnlyByOrgVersioning) {
                            if (StringUtils.isNotEmpty(logPrint)) {
                                try {
                                    level = Integer.parseInt(logPrint);
                                    this.log.debug("isReadOnlyByOrgVersioning:true" + org.getLong("id") + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
                                } catch (Exception e1) {
                                    this.log.debug("isReadOnlyByOrgVersioning:true\n" + e1);
                                }
                            }
                        } else if (StringUtils.isNotEmpty(logPrint)) {
                            try {
                                level = Integer.parseInt(logPrint);
                                this.log.debug("isReadOnlyByOrgVersioning:false" + org.getLong("id") + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
                            } catch (Exception e1) {
                                this.log.debug("isReadOnlyByOrgVersioning:false\n" + e1);
                            }
                        }

                        // The entity name check and the field refresh run only when the cached
                        // value is first computed.
                        this.checkEntityName(org);
                        this.getView().updateView("bcm_entitymembertree");
                        return isReadOnlyByOrgVersioning;
                    }
                } else {
                    return isReadOnlyByOrgVersioning;
                }
            });
        } catch (Exception e) {
            return false;
        }
    }



    protected void initBtnState() {
        // The task type stored in the page cache selects which report record decides the button
        // states.
        execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
    }


    /**
     *  按钮显示策略：按报表状态、组织、锁存档、期间参数及阶段状态控制按钮的显示与可用
     */
    private void execBtnDisplayStrategy(DynamicObject report) {
        setRPTEnable(false, "editdescription");
        // A missing report record is treated as unweaved, so the page gets the full editing button
        // set.
        ReportStatusEnum rptStatus = report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
        // Read-only and usage-query templates only lose the attachment panel here. Their buttons
        // are still set by the status switch below.
        if(isOnlyReadTemplate() || isUsageQueryTemplate()){
            // 只读模板或使用查询模板禁用附件
            setRPTEnable(false, "attachmentpanelap");
        }else{
            // 其他模板启用操作按钮及附件
            setRPTEnable(true, "btn_complete", "btn_weaving", "btn_commit",
                    "btn_datacollect", "btn_checkupchk", "btn_convert", "attachmentpanelap");
        }

        // Each status shows its own buttons and hides the others explicitly, because buttons shown
        // for an earlier report may still be visible.
        switch (rptStatus) {
            case BACK:
            case WEAVING:
            case UNWEAVE: {
                if (isCsl()) {
                    // For CSL templates that save by dimension, btn_datacollect is simply not
                    // shown; it is not hidden.
                    if(getTemplateModel().isSaveByDim()){
                        visibleBtn("btn_save", "btn_complete",
                                "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import");
                    }else{
                        visibleBtn("btn_save", "btn_complete",
                                "btn_refresh", "allclean", "btn_allclean", "btn_export",  "btn_import",
                                "btn_datacollect");
                    }

                }else if (isCSTE()) {
                    visibleBtn("btn_save", "btn_complete",
                            "btn_refresh", "allclean", "btn_allclean", "btn_export",  "btn_import");
                } else {
                    visibleBtn("btn_save", "btn_complete",
                            "btn_calculate", "btn_datacollect", "allclean", "btn_allclean");
                }

                visibleBtn("btn_ybcarried", "btn_copyhis");
                // The extended-merge button follows a global parameter and appears only in the
                // editable states.
                if (ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge")) {
                    visibleBtn("btn_mergeext");
                }else{
                    hideBtn("btn_mergeext");
                }
                // Flow buttons are hidden while the report is still editable.
                hideBtn("btn_weaving", "btn_commit", "btn_back");
            }
            break;
            // A completed report can only be sent back to weaving or committed, so every editing
            // button is hidden.
            case COMPLETE:
                setRPTEnable(false, "attachmentpanelap");
                visibleBtn("btn_weaving", "btn_commit", "btn_export", "btn_import");
                if(isCsl()){
                    hideBtn("btn_save", "btn_complete", "btn_back",
                            "btn_copyhis",  "btn_refresh", "allclean", "btn_allclean",
                            "btn_datacollect",  "btn_ybcarried");
                }else {
                    hideBtn("btn_save", "btn_complete", "btn_back",
                            "btn_calculate", "btn_copyhis", "btn_datacollect",
                            "allclean", "btn_allclean",   "btn_ybcarried");
                }
                hideBtn("btn_mergeext");
                break;
            // A committed report keeps only the back action plus export and import.
            case COMMIT:
                setRPTEnable(false, "attachmentpanelap");
                visibleBtn("btn_back", "btn_export", "btn_import");

                if(isCsl()){
                    hideBtn("btn_save", "btn_weaving", "btn_complete",
                            "btn_commit", "btn_copyhis", "btn_refresh", "allclean", "btn_allclean", "btn_datacollect"
                            ,  "btn_ybcarried");
                }else {
                    hideBtn("btn_save", "btn_weaving", "btn_complete",
                            "btn_commit", "btn_copyhis", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_ybcarried");
                }

                hideBtn("btn_mergeext");
                break;
            default:
                break;
        }
        // CSL模板或叶子组织显示转换按钮
        boolean isLeafNode = isLeafNodeOfEntity();
        // The convert button is visible for CSL templates or leaf organizations, and hidden
        // otherwise.
        setReportViewVisible(isCsl() || isLeafNode, "btn_convert");
        // 叶子组织隐藏合并汇总按钮
        if (isLeafNode) {
            hideBtn("btn_mergesum");
        }

        // From here on, the checks only hide buttons or disable the attachment panel. Nothing
        // below shows a button again, so a lock found later always wins.
        hideLinkQueryBtn();
        hideBtnByVersionOrg();
        Map<DimTypesEnum, Object> idParam = getCurrentReportCommonParam("id");
        // These casts unbox the map values, so each id must be stored as a Long.
        long yearId = (long) idParam.get(DimTypesEnum.YEAR);
        long periodId = (long) idParam.get(DimTypesEnum.PERIOD);
        long scenarioId = (long) idParam.get(DimTypesEnum.SCENARIO);
        long orgId = (long) idParam.get(DimTypesEnum.ENTITY);
        //判断场景/期间是否锁存档
        boolean lockArchive = StageServiceHelper.isLockArchive(getModelId(), scenarioId, yearId, periodId);
        // A locked archive returns early, which skips the CM012 and currency-stage checks.
        if (lockArchive) {
            setRPTEnable(false, "attachmentpanelap");
            return;
        }

        // 参数CM012为是且期间不可保存时，禁用附件
        if(ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {
            setRPTEnable(false, "attachmentpanelap");
            return;
        }

        //判断报表币种所属的阶段是否处于 提交或者锁定存档状态
        Map<DimTypesEnum, Object> numberParam = getCurrentReportCommonParam("number");
        String currencyNum = (String) numberParam.get(DimTypesEnum.CURRENCY);
        McStatus mcStatus = McStatus.getMcStatus(getModelId(),orgId,scenarioId,yearId,periodId);
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(getModelId(), orgId);
        String orgCurrency = entity.getCurrency();
        Map<String, Long> tmpNum2Stages = ReportServiceHelper.getTmpDisStages(getModelId(),scenarioId, Sets.newHashSet(getTemplateModel().getNumber()));
        Table<String, String, Set<Long>> org2CY2stageIds = ReportServiceHelper.getCommitOrAchiveStages(getModelId(), scenarioId, yearId, periodId, Sets.newHashSet(entity.getNumber()));
        // EC, DC or the organization's own currency is judged by the main flow status; any other
        // currency is judged by the PC flow status.
        if(CurrencyEnum.EC.number.equals(currencyNum)||CurrencyEnum.DC.number.equals(currencyNum)||StringUtil.equals(currencyNum,orgCurrency)){
            if(mcStatus.getFlow().isArchive()||mcStatus.getFlow().isSubmit()){
                setRPTEnable(false, "attachmentpanelap");
            }else{
                // Stage ids are looked up by organization number and organization currency.
                // Editing buttons are hidden when one of them is a stage of this template; for
                // example, committed stages {3,5} and template stage 5 give a match.
                Set<Long> stageIds = org2CY2stageIds.get(entity.getNumber(), orgCurrency);
                if (stageIds != null){
                    //本位币阶段是提交或者锁存档状态
                    boolean isStageDataLock = stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
                    if (isStageDataLock){
                        hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit"
                                , "btn_back", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_ybcarried");
                    }
                }
            }
        }else{
            if(mcStatus.getPcFlow().isArchive()||mcStatus.getPcFlow().isSubmit()){
                setRPTEnable(false, "attachmentpanelap");
            }else{
                // Same stage test as above, but keyed by the report currency instead of the
                // organization currency.
                Set<Long> stageIds = org2CY2stageIds.get(entity.getNumber(), currencyNum);
                if (stageIds != null) {
                    //报表币种阶段是提交或者锁存档状态
                    boolean isStageDataLock = stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
                    if (isStageDataLock){
                        hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit"
                                , "btn_back", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_ybcarried");
                    }
                }
            }
        }
    }

    /**
     * 组织被引用锁定时隐藏编辑类按钮
     */
    private void hideBtnByVersionOrg() {
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        long yearId = (long) idparam.get(DimTypesEnum.YEAR);
        long periodId = (long) idparam.get(DimTypesEnum.PERIOD);
        long sceneId = (long) idparam.get(DimTypesEnum.SCENARIO);
        long orgId = (long) idparam.get(DimTypesEnum.ENTITY);
        // An organization locked by a quote loses every editing and data-changing button,
        // including convert and copy history.
        boolean isVersionOrg = MergeControlHelper.isQuoteLocked(getModelId(), sceneId, yearId, periodId, orgId);
        if(isVersionOrg) {
            hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit",
                    "btn_calculate", "btn_datacollect", "allclean", "btn_allclean","btn_checkupchk",
                    "btn_ybcarried","btn_convert","btn_copyhis","btn_extdata2olap");
        }
    }


    /**
     * 关联查询按钮的控制
     */
    protected void hideLinkQueryBtn() {
        // 是否支持新的单据关联查询
        if (supportNewLink) {
            // With the new link query supported, the old per-ledger link buttons are hidden;
            // otherwise the combined linkquery button is hidden.
            hideBtn("linkgl", "linkdetailaccount", "linkcashflow");
        } else {
            hideBtn("linkquery");
        }
    }

    protected void hideBtn(String... ctlKeys) {
        // 隐藏保存按钮时标记不可保存
        if(Arrays.stream(ctlKeys).anyMatch(c-> c.equals("btn_save"))){
            // "notSave" marks the page as not savable while btn_save is hidden. Because hide and
            // show calls can alternate, the last call decides the state of the flag.
            getPageCache().put("notSave","0");
        }
        setReportViewVisible(false, ctlKeys);
    }

    protected void visibleBtn(String... ctlKeys) {
        // 显示保存按钮时清除不可保存标记
        if(Arrays.stream(ctlKeys).anyMatch(c-> c.equals("btn_save"))){
            // Showing btn_save removes the "notSave" marker so the page counts as savable again.
            getPageCache().remove("notSave");
        }
        setReportViewVisible(true, ctlKeys);
    }

    /**
     * Always true here, whatever the "notSave" page-cache flag says.
     */
    public boolean isCanSave() {
        return true;
    }

}
