/*
 * Drives the field tab of an inner-trade paper template spreadsheet. It shows the field toolbar
 * buttons and, when the template has an area point, processes one row of cells between two
 * columns. Those cells become F7 picker cells, get a background colour and are filled with
 * data-model field names. The whole sheet is then locked, and only that row segment is unlocked
 * unless a report already exists. The row and column bounds are parsed once in setF7CellByArea and
 * kept in fields that every later step reads, so that method must run first. A page-cache
 * "initField" flag chooses between rebuilding the cells and field entries from the model and
 * checking the existing cells against it.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class FieldPaperViewHandle extends AbstractPaperViewHandle {
    /**
     * Row and inclusive column bounds of the field area, written by setF7CellByArea and read by
     * the F7, colour, field-info and unlock steps; they stay 0 until an area point has been
     * parsed.
     */
    private int row;
    private int startCol;
    private int endCol;
    
    public FieldPaperViewHandle() {
    }
    
    @Override
    protected String getViewTabKey() {
        return "tab_field";
    }
    
    @Override
    protected void doHandleView() {
        displayStyle();
        controlWholeToolBarItems(true);
        hideWholeContextMenuItem();
        checkFieldArea();    // 数据模型信息
        InnerTradeTemplateModel templateModel  = plugin.getTemplateModel();
        // Usage "0" also gets the check-setting button; any other usage, including null, gets only
        // the area, formula and dimension-scope buttons.
        if("0".equals(templateModel.getUsage())) {
            showToolButton("btn_filed_area", "btn_formula_setting", "btn_check_setting", "btn_dim_scope");
        } else {
            showToolButton("btn_filed_area", "btn_formula_setting", "btn_dim_scope");
        }
    }
    
    /**
     * 检查字段区域
     */
    private void checkFieldArea(){
        String areaPoint = plugin.getTemplateModel().getAreaPoint();
        // With no area point, nothing else runs: no cells are marked, filled, locked or unlocked.
        if(StringUtil.isEmptyString(areaPoint)){
            return;
        }
        setF7CellByArea(areaPoint);
        setCellColorByArea();
        displayDataModelFiledInfo();
        lockSheet();
        if (!plugin.checkIsExistReport()){
            unlockFieldCell();
        } else {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前模板存在编制记录，不支持修改拓展数据区域设置或成员范围设置，如需修改请先状态重置或进行模板版本化。", "FieldPaperViewHandle_3", "fi-bcm-formplugin"));
        }
    }

    private void setF7CellByArea(String areaPoint) {
        // The area point is split as "start:end", for example "B3:F3", which gives the row of B3
        // and the columns of B and F. The end cell's row is never read, so the area is always a
        // single row. A value without a colon throws ArrayIndexOutOfBoundsException on the next
        // line.
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        this.row = ExcelUtils.pos2Y(start);
        this.startCol = ExcelUtils.pos2X(start);
        this.endCol = ExcelUtils.pos2X(end);
        constructF7TypeFeature();
    }
    
    private void constructF7TypeFeature() {
        Map<String, Object> features = new HashMap<>();
        // One item per column, both ends included: for startCol 1 and endCol 4 the loop adds four
        // cells, all on the same row.
        List<Map<String, Object>> items = new ArrayList<>(endCol - startCol + 1);
        Map<String, Object> item;
        for (int c = startCol ; c <= endCol ; c++) {
            item = new HashMap<>();
            item.put(SpreadProperties.SetF7TypeCellMethod.R.k(), row);
            item.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
            items.add(item);
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), spreadKey, features);
    }
    
    private void setCellColorByArea(){
        List<Map<String ,Object>> rangeList = new ArrayList<>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), row);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startCol);
        // The range starts at (row, startCol) and spans one row by endCol - startCol + 1 columns,
        // matching the F7 cells exactly.
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), endCol - startCol + 1);
        rangeList.add(rangeMap);
        Map<String, Object> features = new HashMap<>();
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA");
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
    }
    
    /**
     * 展示数据模型字段信息。
     */
    private void displayDataModelFiledInfo(){
        InnerTradeTemplateModel templateModel = plugin.getTemplateModel();
        // 拓展公式字段ID对应关系
        List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
        // Keyed by ext model field number, so if two entries share a number, the later one wins.
        // The map is built before any clear below, so earlier entries can still be found and
        // reused by number when rebuilding.
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = new HashMap<>(16);
        for (PaperTemplateFieldEntry fieldEntry : paperTemplateField) {
            fieldFormulaInfoMap.put(fieldEntry.getExtModelFieldNumber(), fieldEntry);
        }
        // 拓展模型字段
        SpreadManager sm = plugin.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);
        // The "initField" cache flag selects the rebuild path. Without it, the existing cell user
        // objects are only read and compared with the current model fields.
        boolean initFiled = plugin.getPageCache().get("initField") != null;
        if(initFiled){
            // Rebuilding empties the sheet and the entry list first, so only entries recreated in
            // the loop below are kept.
            sheet.clear();
            paperTemplateField.clear();
        }
        IntrTemplateHelper.repairTableRow(sm);
        List<IntrField> fields = ExtDimHelper.getTmpFieldInludeBuySelll(templateModel.getMergeNode());
        Map<String, IntrField> currentExtDataModelFieldMap = new HashMap<>(fields.size());
        Map<String, String> hasDeleteField = new HashMap<>(16);
        for (IntrField field : fields) {
            currentExtDataModelFieldMap.put(field.getNumber(), field);
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(endCol - startCol + 1);
        int seq = 1;
        for (int i = startCol; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            String cellShow = null;
            if(initFiled){
                // The model fields are mapped to columns by position: the area's first column
                // takes fields[0], the next takes fields[1], and so on. This needs at least endCol
                // - startCol + 1 fields, or get throws IndexOutOfBoundsException.
                IntrField extModelField = fields.get(i -startCol);
                cellShow = extModelField.getName();
                cell.setUserObject("fieldId", extModelField.getExtFieldRefId());
                cell.setUserObject("fieldType", extModelField.getExtFieldRefType());
                cell.setUserObject("number", extModelField.getNumber());
                cell.setUserObject("name", cellShow);
                PaperTemplateFieldEntry fieldEntry = fieldFormulaInfoMap.get((String) cell.getUserObject("number"));
                // An entry found by number keeps its existing execute sequence; only a brand-new
                // entry starts at 1.
                if(fieldEntry == null){
                    fieldEntry = new PaperTemplateFieldEntry(templateModel);
                    fieldEntry.setExecuteSeq(1);
                }
                fieldEntry.setExtModelId(templateModel.getMergeNode());
                fieldEntry.setFieldId((String) cell.getUserObject("fieldType"), (Long) cell.getUserObject("fieldId"));
                fieldEntry.setExtModelFieldNumber((String) cell.getUserObject("number"));
                // seq numbers entries 1, 2, 3… in column order, separately from the execute
                // sequence.
                fieldEntry.setSeq(seq);
                seq++;
                paperTemplateField.add(fieldEntry);
            } else {
                // A cell is shown only when it holds both a number and a name. A number that the
                // current model fields no longer contain is collected so that one notification can
                // be raised after the loop.
                if (cell.getUserObject("number")!=null&&cell.getUserObject("name")!=null){
                    cellShow = cell.getUserObject("name").toString();
                    if (!currentExtDataModelFieldMap.containsKey((String) cell.getUserObject("number"))){
                        hasDeleteField.put((String) cell.getUserObject("number"), cellShow);
                    }
                }
            }
            // The change flag is cleared on every area cell, including cells left without a value.
            cell.setChangeVal(false);
            if (cellShow !=null) {
                cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), cellShow));
            }
        }
        // The client update call is skipped when no cell has anything to show.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }
        if(initFiled){
            // Removing the flag makes the next render take the comparison path instead of
            // rebuilding again. The updated entries and the spreadsheet model are then written
            // back to the cache.
            plugin.getPageCache().remove("initField");
            templateModel.setPaperTemplateField(paperTemplateField);
            plugin.cacheTemplateModel(templateModel);
            plugin.cacheSpreadModel();
        } else {
            if (!hasDeleteField.isEmpty()){
                plugin.getView().showTipNotification(ResManager
                        .loadKDString("数据模型已变更，请重新设置拓展数据区域。", "FieldPaperViewHandle_0", "fi-bcm-formplugin"));
            }
        }
    }
    
    /**
     * 锁定表格
     */
    protected void lockSheet() {
        // Locks one range from (0, 0) covering the sheet's maximum row and column counts;
        // unlockFieldCell is then called after this to reopen only the field row.
        Sheet sheet = getEffectiveSheet();
        int maxRow = sheet.getMaxRowCount();
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), maxRow);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), sheet.getMaxColumnCount());
        cells.add(cell);
        SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
    }
    
    /**
     * 解锁数据区域对应行
     */
    protected void unlockFieldCell() {
        // Unlocks exactly the range that was coloured: one row from startCol, endCol - startCol +
        // 1 columns wide.
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        cell.put(SpreadProperties.LockCellMethod.R.k(), row);
        cell.put(SpreadProperties.LockCellMethod.C.k(), startCol);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), (endCol - startCol + 1));
        cells.add(cell);
        SpreadClientInvoker.invokeUnLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
    }
}
