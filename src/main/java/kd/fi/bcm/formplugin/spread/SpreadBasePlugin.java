/*
 * Base form plugin for spreadsheet pages that sets up the client spread control, routes spread
 * notify events through before and after listeners, and keeps the current selection and F7 cell in
 * the page cache. Before and after events for the same action are handled through a per-instance
 * SpreadEventChain, with lock-cell filtering around them when enabled. The two lock flags link the
 * before step to the after step, so the before handler must run first. Cell value updates are
 * queued in commands and reach the client only when afterSpreadEventHandle is called with
 * UPDATE_VALUE. Row and column changes end as one invokeControlMethod call built by the static
 * updateRowAndCol2View.
 */
package kd.fi.bcm.formplugin.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.IRegisterEvent;
import kd.fi.bcm.spread.domain.view.event.ISpreadListener;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;
import kd.fi.bcm.spread.domain.view.event.SpreadEventChain;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;

/**
 * Subclasses switch behaviour on by overriding getSpreadKey, isOpenZoomChange,
 * isDeleteLockedSendRequest and getSpreadDataModelService; the base versions return null, false,
 * false and a SpreadDataModel.
 */
public class SpreadBasePlugin extends AbstractBaseFormPlugin implements IRegisterEvent, ISpreadListener, IAfterEventHandle {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Set by doBeforeDeleteLockedSendRequest from the result of removeLockCellUpdateValueData and
     * read by doAfterDeleteLockedSendRequest; each keeps its value until the next batch update of
     * its kind overwrites it.
     */
    private boolean hasLockCellVal = false;
    private boolean hasLockCellFormula = false;
    /**
     * Filled lazily from the page cache by getSpreadSelector, or directly by setSelector, which
     * takes priority over the cache.
     */
    private SpreadSelector selector;
    /**
     * Holds the listeners registered per ActionName; doBeforeNotify and doAfterNotify look them up
     * here.
     */
    private SpreadEventChain eventChain = new SpreadEventChain();

    /**
     * Created on the first merge call and sent as a whole by afterSpreadEventHandle.
     */
    protected List<Map<String, Object>> commands;//批量命令暂存

