/*
 * Backs a multi-report editing page and acts on its spreadsheet. It opens the OLAP operation log
 * for a selected cell, clears formulas from a selection, traces a cell's update history, hides
 * context-menu items and refreshes the report. Both log-opening paths first build a map from
 * dimension number to member number. When the new audit log is on, they switch the page parameter
 * to the new version by reflection, turn each member number into an id-and-number entry, and call
 * openOpLogPage reflectively. Otherwise they pass the plain number map directly.
 * cellHistoryDataTrace feeds getDomainMaps into openNewAuditLogPage, and refreshReport wraps the
 * base refresh with cache clearing before it and formula, styling and float handling after it.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ClassUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private static final String R = "r";
    private static final String C = "c";

    /**
     * Starts at 0; openNewAuditLogPage reads this field directly when filling page dimension
     * members, while the other calls in this class go through getModelId().
     */
    protected long modelId = 0L;

    /**
     * Opens the operation log filtered to the members of the cell at the selector's start row and
     * column. It stops with a tip for big-data reports and for a cell carrying a "p" user object,
     * and stops silently when getCellInfo returns null. checkPerm runs before any cell is read.
     */
    public void queryOlapOp() {
        if (isBigData()) {
            this.getView().showTipNotification(getBigDataTip());
            return;
        }
        checkPerm("queryOlapOp");
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null) {
            return;
        }
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        // A non-null "p" user object on the cell is shown to the user as a no-permission message
        // rather than opening the log.
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        // The model is passed to the log page as a fixed argument, and its field is hidden on that
        // page.
        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        if (isUserNewAuditLog) {
            try {
                // setNewVersion is looked up by reflection; any lookup or invoke failure is
                // rethrown as KDBizException carrying only the original message.
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            // The new log expects each dimension number to map to a list of member maps, each
            // holding "id" and "number"; here every list holds one entry, e.g. a cell member "E01"
            // with id 123 gives [{id=123, number=E01}].
            Map<String, List<Map<String, Object>>> memberMap = new HashMap<>(16);
            Map<String, String> cellInfoMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            for (Map.Entry<String, String> entry : cellInfoMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                // The model number is resolved from the model id again on each pass, then the
                // member's id is looked up by dimension and member number.
                Long memberId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dimNumber, memberNumber).getId();
                memberInfoMap.put("id", memberId);
                memberInfoMap.put("number", memberNumber);
                memberMap.put(dimNumber, Lists.newArrayList(memberInfoMap));
            }
            // Called by class and method name, so the overload taking the list-valued member map
            // is reached through InvokeUtils rather than a direct call.
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper",
                    "openOpLogPage",
                    new Object[]{getView(), getModelId(), memberMap, logPageParam});
        } else {
            // The old log takes the dimension-number to member-number map exactly as getCellInfo
            // returned it.
            Map<String, String> memberMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            OlapAuditServiceHelper.openOpLogPage(this.getView(), this.getModelId(), memberMap, logPageParam);
        }
    }

    /**
     * Clears formulas only when the report can still be edited. That means it is neither COMPLETE
     * nor COMMIT, its period can be saved, the organization is not flow-committed, flow-archived
     * or stage-archived, and neither the page nor the template is read-only.
     */
    public void clearCellFormula() {
        if (isBigData()) {
            this.getView().showTipNotification(getBigDataTip());
            return;
        }
        String status = this.getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
        boolean isOnlyRead = this.isOnlyRead();
        OrgFlowArchiveStatus orgCommit2Archive = this.checkECSubmitStatus();
        // The whole condition is negated, so any single blocking state skips the clear without a
        // message.
        if (!(cs == ReportStatusEnum.COMPLETE
                || cs == ReportStatusEnum.COMMIT
                || this.checkPeriodCanNotSave()
                || orgCommit2Archive.isFlowCommit
                || orgCommit2Archive.isFlowArchive
                || orgCommit2Archive.isStageArchive
                || isOnlyRead
                || this.getTemplateModel().getIsOnlyRead())
        ) {
            Sheet sheet = this.getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            List<Map<String, Integer>> selections = selector.getSelections();
            List<Map<String, Object>> cellValues = new ArrayList<>(16);
            // cellValues goes in empty and is read afterwards by row and column, so any entries in
            // it come from judgeNeedClearFormula along with the returned formula commands.
            List<Map<String, Object>> cellFormulas = this.judgeNeedClearFormula(sheet, selector, selections, cellValues);
            if (!cellFormulas.isEmpty()) {
                // Formula commands reach the client first; cell values are then pushed only if
                // some cells need their value updated.
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", cellFormulas);
                // These are the same row and column keys used in the formula commands, and they
                // locate each cell listed in cellValues.
                String row = SpreadProperties.SetFormulaMethod.R.k();
                String col = SpreadProperties.SetFormulaMethod.C.k();
                if (!cellValues.isEmpty()) {
                    cellValues.forEach(e -> {
                        Cell cell = sheet.getCell((Integer) e.get(row), (Integer) e.get(col));
                        handleCurrencyScale(cell);
                    });
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), this.getSpreadKey(), commands);
                }
                // Marking modified, caching the spread model, refreshing the status bar and
                // writing the log all happen only when at least one formula command was produced.
                this.setModified(true);
                this.cacheSpreadModel();
                this.setReportStausBar(null);

                String opName = ResManager.loadKDString("报表编制-清除公式", "AbstractMultiReportPlugin_271", "fi-bcm-formplugin", new Object[0]);
                this.writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), getModel().getDataEntityType().getName());
            }
        }
    }

    /**
     * 单元格更新痕迹数
     */
    public void cellHistoryDataTrace() {
        // The start cell must have a value, a member list under "KEY_DIM_FLAG" and lie in the
        // multidimensional data domain. Otherwise selectDimCell stays empty and the "select a
        // valid cell" tip is shown.
        if (isBigData()) {
            this.getView().showTipNotification(getBigDataTip());
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        List<Map<String, Object>> selectDimCell = new ArrayList<>(16);
        int col = getSelectorStartCol();
        int row = getSelectorStartRow();
        Cell cell = sheet.getCell(row, col);
        if (cell.getValue() != null && cell.getUserObject("KEY_DIM_FLAG") != null) {
            if (cell.isMdDataDomain()) {
                try {
                    Map<String, Object> map = new HashMap<>(16);
                    List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                    for (DimMember mem : dims) {
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }
                    map.put("cellValue", cell.getValue());
                    selectDimCell.add(map);
                } catch (Exception e) {
                    log.error(e);
                }
            }

        }
        Map<String, DimMember> domainMap = this.getDomainMaps(cell);
        if (selectDimCell.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<ComboItem> items = getShortcutSelectItems();
        if ("bcm_cslreportprocess".equals(this.getView().getEntityId()) || "bcm_workbenchreport".equals(this.getView().getEntityId())) {
            Object shortcutSelectValue = this.getModel().getValue("shortcut_select");
            for (ComboItem item : items) {
                if (item.getValue().equals(shortcutSelectValue)) {
                }
            }
        }

        String bizEntityNumber = this.getEntityNumber();
        // The operation log is written only when an entity number exists, but the audit page opens
        // either way.
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            this.writeOpLog(OpItemEnum.CELLHISTORYDATATRACE.getName(), ResultStatusEnum.SUCCESS.getName(), bizEntityNumber);
        }
        this.openNewAuditLogPage(domainMap);
    }
    /**
     * Opens the log page in audit mode with the history-trace caption. The members come from the
     * domain map, keyed by dimension number, and the start time is the model's creation time.
     */
    private void openNewAuditLogPage(Map<String, DimMember> domainMap) {
        // Collectors.toMap throws IllegalStateException if two domain entries resolve to the same
        // dimension number.
        Map<String, String> memberMap = domainMap.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> e.getValue().getDimension().getNumber(),
                        e -> e.getValue().getNumber()
                ));
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        logPageParam.setAudit(true);
        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        logPageParam.setCaption(OpItemEnum.CELLHISTORYDATATRACE.getName());
        // Using the model's createtime from bcm_model as the start lets the page cover the model's
        // whole lifetime.
        logPageParam.setStartTime(BusinessDataServiceHelper.loadSingle(this.getModelId(), "bcm_model").getDate("createtime"));
        //option 中获取的区分公共维的维度成员字段
        Map<String, String> commonMemberMap = new HashMap<>(16);
        // commonMemberMap receives the page dimension members of the current spread model for
        // this.modelId.
        SpreadMemberUtil.fillPageDimMembers(this.modelId, this.getSpreadModel(), commonMemberMap);
        //获取币种
        if (memberMap.containsKey(SysDimensionEnum.Currency.getNumber())
                && commonMemberMap.containsKey(SysDimensionEnum.Currency.getNumber())){
            memberMap.put(SysDimensionEnum.Currency.getNumber(), commonMemberMap.get(SysDimensionEnum.Currency.getNumber()));
        }

        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        // Same conversion as in queryOlapOp: one {id, number} entry per dimension, passed
        // reflectively to openOpLogPage.
        if (isUserNewAuditLog) {
            try {
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            Map<String, List<Map<String, Object>>> newMemberMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                Long memberId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dimNumber, memberNumber).getId();
                memberInfoMap.put("id", memberId);
                memberInfoMap.put("number", memberNumber);
                newMemberMap.put(dimNumber, Lists.newArrayList(memberInfoMap));
            }
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper",
                    "openOpLogPage",
                    new Object[]{getView(), getModelId(), newMemberMap, logPageParam});
        } else {
            OlapAuditServiceHelper.openOpLogPage(this.getView(), this.getModelId(), memberMap, logPageParam);
        }
    }

    /**
     * 格式为key:维度类型值，value：DimMember
     */
    public Map<String, DimMember> getDomainMaps(Cell selectCell) {
        // Keys are the member tree model name of each dimension. User-defined dimensions share
        // "bcm_userdefinedmembertree", so the lowercased dimension number is appended to keep them
        // apart, e.g. "UD1" gives "bcm_userdefinedmembertree_ud1".
        Map<String, DimMember> domainMap = new HashMap<>(16);
        List<IDimension> dimensions = new ArrayList<>(10);
        dimensions.addAll(selectCell.getDimensions());
        // Order matters: cell, then viewpoint, then page dimensions, so a later put with the same
        // key replaces an earlier one, and page members win over viewpoint and cell ones.
        dimensions.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getDimensions());
        dimensions.addAll(this.getSpreadModel().getFilter().getPageDomain().getDimensions());
        for (IDimension dimension : dimensions) {
            // Dimensions without members are skipped, and only the first member of each dimension
            // is kept.
            if (dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                continue;
            }
            String number = dimension.getNumber();
            String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);
            if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
                domainMap.put(memberTreemodelByNumber+"_"+number.toLowerCase(Locale.ENGLISH), (DimMember) dimension.getMembers().get(0));
            }else{
                domainMap.put(memberTreemodelByNumber, (DimMember) dimension.getMembers().get(0));
            }
        }
        String modelnumber = this.getModelNumber();
        // Builds dimension number to (member number to member name) for every dimension of the
        // model, queried from bcm_dimension and read from MemberReader.
        Map<String, Map<String, String>> map = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {qFilter});
        for (DynamicObject dim : dims) {
            Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim.getString("number"), modelnumber);
            Map<String, String> numMap = new HashMap<>(16);
            for (IDNumberTreeNode node : nodes) {
                numMap.put(node.getNumber(), node.getName());
            }
            map.put(dim.getString("number"), numMap);
        }
        // The cell's own members are applied last, so they override every entry put above under
        // the same key.
        List<IDimMember> dimMembers = (List) selectCell.getUserObject("KEY_DIM_FLAG");
        if (dimMembers != null && !dimMembers.isEmpty()) {
            dimMembers.forEach(dimMember -> {
                String number1 = dimMember.getDimension().getNumber();
                String memberTreemodelByNumber1 = SysDimensionEnum.getMemberTreemodelByNumber(number1);
                // The name is set on the DimMember object held in the cell's user object, so the
                // cell's member list changes too.
                dimMember.setName(map.get(number1).get(dimMember.getNumber()));
                if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber1)) {
                    domainMap.put(memberTreemodelByNumber1+"_"+number1.toLowerCase(Locale.ENGLISH), (DimMember) dimMember);
                }else{
                    domainMap.put(memberTreemodelByNumber1, (DimMember) dimMember);
                }
            });
        }
        return domainMap;
    }

    protected void afterLoadReport() {
        // 默认不处理
    }

    protected void afterLoadReport4WorkPaper() {
        // 默认不处理
    }

    /**
     * Sends one list of hide commands to the "report" spread. Filter and sort are always hidden.
     * The row and column hide and unhide items are hidden only when the template saves by
     * dimension. Cell history trace is hidden when auditing is off for the model's cube.
     */
    protected void hideContextMenuItem() {
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.filter,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        menuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        if(!OlapEnhancementHelper.isCubeEnableAudit(getModelNumber())){
            menuItems.add(MapInitHelper.ofMap(
                    SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.cellHistoryDataTrace,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
        }
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", menuItems);
    }

    protected boolean isReportStyleShow() {
        return true;
    }

    @Override
    protected void refreshReport() {
        // Without an entity the refresh does nothing at all, not even the base refresh.
        if (noEntity()) return;
        // Dynamic deleted values are cleared before any refresh step, so the refresh does not
        // reuse them.
        clearCacheWhenRefreshReport();
        refreshClientRptValue();
        this.transOrgEcValue();
        // The base refresh runs after client values and organization values are prepared and
        // before the formula and member-group post-processing.
        super.refreshReport();
        ReportFormulaUtil.copyExcel(getSpreadModel(), getView().getService(IClientViewProxy.class), "report");
        ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
        this.calculateNewrptinfoFormulas();
        // Modified is reset after the formula calculation, so the page reads as unmodified after a
        // refresh whatever that step changed.
        setModified(false);
        this.setICMemeberBackgroundColor();


        // Only when a "snapshotModel" entry exists in the thread cache are no-data rows and
        // columns cleared and the sequence column regenerated on the client.
        if (ThreadCache.exists("snapshotModel")) {
            AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);
            AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
        }
        // 系统参数设置为不显示锁定单元格时，关闭锁定单元格显示
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isNotShowLockCell")) {
            SpreadClientInvoker.invokeShowLockCell(getClientViewProxy(), "report", false);
        }
    }

    private void clearCacheWhenRefreshReport() {
        // The area manager can be absent, so the clear is skipped then.
        if (this.getSpreadModel().getAreaManager() != null) {
            this.getSpreadModel().getAreaManager().clearDynaDelVals();
        }
    }
}
