/*
 * Builds the status bar for a multi-report spreadsheet page and hosts the report-level actions
 * that open from it. setReportStausBar reads the spread selector's start cell for member names,
 * formula text and formula lock. It queries the distribution stage, and when report style is shown
 * it also adds report status, conversion info and data source, then pushes one StatusBarModel to
 * the "report" client control. The methods share state through page-cache keys:
 * "lockReportCellSize", "ConvertInfo" plus entity number, "tasktype", "notFinPostman",
 * "chkresult", "is_confirmsave_closetab" and "confirmsave_tabkey". Data check, post-save tab
 * closing and the trace and link actions are refused in big-data mode.
 */
package kd.fi.bcm.formplugin.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.helper.ReportLinkDataTraceHelper;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,
        IActiveReportTab, BeforeF7SelectListener {

    /**
     * Read only when resolving the model number for the status-bar data source; it starts at 0,
     * and every other lookup in this class goes through getModelId() instead.
     */
    protected long modelId = 0;

    @Deprecated
    protected void invokeSetDisplayCenterTextMethod(String text) {
        // Sends a single text to the center area of the "report" control, unlike
        // invokeSetDisplayContentMethod, which sends the whole status bar model.
        SpreadClientInvoker.invokeSetDisplayCenterText(this.getClientViewProxy(), "report", text);
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        // The only output path of setReportStausBar: every status field reaches the client in this
        // one call.
        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel);
    }

    protected void setReportStausBar(NotifyEvent e) {
        // When both conditions hold, the method does nothing at all, so the client keeps whatever
        // status bar it last showed.
        if (isBigData() && isWithCwp()) {
            // 大数据量且带批注时不刷新状态栏
        } else {
            StatusBarModel statusBarModel = new StatusBarModel();

            // Any cached value under "lockReportCellSize" switches to the blank branch below; only
            // a missing key builds real content.
            if (getPageCache().get("lockReportCellSize") == null) {
                statusBarModel.setCellNameStr(getAreaCellMessage(e));

                statusBarModel.setCellFormulaStatus(getAreaCellFormulaMessage());

                statusBarModel.setCellFormulaLock(getAreaCellFormulaLockStatus());

                // Stage lookup is keyed by model, template number and the scenario id of the
                // current report; only the first returned row's name is used, and with no rows the
                // stage is left unset.
                QFilter qFilter = new QFilter("model", "=", this.getModelId());
                qFilter.and("templatenum", "=", this.getTemplateModel().getNumber());
                Object scene = getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO);
                qFilter.and("stage.scenario", "=", scene);
                DynamicObject[] stage = BusinessDataServiceHelper.load("bcm_distributionstage",
                        "stage.stage,stage.name",
                        qFilter.toArray());
                if (stage != null && stage.length > 0) {
                    ILocaleString localeString = stage[0].getLocaleString("stage.name");
                    statusBarModel.setStage(localeString.getLocaleValue());
                }
                // Report status, conversion status and data source are filled only when report
                // style is shown; otherwise those fields stay at the model's defaults.
                if (isReportStyleShow()) {
                    // 报表状态
                    String reportStatus = getCurrentReportStatus();
                    String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
                    statusBarModel.setStatus(statusStr);

                    // 转换状态
                    StringBuilder info = new StringBuilder();
                    Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
                    // Conversion info is cached per entity number, e.g. entity "E01" uses key
                    // "ConvertInfoE01", so getConvertInfo runs once per entity; an empty result
                    // fails isNotEmpty and is recomputed on every refresh.
                    if (StringUtils.isNotEmpty(getPageCache().get("ConvertInfo" + tabKey))) {
                        info.append(getPageCache().get("ConvertInfo" + tabKey));
                    } else {
                        String convertInfo = getConvertInfo();
                        getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                        info.append(convertInfo);
                    }
                    statusBarModel.setConvertStatus(info.toString());

                    // 数据来源
                    Map<String, String> sourcecombo = getCellDimMemberMap(
                            getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()), true);
                    // The source is derived from the model number and the dimension members of the
                    // selector's start cell, then turned into a display name through
                    // OlapSourceEnum.
                    statusBarModel.setSource(OlapSourceEnum.getName(ReportSourceUtil.getSource(
                            MemberReader.findModelNumberById(modelId), sourcecombo)));
                }
            } else {
                // Fields are set to empty strings and the lock to true, rather than left unset, so
                // the client replaces any earlier content.
                statusBarModel.setCellNameStr("");
                statusBarModel.setCellFormulaStatus("");
                statusBarModel.setCellFormulaLock(true);
                statusBarModel.setStage("");
                statusBarModel.setStatus("");
                statusBarModel.setConvertStatus("");
                statusBarModel.setSource("");
            }
            this.invokeSetDisplayContentMethod(statusBarModel);
        }
    }

    /**
     * 获取单前报表
     */
    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        // Only task type "5" reads the report through the postman deserialized from
        // "notFinPostman"; a null or any other type uses the common filter map.
        if ("5".equals(tasktype)) {
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                    getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {
            record = queryReportRecord(commonFilterMap());
        }
        return record;
    }

    /**
     * 看报表的状态
     */
    public String getCurrentReportStatus() {
        String curReportStatus;
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        // A missing record is reported as status "A". The tab's report id is overwritten on every
        // call, including with null, so callers reading it afterwards see the latest lookup.
        curReportStatus = record == null ? "A" : record.getString("reportstatus");
        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
        return curReportStatus;
    }

    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
        // Passes the model id and spread model so HideLogicImpl can check the cell's hidden
        // members; addMem is forwarded unchanged.
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
    }

    /**
     * 获取区域中单元格的维度成员信息
     */
    protected String getAreaCellMessage(NotifyEvent e) {
        // A start row or column of -1 means nothing is selected; only the start cell is described,
        // even for a range.
        if (getSpreadSelector().getStartRow() != -1 && getSpreadSelector().getStartCol() != -1) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            // Cells outside the multidimensional data area have no members to describe.
            if (!cell.isMdDataDomain()) {
                return "";
            }
            // Hidden members are checked only when called from an event; the null-event path skips
            // it.
            if (e != null) {
                checkAndFixHideMember(cell, false);
            }
            StringBuilder sb = new StringBuilder();

            StringBuilder str = new StringBuilder();
            boolean isOrgInRanks = isOrgInRanks();
            if (cell.getMemberFromUserObject() != null) {
                for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                    if (dimMember != null) {
                        // Each member is followed by a full-width comma, e.g. two members give
                        // "A，B，" before trimming.
                        str.append(analysisEPC(dimMember, isOrgInRanks)).append('，');
                    }
                }
                if (str.length() > 0) {
                    // Drops the final separator, turning "A，B，" into "A，B"; an empty builder is
                    // skipped to avoid a negative length.
                    sb.append(str, 0, str.length() - 1);
                }
            }

            return sb.toString();
        }

        return "";
    }

    private String getAreaCellFormulaMessage() {
        if (getSpreadSelector().getStartRow() != -1 && getSpreadSelector().getStartCol() != -1) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            // A formula is shown only for a single-cell selection with no extra selections; e.g.
            // start (2,3) and end (2,4) gives endCol-startCol = 1, so the result is "".
            if ((endRow - startRow < 1) && (endCol - startCol < 1) && (getSpreadSelector().getSelections() == null
                    || getSpreadSelector().getSelections().isEmpty())) {
                Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
                        getSpreadSelector().getStartCol());

                StringBuilder sb = new StringBuilder();

                if (cell.hasFormula()) {
                    sb.append(cell.getFormula());
                }
                return sb.toString();
            }
            return "";
        }
        return "";
    }

    private boolean getAreaCellFormulaLockStatus() {
        if (getSpreadSelector().getStartRow() != -1 && getSpreadSelector().getStartCol() != -1) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            if ((endRow - startRow < 1) && (endCol - startCol < 1) && (getSpreadSelector().getSelections() == null
                    || getSpreadSelector().getSelections().isEmpty())) {
                Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
                        getSpreadSelector().getStartCol());
                // The lock flag is true whenever the cell carries any "lockFormula" user object,
                // whatever its value.
                return cell.getUserObject("lockFormula") != null;
            }
            return false;
        }
        return false;
    }

    /**
     * 解析EC和PC的特殊业务维成员
     */
    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        if (dimMember == null) {
            return "";
        }
        // 替换为原始的货币
        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber())
                && !isOrgInRanks) {
            String[] currency = null;
            // Only the PC and EC members are replaced; any other currency member keeps its own
            // number and name.
            if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber()) || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                currency = getECPCByNumber(dimMember.getNumber());
            }
            if (currency != null) {
                // getECPCByNumber's result is read as number at index 0 and name at index 1. The
                // member and its dimension are updated in place rather than copied here.
                dimMember.setNumber(currency[0]);
                dimMember.setName(currency[1]);
                dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
            }
        }
        return getCellMemberName(dimMember);
    }

    /**
     * 格式化cell dimMember
     */
    private String getCellMemberName(IDimMember dimMember) {
        // Temporary members skip the database lookup and are formatted as dimension name and
        // member name with a localized marker.
        if (dimMember.isTemp()) {
            return String.format(ResManager.loadKDString("%1$s:(临时)%2$s", "AbstractMultiReportPlugin_833",
                    "fi-bcm-formplugin", new Object[0]), dimMember.getDimension().getName(), dimMember.getName());
        }
        if ((dimMember == null) || (dimMember.getDimension() == null)) {
            return "";
        }
        String dimNum = dimMember.getDimension().getNumber();
        // The entity to query is chosen from the dimension number, and the member is searched by
        // model, dimension number and member number.
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", getModelId());
        qfBuilder.add("dimension.number", "=", dimNum);
        String memberNum = dimMember.getNumber();
        // Entity members numbered as parent_child are looked up by the part after the first
        // underscore, e.g. "P01_E02" queries "E02".
        if (dimMember.getNumber() != null && dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {
            memberNum = memberNum.split("_")[1];
        }
        qfBuilder.add("number", "=", memberNum);

        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity,
                "dimension.name,number,name", qfBuilder.toArray());
        if (dy != null) {
            // Entity tree members are shown with an effective org name for the current year and
            // period, or getCorrectOrgName for work-paper templates.
            if ("bcm_entitymembertree".equals(entity)) {
                String name = "";
                try {
                    Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
                    long periodId = (long) params.get(DimTypesEnum.PERIOD);
                    long yearId = (long) params.get(DimTypesEnum.YEAR);
                    if (isWorkPaperTemplate()) {
                        // 工作底稿模板时取组织名称
                        name = getCorrectOrgName(dimMember, periodId, yearId);
                    } else {
                        name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                    }
                } catch (Exception e) {
                    name = dy.getString("name");
                }
                String number = dimMember.getNumber();
                // Without a stored parent_child number, the parent is prefixed from the member
                // tree, e.g. parent "P01" and member "E02" show as "P01_E02"; a root member keeps
                // its plain number.
                if (dimMember.getPar_SonNum() == null) {
                    IDNumberTreeNode on = MemberReader.findEntityMemberByNum(getModelNumber(), number);
                    if (on.getParent() != null) {
                        number = on.getParent().getNumber() + '_' + number;
                    }
                } else {
                    number = dimMember.getPar_SonNum();
                }
                return dy.getString("dimension.name") + "：" + number + " " + name;
            }
            return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
        }
        // A member whose record is not found, but which has a dimension, is shown with a localized
        // fallback message instead of an empty string.
        if (dimMember.getDimension() != null) {
            return ResManager.loadKDString("未分配序号", "AbstractMultiReportPlugin_174", "fi-bcm-formplugin",
                    new Object[0]);
        }
        return "";
    }

    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        // Returns an empty name in this class; being protected, it can be overridden to supply the
        // work-paper org name.
        return "";
    }


    /**
     * 数据校验
     */
    public CheckResultenum actionCheckUpChk(boolean isClickChk) {
        CheckResultenum rs = null;
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // The context is built from the current report's number values, so entity, year, period,
        // scenario and currency must all be present or toString fails.
        CalContext ctx = new CalContext(getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(),
                map.get(DimTypesEnum.YEAR).toString(),
                map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString(),
                map.get(DimTypesEnum.CURRENCY).toString());
        long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        ctx.setProperty("temp", getTemplateModel().getNumber());
        ctx.setProperty("originalOrgId", orgId);
        Map<String, String> memmap = new HashMap<>(16);
        // Page members are collected first and viewpoint members second, so a viewpoint member
        // overwrites a page member of the same dimension.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            memmap.put(e.getDimension().getNumber(), e.getNumber());
        });
        getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
            memmap.put(e.getDimension().getNumber(), e.getNumber());
        });
        ctx.setProperty("filter", memmap);
        try {
            // The currency comparison runs only for the direct check, not when a task is created
            // from a click.
            if (!isClickChk) {
                String[] ecAndPc = ChkCheckServiceHelper.getEcCcyAndPcCcy(ctx, getModelId());
                String ecCurrency = ecAndPc[0];
                String pcCurrency = ecAndPc[1];
                // An empty PC currency counts as equal to EC, so the process member is replaced in
                // that case too.
                boolean pcEqEC = StringUtils.isEmpty(pcCurrency) ? true : pcCurrency.equals(ecCurrency);
                if (pcEqEC && memmap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
                    // PC与EC相同时替换过程成员
                    memmap.put(DimTypesEnum.PROCESS.getNumber(),
                            SysMembConstant.transBPMap.get(DimTypesEnum.PROCESS.getNumber()));
                }
            }
        } catch (Exception e) {
            // A failure while comparing currencies is only logged; the check still runs with the
            // unchanged filter map.
            log.error(e);
        }
        // A click queues a check task and returns null; otherwise the check runs immediately and
        // its result is cached under "chkresult".
        if (isClickChk) {
            ChkCheckTaskHelper.createTask(getPlugin(), Collections.singletonList(ctx), 1);
        } else {
            rs = ChkCheckServiceHelper.check(ctx);
            this.getPageCache().put("chkresult", rs.toString());
        }

        Tab t = this.getControl("annotatetab");
        // The check tab is activated and selected only if the page has an "annotatetab" control.
        if (t != null) {
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
        return rs;
    }


    /**
     * 数据校验
     */
    protected void chkNote(NotifyEvent e) {

    }


    /**
     * 保存后按需关闭页签并更新主页面报表状态
     */
    protected void afterSaveReportData() {
        // The tab is closed only when the save asked for it. The flag is removed afterwards so
        // later saves leave tabs open, but "confirmsave_tabkey" stays in the cache.
        if ("true".equals(getPageCache().get("is_confirmsave_closetab"))) {
            String key = this.getPageCache().get("confirmsave_tabkey");
            this.closeTab(key);
            this.getPageCache().remove("is_confirmsave_closetab");
        }
        // The main page's report status is refreshed after every save, whether or not a tab was
        // closed.
        this.updateReportStatusToMainPage();
    }


    /**
     * 追溯
     */
    public void sourcereport() {
        // The permission check runs before the big-data check, so a user without permission is
        // stopped even on large reports.
        super.checkPerm("btnok", "bcm_templatetargetlist");
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.sourcereport(this);
    }

    /**
     * 穿透数据
     */
    public void linkData() {
        // Like every action below, this shows a tip and returns in big-data mode instead of
        // opening the view.
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.linkData(this);
    }

    /**
     * 穿透数据追踪
     */
    public void newLinkData() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.openLinkDataTrace(this);
    }

    /**
     * 数据来源追踪明细
     */
    public void linkDataSource() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        ReportLinkDataTraceHelper.linkDataSource(this);
    }

    /**
     * 查看校验记录
     */
    public void linkCheckRecord() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        // false selects the normal check records; linkAdjustCheckRecord passes true for the
        // adjustment records.
        ReportLinkDataTraceHelper.linkCheckRecord(this, false);

    }

    /**
     * 查看调整校验记录
     */
    public void linkAdjustCheckRecord() {
        if (isBigData()) {
            getView().showTipNotification(getBigDataTip());
            return;
        }
        // Same guard as linkCheckRecord; only the flag differs.
        ReportLinkDataTraceHelper.linkCheckRecord(this, true);
    }
}