    @Override
    public void initialize() {
        super.initialize();
        // The service is registered before the default listeners, and getSpreadDataModelService is
        // called only here.
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        //添加一些默认的监听器,用于处理一些每个插件都要用到的公共指令（尤其是有多个key的要全部处理掉）
        initDefaultSpreadListener();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 锁死视图切换，下载上传功能
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(this.getClientViewProxy(), this.getSpreadKey());
        // Tells the client whether to watch zoom and names the callback route and the method
        // zoomChange to be invoked with the new zoom value.
        Map<String, Object> params = new HashMap<>();
        params.put("isOpen", this.isOpenZoomChange());
        params.put("callback", "invokeAction");
        params.put("invokemethod", "zoomChange");
        SpreadClientInvoker.invokeZoomChangeLicense(this.getClientViewProxy(), this.getSpreadKey(), params);
        // 删除锁格请求
        SpreadClientInvoker.invokeDeleteLockedSendRequest(this.getClientViewProxy(), this.getSpreadKey(),
            this.isDeleteLockedSendRequest());
        // 隐藏插入复制、剪切等右键菜单项
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        // Each map pairs one context menu item name with the hide flag true; eight items are
        // hidden in one client call below.
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.insertCopiedCells, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.insertCutCells, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.rowHeaderinsertCutCells, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.colHeaderinsertCutCells, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.richText, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(),
                ContextMenuItemNamesEnum.deleteRowOrColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(), MenuItems);

    }

    /**
     * 是否启用删除请求功能
     */
    public boolean isDeleteLockedSendRequest() {
        return false;
    }

    /**
     * 开启监听表格缩放事件
     */
    public boolean isOpenZoomChange() {
        return false;
    }

    /**
     * 当表格添加监听，并设置isOpenZoomChange为true时，会触发该方法
     *
     * @param zoomChange 最新的缩放值
     */
    public void zoomChange(BigDecimal zoomChange) {

    }

    /**
     * Unboxes and delegates, so subclasses only need to override the BigDecimal version; a null
     * Integer fails with a NullPointerException during unboxing.
     */
    public void zoomChange(Integer zoomChange) {
        zoomChange(new BigDecimal(zoomChange));

    }

    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    public void registerBeforeEvent(ActionName name, NotifyListener ls) {
        eventChain.registerBeforeEvent(name, ls);
    }

    public NotifyListener unregisterBeforeEvent(ActionName name) {
        return eventChain.unregisterBeforeEvent(name);
    }

    public void registerAfterEvent(ActionName name, NotifyListener ls) {
        eventChain.registerAfterEvent(name, ls);
    }

    public NotifyListener unregisterAfterEvent(ActionName name) {

        return eventChain.unregisterAfterEvent(name);
    }

    @Override
    public void doBeforeNotify(NotifyEvent event) {
        // Lock filtering runs before the cancel check, so the lock flags are updated even for
        // events that are already cancelled.
        doBeforeDeleteLockedSendRequest(event);
        // A listener is called only when one is registered for this action and the event is not
        // cancelled.
        if (eventChain.containsBeforeActionName(event.getActionName()) && !event.isCancel()) {
            eventChain.getListener(true, event.getActionName()).doNotify(event);
        }

    }

    /**
     * 锁格发请求
     */
    private void doBeforeDeleteLockedSendRequest(NotifyEvent event) {
        // Does nothing unless a subclass returns true from isDeleteLockedSendRequest.
        if (this.isDeleteLockedSendRequest()) {
            switch (event.getActionName()) {
                case UPDATE_MULVALUE:
                    // For UPDATE_MULVALUE the param is a SpreadPostDataInfo whose values list is
                    // filtered; for UPDATE_MULFORMULA the param itself is the list.
                    hasLockCellVal =
                        SpreadUtils.removeLockCellUpdateValueData(((SpreadPostDataInfo) event.getParam()).getValues());
                    break;
                case UPDATE_MULFORMULA:
                    hasLockCellFormula = SpreadUtils.removeLockCellUpdateValueData((List) event.getParam());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void doAfterNotify(NotifyEvent event) {
        // After-listeners run first, and lock handling runs afterwards, whether or not the event
        // was cancelled.
        if (eventChain.containsAfterActionName(event.getActionName()) && !event.isCancel()) {
            eventChain.getListener(false, event.getActionName()).doNotify(event);
        }
        doAfterDeleteLockedSendRequest(event);
    }

    /**
     * 锁格发请求
     */
    private void doAfterDeleteLockedSendRequest(NotifyEvent event) {
        if (this.isDeleteLockedSendRequest()) {
            switch (event.getActionName()) {
                case UPDATE_VALUE:
                    // If the last batch contained locked cells and this cell ended up with no
                    // value, a null update for the cell is queued; it reaches the client only when
                    // afterSpreadEventHandle runs.
                    if (hasLockCellVal) {
                        final Cell cell = ((Cell) event.getSource());
                        Variant val = cell.getVariant();
                        if (cell.getValue() == null || val.isNull() || val.isEmpty()) {
                            this.mergeInvokeUpdateValueCommands(Collections.singletonList(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                        }
                    }
                    break;
                case UPDATE_FORMULA:
                    if (hasLockCellFormula) {
                        final Cell cell = ((Cell) event.getSource());
                        // Unlike values, a formula reset is sent to the client at once rather than
                        // queued.
                        if (!cell.hasFormula()) {
                            SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), this.getSpreadKey(), Collections.singletonList(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null)));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uses checkExit true, so a missing selection raises a business exception instead of returning
     * null.
     */
    public SpreadSelector getSpreadSelector() {
        return getSpreadSelector(true);
    }

    /**
     * Lookup order is the in-memory field, then the serialized "spread_selector" page cache entry,
     * which is memoized once read; with nothing found it throws when checkExit is true, else
     * returns null.
     */
    public SpreadSelector getSpreadSelector(boolean checkExit) {
        if (selector != null) {
            return this.selector;
        }
        String selectorSerial = getPageCache().get("spread_selector");
        if (StringUtils.isNotEmpty(selectorSerial)) {
            this.selector = (SpreadSelector) deSerializedBytes(selectorSerial);
            return this.selector;
        }
        if (checkExit)
            throw new KDBizException(ResManager.loadKDString("请先选中单元格。", "SpreadBasePlugin_0", FI_BCM_FORMPLUGIN));
        return null;
    }

    /**
     * Reads "last_spread_selector" on every call without memoizing it; returns null when the entry
     * is absent.
     */
    public SpreadSelector getLastSpreadSelector() {

        SpreadSelector lastSelector = null;

        String selectorSerial = getPageCache().get("last_spread_selector");
        if (StringUtils.isNotEmpty(selectorSerial)) {

            lastSelector = (SpreadSelector) deSerializedBytes(selectorSerial);
        }

        return lastSelector;

    }

    public void setSelector(SpreadSelector selector) {
        this.selector = selector;
    }

    /**
     * Throws through getSpreadSelector when nothing is selected.
     */
    public int getSelectorStartRow() {
        return getSpreadSelector().getStartRow();
    }

    public int getSelectorStartCol() {
        return getSpreadSelector().getStartCol();
    }

    protected String getSelectorRect() {
        return getSpreadSelector().getRect();
    }

    protected List<Integer> getSelectRows() {
        // Rows must be consecutive and ascending: [3,4,5] passes, [3,5] fails at i=0 because
        // 5-3=2, and [5,4] fails because 4-5=-1; a one-element or empty cached list is returned
        // without checks.
        String selectorSerial = getPageCache().get("spread_selectrows");
        List<Integer> list = null;
        if (StringUtils.isNotEmpty(selectorSerial)) {
            list = (List<Integer>) deSerializedBytes(selectorSerial);
            if (list.size() > 1) {
                for (int i = 0; i < list.size() - 1; i++) {
                    if (list.get(i + 1) - list.get(i) != 1) {
                        throw new KDBizException(ResManager.loadKDString("请选中连续的行。", "SpreadBasePlugin_2", FI_BCM_FORMPLUGIN));
                    }
                }
            }
            return list;
        }
        throw new KDBizException(ResManager.loadKDString("请先选中行。", "SpreadBasePlugin_1", FI_BCM_FORMPLUGIN));
    }

    /**
     * 空方法 ，等着子实现
     */
    public void doubleClickLockedCell(int row, int col) {

    }

    /**
     * 如果是批量的暂存有用（子类如果批量修改cell，必须在完成这次的所有单元格的修改后调用ISpreadAction的afterSpreadEventHandle(EventConstant.ActionName.UPDATE_VALUE),才能生效)
     */
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        // Creates the queue on first use; both overloads append to the same list.
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.addAll(item);
    }

    protected void mergeInvokeUpdateValueCommands(Map<String, Object> item) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.add(item);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // Sends only for UPDATE_VALUE, only when something was queued, and only when getSpreadKey
        // is non-null, which the base class never is.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName && commands != null) {
            if (getSpreadKey() != null) {
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), commands);
            }
        }
    }

    /**
     * Base returns null; every client call in this class uses this value as the control key.
     */
    public String getSpreadKey() {
        return null;
    }

    /**
     * 封装行列更新
     */
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), excuteinfo);
    }

    /**
     * Builds the client parameter map from the ask info and sends it with the method name from
     * excuteinfo.getMethod().getMethod(); when neither single nor batch operation data exists,
     * nothing is sent.
     */
    public static void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("isUndo", excuteinfo.isUndo());
        // For contiguous data the first element is the start index and the list size the count:
        // [4,5,6] becomes [{index:4,count:3}]; otherwise the raw index list is sent.
        if (excuteinfo.getOperationdata().size() > 0) {
            // 连续的需要聚集；
            if (excuteinfo.isCon()) {
                List<Map<String, Object>> rangeList = new ArrayList<>();
                Map<String, Object> data = new HashMap<>();
                data.put("index", excuteinfo.getOperationdata().get(0));
                data.put("count", excuteinfo.getOperationdata().size());
                rangeList.add(data);
                map.put("data", rangeList);
            } else {
                map.put("data", excuteinfo.getOperationdata());
            }
        } else if (!excuteinfo.getBatchOperationData().isEmpty()) {
            List<Map<String, Object>> rangeList = new ArrayList<>();
            // Each batch entry becomes its own index/count range taken from its operation position
            // and size.
            excuteinfo.getBatchOperationData().forEach(e -> {
                Map<String, Object> data1 = new HashMap<>();
                data1.put("index", e.getOprtPosition());
                data1.put("count", e.getSize());
                rangeList.add(data1);
            });
            map.put("data", rangeList);
        }
        if (map.containsKey("data")) {
            // With reverse offsets, operation 0 is sent as direction "bottom" and any other
            // operation as "after".
            if (excuteinfo.isRev()) // 如果需要使用反向偏移量
            {
                if (excuteinfo.getOperation() == 0)
                    map.put("dir", "bottom");
                else
                    map.put("dir", "after");

            }
            view.invokeControlMethod(spreadKey,
                    excuteinfo.getMethod().getMethod(), new Object[] {map});
        }
    }

    private void initDefaultSpreadListener() {
        // All four structural actions share the same handling, which pushes the AskExcuteInfo
        // carried as the event source to the client.
        registerAfterEvent(ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
        registerAfterEvent(ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
        registerAfterEvent(ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
        registerAfterEvent(ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
        });
    }

    public void insertRow() {
        // Works on one index, the start of the current selection, and throws when nothing is
        // selected.
        updateRowAndCol2View("insertRow", getSpreadSelector().getStartRow());
    }

    public void insertCol() {
        updateRowAndCol2View("insertCol", getSpreadSelector().getStartCol());
    }

    public void deleteRow() {
        updateRowAndCol2View("deleteRow", getSpreadSelector().getStartRow());
    }

    public void deleteCol() {
        updateRowAndCol2View("deleteCol", getSpreadSelector().getStartCol());
    }

    /**
     * 同步调整行、列
     *
     * @param method 方法
     * @param val    索引
     */
    public void updateRowAndCol2View(String method,Integer val) {
        // Wraps the method name and a one-element index list as invoke params so an AskExcuteInfo
        // can be built from them and sent through the static path.
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
        List<Integer> vals = new ArrayList<>();
        vals.add(val);
        invokeParams.put("method", method);
        invokeParams.put("data", vals);
        data.setInvokeParams(invokeParams);
        AskExcuteInfo askExcuteInfo = new AskExcuteInfo(data);
        updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), askExcuteInfo);
    }

    public void showFormulaPanel(int row, int col) {
        // Base refuses formula editing with a tip; subclasses override to show a real panel.
        this.getView().showTipNotification(ResManager.loadKDString("不支持公式编辑。", "SpreadBasePlugin_3", FI_BCM_FORMPLUGIN));
    }

    public void spreadF7Click(int row, int col) {
        // Stores the clicked cell as an Excel-style position; xy2Pos takes the column first and
        // the row second.
        getPageCache().put("f7select", ExcelUtils.xy2Pos(col, row));
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Same cache entry as spreadF7Click, built from the column and row of the lookup
        // arguments.
        getPageCache().put("f7select", ExcelUtils.xy2Pos(args.getC(), args.getR()));
    }

    /**
     * Uses the cached F7 cell if present, else the selection start row, which throws when nothing
     * is selected.
     */
    public int getF7SelectRow() {
        String f7select = getPageCache().get("f7select");
        if (StringUtils.isNotEmpty(f7select)) {
            return ExcelUtils.pos2Y(f7select);
        }
        return this.getSelectorStartRow();
    }

    public int getF7SelectCol() {
        // Column counterpart of getF7SelectRow, with the same fallback to the selection.
        String f7select = getPageCache().get("f7select");
        if (StringUtils.isNotEmpty(f7select)) {
            return ExcelUtils.pos2X(f7select);
        }
        return this.getSelectorStartCol();
    }

    public void removeF7SelectCache() {
        // After removal, getF7SelectRow and getF7SelectCol fall back to the current selection.
        getPageCache().remove("f7select");
    }


    /** Hook: registers the page's shortcut keys on the spreadsheet. */
    protected void registSpreadShortcutKey() {
    }
}
