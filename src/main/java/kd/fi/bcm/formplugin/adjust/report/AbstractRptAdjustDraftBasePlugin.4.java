package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    // statuses shown as audited
    protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        // Stop if the base handler cancelled the event. Otherwise recalc totals, mark modified,
        // then call destory.
        if (e.isCancel()) {
            return;
        }
        calMoney();
        setModifyStatus(true);
        destory();
    }

    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    @Override
    protected void addChangeDataSign(Integer... row) {
        super.addChangeDataSign(row);
        for (int r : row) {
            // Fill entry source only where it is still empty, so a source already on the row is
            // kept. Link pages use 4, other pages use 3.
            if (null == getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.class)) {
                getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.toString(isLinkPage() ? 4 : 3));
            }
        }
        // Totals are recalculated once after all given rows are flagged, then the page is marked
        // modified.
        calMoney();
        setModifyStatus(true);
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Only value updates mark the page as modified. Other spread actions leave the flag as it
        // is.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            setModifyStatus(true);
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
    }

    protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
        Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
        // An empty set means the account restricts nothing, so any member passes.
        if (dimValList.isEmpty()) return true;
        return dimValList.contains(memeberNum);
    }

    protected boolean checkAccountDimScope(int row, String dimNum, String accountNum, Set<String> dimMemSet) {
        Dimension dimension = getCtx().getSctx().getDimensionByNumber(dimNum);
        // No restriction applies (true) when the dimension is unknown or not in the checked entity
        // list, on row 0, or for the Account dimension itself.
        if (dimension == null || !AdjustCatalogHelper.needCheckDimEntityList.contains(dimension.getEntity())
                || row == 0 || "Account".equalsIgnoreCase(dimNum)) return true;
        if (StringUtils.isEmpty(accountNum)) return true;
        List<Map<String, Set<String>>> accountCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(getPageCache(), getAdjustModel(), MapInitHelper.ofMap("Account", accountNum));
        if (accountCatalogScopes.isEmpty()) return true;
        // dim member info
        Map<String, String> dimMemberMap = getAdjustModel().getCommDimensionEntries().stream().filter(comDim
                -> comDim.getDimension() != null && comDim.getMember() != null && !comDim.getDimension().getNumber().equals(dimNum))
                .collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getMember().getNumber(), (v1, v2) -> v1));
        // Members set on this row's spread cells override the common ones. Columns missing from
        // the index map and empty cells are skipped.
        getAdjustModel().getSpreadDimensionEntries().forEach(
                (entry) -> {
                    if (entry.getDimension() != null && !entry.getDimension().getNumber().equals(dimNum)) {
                        Integer index = createOrGetIndexMap().get(entry.getDimension().getNumber());
                        if (index == null) return;
                        String memNum = (String) getEffectiveSheet().getCell(row, index).getUserObject("membnumber");
                        if (StringUtils.isNotEmpty(memNum))
                            dimMemberMap.put(entry.getDimension().getNumber(), memNum);
                    }
                }
        );

        // True if at least one candidate member still matches some catalog scope. The candidate is
        // written into the dimNum slot of the shared map on each try. An empty dimMemSet gives
        // false.
        return dimMemSet.stream().anyMatch(
                memberNum -> {
                    dimMemberMap.put(dimNum, memberNum);
                    return !AdjustCatalogHelper.filterConfigByDimMember(accountCatalogScopes, dimMemberMap).isEmpty();
                }
        );
    }

    protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        Set<String> result = new HashSet<>(10);
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());

        if (null != accountDimValMap && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            accountDimValMap.get(dimnumber).forEach(p -> {
                IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(),
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
                // Each cached id is resolved to its member number for this model.
                result.add(memNode.getNumber());
            });
        }
        return result;
    }

    protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
        // Row 0 and the Account dimension give an empty set, which callers treat as no
        // restriction.
        if (row != 0 && !"Account".equalsIgnoreCase(dimnumber)) {
            Map<String, Integer> indexMap = createOrGetIndexMap();
            int accountIndex = indexMap.get("Account");
            Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
            // The member id is read only when the account cell actually holds a member.
            if (accountCell.getUserObject().getMemberFromUserObject() != null && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                Object membid = accountCell.getUserObject("membid");
                if (membid != null) {
                    return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
                }
            }
        }
        return new HashSet<>(2);
    }

    @Override
    public void spreadF7Click(int row, int col) {
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {

    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Write the chosen member's number into the target cell, then call destory.
        handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
        destory();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both fields are cleared before the base call, so that call does not reuse values left
        // from earlier data.
        adjust = null;
        spread = null;
        super.afterCreateNewData(e);
        cacheSpreadModel();
        // A "maxgroup" already in the page cache wins over the form parameter. The result is
        // written back so later reads come from the cache.
        String maxgroup = getPageCache().get("maxgroup");
        if (maxgroup == null && getFormCustomParam("maxgroup") != null) {
            maxgroup = getFormCustomParam("maxgroup").toString();
        }
        getPageCache().put("maxgroup", maxgroup);
        if (getAdjustModel() == null) {
            return;
        }
        // Statuses listed in interseq all show the audit text. Other statuses use their own enum
        // text.
        if (interseq.contains(getAdjustModel().getStatus())) {
            setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
        } else {
            setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text());
        }
    }


    protected void hideContextMenuItems() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        if (getAdjustModel() != null &&
                (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) &&
                        RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus()) &&
                        RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        }
        // The listed context menu items are sent to the client in one call.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), "adjustreport", true);
        // Pasting may extend past the current range, but Excel styles are not pasted.
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getAdjustModel() == null) {
            return;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getAdjustModel() == null) {
            return;
        }
        if (isModifyStatus()) {
            boolean isLink_017= isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0L;
            // A missing "btn_save" entry defaults to 1, so it counts as permitted.
            boolean hasSavePerm = getOperationPerm() && getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status()
                            , RptAdjustStatusEnum.TEMPSAVE.status())
                    .contains(getAdjustModel().getStatus());

            // Ask to save only when the user may save and the status allows it, and the page is
            // not a link page with no linkage source; in every other case the mutex lock is
            // released at once and the page closes without asking.
            if (isLink_017 || !(hasSavePerm && statusCanSave)) {
                releaseMutexLock();
            }else{
                //提示保存
                getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
                // Cancelling the close keeps the page open while the confirm is pending, so the
                // lock is still held until the "save_comfirm" callback or pageRelease.
                e.setCancel(true);
            }
        } else {
            releaseMutexLock();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // The lock is released here too, whatever the modify state, when the page is released.
        releaseMutexLock();
    }

    public void releaseMutexLock() {
        // The lock is keyed by the adjust id under "bcm_rptadjust"/"adjustdata". This method needs
        // a loaded adjust model, since getAdjustModel() is used with no null check.
        String number = getAdjustModel().getId() + "";
        if (StringUtils.isNotEmpty(number)) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust", "adjustdata");
            // Release the lock only if the current user holds it, so closing this page never frees
            // another user's lock on the same record.
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        doItemClickBody(evt);
    }

}
