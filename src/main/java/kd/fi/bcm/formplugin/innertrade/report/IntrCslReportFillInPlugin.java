/*
 * Drives an intercompany consolidation report that users fill in as a spreadsheet. Data rows start
 * at the current tab's start row, and everything above it is header. Row insert and delete
 * requests that touch the header are cancelled. Header cells and read-only columns are locked, and
 * the context menu is cut down to row operations plus two link items. Filled rows are validated:
 * required fields, dimensions, seller and buyer entities, their common parent, and unique keys.
 * Formula calculation reloads the template spread, rebuilds the data area, merges all non-blank
 * rows through IntrMergeHelper and writes the result back to the tab.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import static kd.fi.bcm.common.util.MapInitHelper.ofMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.WorkAreaEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Concrete fill-in plugin built on AbstractIntrReportPlugin. All state it uses comes from the
 * current tab of getReportTabInfoManager() and from getSpreadModel(), both of which are read fresh
 * on each call.
 */
public class IntrCslReportFillInPlugin extends AbstractIntrReportPlugin {


    @Override
    public void initSubSpreadListener() {

        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> {
            // The event source carries the row indexes affected by the operation.
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            if (checkIsHeadRow(excuteinfo)) {
                // Cancelling here keeps the header band above the start row fixed, so
                // tab.getStartPoint() stays valid for every other method.
                e.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("表头以上不允许插行和删行。", "IntrCslReportFillInPlugin_1",
                                "fi-bcm-formplugin", new Object[]{}));
                return;
            }
        });

        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            if (checkIsHeadRow(excuteinfo)) {
                e.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("表头以上不允许插行和删行。", "IntrCslReportFillInPlugin_1",
                                "fi-bcm-formplugin", new Object[]{}));
                return;
            }
        });

        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            this.setModified(true);
            // New rows shift indexes, so row and column bookkeeping is refreshed before
            // updateStyle relocks header cells and read-only columns over the new row count.
            updateRowAndCol(excuteinfo);
            updateStyle(Boolean.FALSE);
        });

        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // Removal only resyncs indexes. Lock ranges are not recomputed here.
            updateRowAndCol(excuteinfo);
            this.setModified(true);
        });

    }

    /**
     * Returns true when the operation has no rows at all, or when any affected row lies above the
     * start row. Example: start row 3 and rows {5, 2} gives true because 2 < 3. Rows {3, 4} gives
     * false.
     */
    private boolean checkIsHeadRow(AskExcuteInfo excuteinfo) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (CollectionUtils.isNotEmpty(excuteinfo.getOperationdata())) {
            for (Integer opRowNum : excuteinfo.getOperationdata()) {
                if (opRowNum < tab.getStartPoint().p1) {
                    return true;
                }
            }
            return false;
        }
        // An empty or missing row list is treated as a header hit, so the operation is blocked.
        return true;
    }

    @Override
    protected boolean isClsReport() {
        return Boolean.TRUE;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The superclass handles its buttons first, and only "btn_caculate" gets extra handling
        // here.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_caculate":
                caculateData();
                break;
            default:
                break;
        }

    }

    /**
     * Checks the search conditions and then validateData; validateData shows its own tip on
     * failure, so no further message is needed. On success the template's "spreadjson" is sent to
     * the "report" control and its "data" is deserialized into a fresh SpreadManager. The data
     * area is then rebuilt, and the calculated rows are written back into the tab. Buttons and
     * styles are refreshed, and an operation log is recorded.
     */
    private void caculateData() {
        if (!validateCondition()) {
            getView().showTipNotification(ResManager.loadKDString("请完善搜索条件。",
                    "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin"));
            return;
        }
        if (validateData()) {
            getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中。",
                    "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin")));
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();

            // The template spread record is looked up by the tab's model id and template id.
            DynamicObject ts = IntrTemplateHelper.getTemplateSpread(tab.getModelId(), tab.getTemplateId());

            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", ts.getString("spreadjson"));
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));

            // Resets the body rows and cell types before results are written, so rows left over
            // from the previous content do not mix with the new ones.
            updateTemplateConfig(tab, sm);

            // Row data is read from getSpreadModel() at this point, not from sm.
            // IntrMergeHelper.caculateData merges those rows using the tab's parameters, and
            // updateTab lays the result onto sm.
            updateTab(tab, sm, IntrMergeHelper.caculateData(getIntrParam(tab), getAllRowData(tab, getSpreadModel())));

            updateButtonAndStyle(tab);
            getView().hideLoading();

            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge("公式计算", "IntrMultiTabReportFillInPlugin_14", "fi-bcm-formplugin", "Formula calculate"),
                    OPDescMultiLangEnumBridge.genUnTransBridge(
                            getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(),
                                    ResManager.loadKDString("公式计算", "IntrMultiTabReportFillInPlugin_14",
                                            "fi-bcm-formplugin")))
            );
            getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin"));
        }
    }

    @Override
    protected void updateStyle(boolean lock) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        List<IntrField> head = tab.getFileds();
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        int rowSize = getMaxRowCount(sheet);

        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            invoker.lockCell(0, colIndex, startPoint.p1, 1);
            if (lock || intrField.isReadOnly()) {
                invoker.lockCell(startPoint.p1, colIndex, rowSize, 1);
            }
        }
        invoker.startToInvoke();
    }

    @Override
    protected void handleMenuItem(boolean lockTable) {
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", ofMap("isHide", false));
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteColumns,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteRows,
                HideContextMenuItemsMethod.ISHIDE.k(), lockTable
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColumns,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRows,
                HideContextMenuItemsMethod.ISHIDE.k(), lockTable
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColMany,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowMany,
                HideContextMenuItemsMethod.ISHIDE.k(), lockTable
        ));
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowOrColumns,
                HideContextMenuItemsMethod.ISHIDE.k(), lockTable
        ));
        // Sub-menu entries are matched by parent NAME plus SUBMENU. Only inserting rows above
        // follows lockTable here.
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowOrColumns,
                HideContextMenuItemsMethod.SUBMENU.k(), ContextMenuItemNamesEnum.insertRowsTop,
                HideContextMenuItemsMethod.ISHIDE.k(), lockTable
        ));
        // Inserting below is always hidden, in this sub-menu and in the row-header menu alike.
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowOrColumns,
                HideContextMenuItemsMethod.SUBMENU.k(), ContextMenuItemNamesEnum.insertRowsBottom,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowOrColumns,
                HideContextMenuItemsMethod.SUBMENU.k(), ContextMenuItemNamesEnum.insertColsLeft,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowOrColumns,
                HideContextMenuItemsMethod.SUBMENU.k(), ContextMenuItemNamesEnum.insertColsRight,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        // WORKAREA limits these entries to the column-header or row-header menus, so they are
        // separate from the viewport entries of the same kind.
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.cols_insertColsLeft,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.colHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.cols_insertColsRight,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.colHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.rows_insertRowsTop,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.rowHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), lockTable
        ));
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.rows_insertRowsBottom,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.rowHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.sort,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.cellsFormat,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.hideRows,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.rowHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.unhideRows,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.rowHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.hideColumns,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.colHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        menuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.unhideColumns,
                HideContextMenuItemsMethod.WORKAREA.k(), WorkAreaEnum.colHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true
        ));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // The two added items are built with their own invoker and sent in one call after the hide
        // list.
        invoker.addContextMenuItem("linkAdjust",
                ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin"),
                new String[]{"viewport"});
        invoker.addContextMenuItem("linkHistory",
                ResManager.loadKDString("联查历史", "IntrCslReportFillInPlugin_5", "fi-bcm-formplugin"),
                new String[]{"viewport"});
        invoker.startToInvoke();
    }


    @Override
    protected void updateTemplateConfig(IntrReportTabInfo tab, SpreadManager spreadManager) {
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        Sheet sheet = getEffectiveSheet(spreadManager);
        int rowSize = IntrConstant.TMP_INIT_ROW_COUNT;
        floatTemplateFormate(tab, spreadManager);
        setAddRowStyle(tab, sheet, startPoint.p1, rowSize);
    }

    @Override
    protected void extendRowStyle(IntrReportTabInfo tab, Sheet newSheet, List<LinkedHashMap<String, Object>> values) {
        OptionalInt maxRow = values.stream()
                .mapToInt(e -> Integer.parseInt(e.get("r").toString()))
                .max();
        if (maxRow.isPresent()) {
            int maxRowCount = getMaxRowCount(newSheet);
            // When values reach past the sheet's rows, the user is asked to recalculate, and cell
            // types are applied to the extra rows. Example: max r 25 and 20 rows styles rows 20
            // through 25, which is 25 - 20 + 1 = 6 rows.
            if (maxRow.getAsInt() > maxRowCount) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据已发生变化，请执行公式计算。", "IntrCslReportFillInPlugin_4",
                                "fi-bcm-formplugin", new Object[]{}));
                setAddRowStyle(tab, newSheet, maxRowCount, maxRow.getAsInt() - maxRowCount + 1);
            }
        }
    }

    /**
     * Takes the larger of the sheet's row count and TMP_INIT_ROW_COUNT. It deletes the rows below
     * the start row, then inserts the same number at the start row, so the total row count is
     * unchanged. Example: start 3 and 50 rows deletes 46 rows from row 4, then inserts 46 at row
     * 3.
     */
    protected void floatTemplateFormate(IntrReportTabInfo tab, SpreadManager spreadManager) {
        Sheet sheet = getEffectiveSheet(spreadManager);
        int maxRowCount = sheet.getMaxRowCount() > IntrConstant.TMP_INIT_ROW_COUNT ? sheet.getMaxRowCount() :
                IntrConstant.TMP_INIT_ROW_COUNT;
        SpreadClientInvoker.invokeBatchDelRow(getClientViewProxy(), getSpreadKey(), tab.getStartPoint().p1 + 1,
                maxRowCount - tab.getStartPoint().p1 - 1);
        SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), getSpreadKey(), tab.getStartPoint().p1,
                maxRowCount - tab.getStartPoint().p1 - 1, true);
    }

    /**
     * For every field, clears user objects on the model cell at stratRow. Fields that are editable
     * and have a show type then get a cell type over rowSize rows in their column. Read-only
     * fields and fields with no show type get no cell type.
     */
    private void setAddRowStyle(IntrReportTabInfo tab, Sheet sheet, int stratRow, int rowSize) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(Boolean.TRUE);
        List<IntrField> head = tab.getFileds();

        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            Cell cell = sheet.getCell(stratRow, colIndex);

            cell.clearAllUserObject();

            if (!intrField.isReadOnly() && StringUtils.isNotEmpty(intrField.getShowType())) {
                int dst = 1;
                // The last setF7TypeCell argument is 0 for "F7" fields and 1 for every other show
                // type.
                if ("F7".equals(intrField.getShowType())) {
                    dst = 0;
                }
                invoker.setF7TypeCell(stratRow, colIndex, rowSize, 1, 0, dst);
            }

        }
        invoker.startToInvoke();
    }

    @Override
    protected void insertRows(Sheet sheet, int copyIndex, int needtotalrows) {
        int realMaxRowCount = getMaxRowCount(sheet);
        if (needtotalrows > realMaxRowCount) {
            SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), getSpreadKey(), copyIndex,
                    needtotalrows - realMaxRowCount, true);
            setAddRowStyle(getReportTabInfoManager().getCurrSelectReportTabInfo(), sheet, realMaxRowCount,
                    needtotalrows - realMaxRowCount);
        }
    }

    @Override
    protected int getMaxRowCount(Sheet sheet) {
        return sheet.getMaxRowCount();
    }

    @Override
    protected boolean validateData() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        int maxRowCount = getMaxRowCount(sheet);
        Pair<Integer, Integer> point = tab.getStartPoint();
        LinkedHashSet<Integer> effectiveRow = new LinkedHashSet<>(16);
        for (int i = point.p1; i <= maxRowCount; i++) {
            List<Cell> row = sheet.getRow(i, Boolean.TRUE);
            if (isBlanRow(tab, row)) {
                continue;
            }
            effectiveRow.add(i);
        }
        // With no filled rows there is nothing to check, so calculation may proceed on an empty
        // set.
        if (effectiveRow.isEmpty()) {
            return true;
        }

        String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
        List<IntrField> fileds = tab.getFileds();
        List<IntrField> requiredFields = fileds.stream()
                .filter(IntrField::isRequired)
                .collect(Collectors.toList());
        List<IntrField> dimFields = fileds.stream()
                .filter(e -> "F7".equals(e.getShowType()))
                .collect(Collectors.toList());

        List<IntrField> uniqueFields = fileds.stream()
                .filter(IntrField::isUnique)
                .collect(Collectors.toList());
        // Maps each unique key to the first row index that produced it.
        Map<String, Integer> keyMap = new HashMap<>(16);

        // The effective entity map is built once before the loop, and seller and buyer cell values
        // are looked up in it by their string form.
        Map<String, IDNumberTreeNode> entityMap = getEffectiveEntity(null);


        for (Integer i : effectiveRow) {
            List<Cell> row = sheet.getRow(i, Boolean.TRUE);
            for (IntrField field : requiredFields) {
                String reqField = field.getNumber();
                Object cellValue = getCellValue(row.get(tab.getColIndex(reqField)));
                // A null value or a whitespace-only value counts as missing.
                if (cellValue == null || org.apache.commons.lang3.StringUtils.isBlank(cellValue.toString())) {
                    String mergeName = IntrTemplateHelper.getTemplateInfo(getModelId(), tab.getTemplateId())
                            .getString("mergenode.name");
                    String tip = String.format(
                            ResManager.loadKDString("拓展数据模型\"%1$s\"设置了\"%2$s\"为必录项，请补充完整第\"%3$s\"行的信息后再保存。",
                                    "IntrMultiTabReportFillInPlugin_45", "fi-bcm-formplugin"),
                            mergeName, field.getName(), i + 1
                    );
                    // The seller and buyer fields replace the generic template message with one
                    // that names the party.
                    if (IntrConstant.FIELD_ORG_NUMBER.equals(reqField)) {
                        tip = String.format(
                                ResManager.loadKDString("\"%1$s\"为必录项，请补充完整第\"%2$s\"行的信息后再保存。",
                                        "IntrMultiTabReportFillInPlugin_47", "fi-bcm-formplugin"),
                                IntrConstant.getSellerName(), i + 1
                        );
                    }
                    if (IntrConstant.FIELD_IC_NUMBER.equals(reqField)) {
                        tip = String.format(
                                ResManager.loadKDString("\"%1$s\"为必录项，请补充完整第\"%2$s\"行的信息后再保存。",
                                        "IntrMultiTabReportFillInPlugin_47", "fi-bcm-formplugin"),
                                IntrConstant.getBuyerName(), i + 1
                        );
                    }
                    getView().showTipNotification(tip);
                    return Boolean.FALSE;
                }
            }

            if (!validateDim(modelNumber, tab, i, row, dimFields)) {
                return Boolean.FALSE;
            }

            // The form's current entity is read on each row. Its long number is the parent that
            // both parties must share.
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            Object sellNum = getCellValue(row.get(tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER)));
            Object buyNum = getCellValue(row.get(tab.getColIndex(IntrConstant.FIELD_IC_NUMBER)));

            IDNumberTreeNode sellNode = entityMap.get(sellNum.toString());
            IDNumberTreeNode buyNode = entityMap.get(buyNum.toString());
            if (sellNode == null) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("[%1$s]在此期间未生效或不参与当前组织的合并，请检查第%2$s行的数据后再保存。",
                                        "IntrMultiTabReportFillInPlugin_49", "fi-bcm-formplugin"), sellNum, i + 1
                        ));
                return Boolean.FALSE;
            }
            if (buyNode == null) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("[%1$s]在此期间未生效或不参与当前组织的合并，请检查第%2$s行的数据后再保存。",
                                        "IntrMultiTabReportFillInPlugin_49", "fi-bcm-formplugin"), buyNum, i + 1
                        ));
                return Boolean.FALSE;
            }

            // Rejects rows where seller and buyer have the same number, even before the parent
            // check. Otherwise IntrEntityHelper.checkCommonParentEntity must accept the form
            // entity's long number together with both nodes' long numbers.
            if (sellNode.getNumber().equals(buyNode.getNumber()) || !IntrEntityHelper.checkCommonParentEntity(
                    entity.getString("longnumber"), sellNode.getLongNumber(), buyNode.getLongNumber())) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("销售方和采购方的直接共同父级须为当前组织[%1$s]，请检查第%2$s行的数据后再保存。",
                                        "IntrMultiTabReportFillInPlugin_48", "fi-bcm-formplugin"), entity.getString("name"), i + 1
                        ));
                return Boolean.FALSE;
            }

            String uniKey = getUniqueKey(tab, uniqueFields, row);
            // The tip cites the first row that produced the key and the current row, both 1-based.
            // Example: rows 5 and 9 with the same key give Line:6 and Line:10.
            if (keyMap.containsKey(uniKey)) {
                String mergeName = IntrTemplateHelper.getTemplateInfo(getModelId(), tab.getTemplateId())
                        .getString("mergenode.name");
                getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("拓展数据模型\"%1$s\"的唯一字段不允许重复，请检查数据后再保存：Line:%2$s与Line:%3$s重复。",
                                        "IntrMultiTabReportFillInPlugin_46", "fi-bcm-formplugin"),
                                mergeName, keyMap.get(uniKey) + 1, i + 1));
                return Boolean.FALSE;
            }
            keyMap.put(uniKey, i);
        }

        return Boolean.TRUE;
    }

    /**
     * A row with no cells is blank. Otherwise only the columns in the tab's field index map are
     * inspected, and one non-blank value makes the row non-blank. Values in other columns are
     * ignored.
     */
    private boolean isBlanRow(IntrReportTabInfo tab, List<Cell> row) {
        if (row.size() == 0) {
            return Boolean.TRUE;
        }
        for (Map.Entry<String, Integer> kv : tab.getFieldIndexMap().entrySet()) {
            Object cellValue = getCellValue(row.get(kv.getValue()));
            if (cellValue != null && org.apache.commons.lang3.StringUtils.isNotBlank(cellValue.toString())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    protected List<IntrRow> getAllRowData(IntrReportTabInfo tab, SpreadManager spreadManager) {
        List<IntrRow> rows = new ArrayList<>(16);
        Sheet sheet = getEffectiveSheet(spreadManager);
        List<IntrField> mergeFieldList = tab.getFileds();
        int maxRowCount = getMaxRowCount(sheet);
        for (int i = tab.getStartPoint().p1; i <= maxRowCount; i++) {
            List<Cell> row = sheet.getRow(i, Boolean.TRUE);
            if (isBlanRow(tab, row)) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(mergeFieldList.size());
            for (IntrField field : mergeFieldList) {
                Object cellValue = getCellValue(row.get(tab.getColIndex(field.getNumber())));
                data.put(field.getNumber(), cellValue);
            }
            rows.add(new IntrRow(data, i));
        }
        return rows;
    }

    @Override
    protected void afterUpdateSpread(IntrReportTabInfo tab, IntrTable table, SpreadEasyInvoker invoker, Sheet sheet,
                                     List<IntrField> head) {

    }

    @Override
    protected void afterSaveSubAction() {

    }
}
