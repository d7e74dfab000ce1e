/*
 * Turns Java calls into client-side spreadsheet commands. Each static method takes the page's
 * client view proxy and the control's key, and hands one control method name with its arguments to
 * IClientViewProxy.invokeControlMethod, so the command is handed over as soon as the method runs.
 * No state is kept between calls, so the methods can be called in any order. Commands reach the
 * proxy in the order of the calls. Object arguments are passed on as given, so a map or list
 * reaches the control in the shape the caller built. Cell maps for update commands come from
 * packedUpdateCellMap, which SpreadEasyInvoker reuses.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * Sends commands to a spreadsheet control in the browser: each call becomes one control method
 * call (named after the Java method) with the given arguments on the page's client command
 * channel.
 */
public class SpreadClientInvoker {

    /**
     * Every member is static, so the constructor is private and no instance can be made from
     * outside the class.
     */
    private SpreadClientInvoker() {
    }

    /**
     * A cell value for an update command: row, column and value.
     */
    public static Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        // The short keys r, c and v hold row, column and value; packedUpdateCellMap(2, 3, 100)
        // gives {r=2, c=3, v=100}. A new map is made on each call, so a caller may change or
        // collect it freely.
        Map<String, Object> cell = new HashMap<>(4);
        cell.put("r", row);
        cell.put("c", col);
        cell.put("v", value);
        return cell;
    }

    /**
     * Calls a control method by name.
     */
    public static void invokeMethod(IClientViewProxy proxy, String methodName, String spreadKey, Object... params) {
        // The name is sent as given, so this reaches any control method that has no wrapper of its
        // own. Note the argument order: methodName comes before spreadKey here, while
        // invokeControlMethod takes the key first. The params go on as separate arguments, so
        // invokeMethod(p, "hideRow", key, range, true) sends the same as invokeHideRow(p, key,
        // range, true).
        proxy.invokeControlMethod(spreadKey, methodName, params);
    }

    public static void invokeUpdataValueMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        // The data is passed unchanged as the one argument. SpreadEasyInvoker.updataValue sends
        // this same command name, with its cell maps collected in a list.
        proxy.invokeControlMethod(spreadKey, "updataValue", data);
    }

    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", data);
    }

    public static void invokeGetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        // The method is void, so it only sends the request with data as its argument; nothing is
        // returned to the caller here.
        proxy.invokeControlMethod(spreadKey, "getSpreadJson", data);
    }

    public static void invokeHideContextMenuItems(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "hideContextMenuItems", data);
    }

    public static void invokeRegistShortcutKey(IClientViewProxy proxy, String spreadKey, String action, String key, boolean ctrl, boolean shift, boolean alt) {
        // The shortcut goes out as five separate arguments in this order: action, key, then the
        // ctrl, shift and alt flags.
        proxy.invokeControlMethod(spreadKey, "registShortcutKey", action, key, ctrl, shift, alt);
    }

    public static void invokeCloseToolBar(IClientViewProxy proxy, String spreadKey) {
        // Only the command name is sent, with no argument; the same holds for the other wrappers
        // that take no data.
        proxy.invokeControlMethod(spreadKey, "closeToolBar");
    }

    public static void invokeLockCellMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "lockCell", data);
    }

    public static void invokeSetCellStyleMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setCellStyle", data);
    }

    public static void invokeExportExcelFileMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "exportExcelFile", data);
    }

    public static void invokeSetFormulaMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setFormula", data);
    }

    public static void invokeSetDisplayContent(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setDisplayContent", data);
    }

    public static void invokeHideZeroMethod(IClientViewProxy proxy, String spreadKey, boolean data) {
        // The flag is sent as a boolean argument, unlike the Object data of most wrappers.
        proxy.invokeControlMethod(spreadKey, "hideZero", data);
    }

    /**
     * Hides (hide true) or shows the rows of the range ({start, count}).
     */
    public static void invokeHideRow(IClientViewProxy proxy, String spreadKey, Map<String, Object> range, boolean hide) {
        // The range and the flag go out as two arguments. A range from
        // SpreadEasyInvoker.packHideMap(3, 2) is {start=3, count=2}, which covers rows 3 and 4.
        proxy.invokeControlMethod(spreadKey, "hideRow", range, hide);
    }

    /**
     * Hides (hide true) or shows the columns of the range ({start, count}).
     */
    public static void invokeHideCol(IClientViewProxy proxy, String spreadKey, Map<String, Object> range, boolean hide) {
        proxy.invokeControlMethod(spreadKey, "hideCol", range, hide);
    }

    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy proxy, String spreadKey, boolean data) {
        proxy.invokeControlMethod(spreadKey, "lockOrUnlockWholeToolbar", data);
    }

    public static void invokeSetF7TypeCellMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setF7TypeCell", data);
    }

    public static void invokeSetSelectionsMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setSelections", data);
    }

    public static void invokeInsertCol(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "insertCol", data);
    }

    public static void invokeInsertRow(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "insertRow", data);
    }

    public static void invokeLockToolbarItems(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "lockToolbarItems", data);
    }

    public static void invokeUnLockCellMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "unLockCell", data);
    }

    public static void invokeGetFormulaMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "getFormula", data);
    }

    public static void invokeLockLockCells(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "lockLockCells");
    }

    public static void invokeSetColumsWidthMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        // The command name is setColumsWidth as written. SpreadEasyInvoker.setColumnsWidth sends
        // to the same name, so the two must keep the same spelling.
        proxy.invokeControlMethod(spreadKey, "setColumsWidth", data);
    }

    public static void invokeSetSheetNameMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        // The data is sent unchanged; what it must contain is up to the caller.
        proxy.invokeControlMethod(spreadKey, "setSheetName", data);
    }

    public static void invokeShowLockCell(IClientViewProxy proxy, String spreadKey, boolean data) {
        proxy.invokeControlMethod(spreadKey, "showLockCell", data);
    }

    public static void addAutoFitButton(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "addAutoFitButton");
    }

    public static void invokeAutoFitRows(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "autoFitRows", data);
    }

    public static void invokeDelRow(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "delRow", data);
    }

    public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "lockOrHideSpreadMenuItems");
    }

    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "lockSheet", data);
    }

    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "unLockSheet", data);
    }

    public static void invokeRegisterCustomFormulaMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "registerCustomFormula", data);
    }

    public static void invokeSetFrozenSheetMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setFrozenSheet", data);
    }

    public static void invokeSetRowFilterMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setRowFilter", data);
    }

    public static void invokeSetsetVirtualMode(IClientViewProxy proxy, String spreadKey) {
        // The command name is sent exactly as written, with no argument.
        proxy.invokeControlMethod(spreadKey, "setsetVirtualMode");
    }

    public static void appendRows(IClientViewProxy proxy, String spreadKey, int startRow, int count) {
        // The start row and the count go out as two int arguments, in that order.
        proxy.invokeControlMethod(spreadKey, "appendRows", startRow, count);
    }

    public static void invokeAutoFitColumns(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "autoFitColumns", data);
    }

    public static void invokeBatchInsertRow(IClientViewProxy proxy, String spreadKey, int row, int count, boolean copyStyle) {
        // The row, the count and the copyStyle flag are sent as three separate arguments.
        proxy.invokeControlMethod(spreadKey, "batchInsertRow", row, count, copyStyle);
    }

    public static void invokeBatchDelRow(IClientViewProxy proxy, String spreadKey, int row, int count) {
        // This sends batchDelRow with row and count as two arguments.
        // SpreadEasyInvoker.batchDelRow instead sends deleteRows with one {start, count} map, so
        // the two are not interchangeable.
        proxy.invokeControlMethod(spreadKey, "batchDelRow", row, count);
    }

    public static void invokeSetWorkbookOptions(IClientViewProxy proxy, String spreadKey, Object data) {
        // This sends setWorkbookOptions with the caller's data.
        // SpreadEasyInvoker.setWorksheetOptions sends a different command that carries a single
        // option map.
        proxy.invokeControlMethod(spreadKey, "setWorkbookOptions", data);
    }

    public static void invokeCallBack(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "callBack", data);
    }

    public static void invokeDelCol(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "delCol", data);
    }

    public static void invokeDeleteLockedSendRequest(IClientViewProxy proxy, String spreadKey, boolean data) {
        // The boolean goes out as the one argument.
        proxy.invokeControlMethod(spreadKey, "deleteLockedSendRequest", data);
    }

    public static void invokeGetRangeStylesMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "getRangeStyles", data);
    }

    public static void invokeLockAllToolbarItems(IClientViewProxy proxy, String spreadKey, boolean data) {
        proxy.invokeControlMethod(spreadKey, "lockAllToolbarItems", data);
    }

    public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "lockSwitchViewAndUploadFile");
    }

    public static void invokeSetDisplayCenterText(IClientViewProxy proxy, String spreadKey, Object data) {
        // This is a separate command from setDisplayContent, even though both carry display data.
        proxy.invokeControlMethod(spreadKey, "setDisplayCenterText", data);
    }

    public static void invokeSetDisplayContent(IClientViewProxy proxy, String spreadKey, Object data, boolean isCenter) {
        // This overload adds isCenter as a second argument to the same setDisplayContent command;
        // the one-argument overload sends the data alone.
        proxy.invokeControlMethod(spreadKey, "setDisplayContent", data, isCenter);
    }

    public static void invokeSetSheetDefaultsMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "setSheetDefaults", data);
    }

    public static void invokeSpreadToolBarItems(IClientViewProxy proxy, String spreadKey, boolean data) {
        proxy.invokeControlMethod(spreadKey, "spreadToolBarItems", data);
    }

    public static void invokeUnLockOrShowSpreadMenuItems(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "unLockOrShowSpreadMenuItems");
    }

    public static void invokeZoomSetChange(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "zoomSetChange", data);
    }

    public static void invokeZoomChangeLicense(IClientViewProxy proxy, String spreadKey, Object data) {
        proxy.invokeControlMethod(spreadKey, "zoomChangeLicense", data);
    }

    public static void invokecopyCellsToMethod(IClientViewProxy proxy, String spreadKey, Object data) {
        // The Java name starts with a lower-case c, but the command sent is copyCellsTo.
        proxy.invokeControlMethod(spreadKey, "copyCellsTo", data);
    }
}
