/*
 * Sets up the dimension-member view of a template. doHandleView first resets the client to the
 * stored style and locks the toolbar. It then colours each area's first row and first column,
 * writes member text into those cells, and marks F7 selection cells. After that it locks the whole
 * sheet and unlocks only the area headers, and locks the title cells of float areas. The steps
 * build lists of row/column range maps from the spread model's area manager and send each list to
 * the client in one call.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.AnalyTmplUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 维度视图处理
 */
public  class MemberViewHandle extends AbstractViewHandle {


    @Override
    public void doHandleView() {
        // Runs before the other steps so that the colours, values and locks below are applied on
        // top of the style just loaded.
        displayStyle();
        controlWholeToolBarItems(true);
        drawDimMemAreaColor();
        // A null position means no area is skipped.
        displayMemberInfo(null);
        setF7TypeCellOnSpreadJS();
        // Must come before unlockDimCell. Locking the whole sheet afterwards would lock the header
        // cells again.
        lockSheet();
        unlockDimCell();
        lockFloatColOrRow();//浮动区:锁定行或列标题
        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey,false,true);
    }

    //解锁维度区域的首行和首列单元格
    private void unlockDimCell(){
        SpreadManager sm = plugin.getSpreadModel();
        List<Map<String, Object>> cells=new ArrayList<>(16);
        // Adds two range maps per area: the header row and the header column below it.
        sm.getAreaManager().forEach(area -> dealDataAreaCells(area.getKey(), cells));
        if (!cells.isEmpty()){
            SpreadClientInvoker.invokeUnLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
        }
    }
    /**
     * Packs an area's first row as one range and, when the area has more than one row, its first
     * column below that row as a second range. Example: Y 2..5 and X 1..4 give row 2, column 1, 1
     * row by 4 columns, then row 3, column 1, 3 rows by 1 column. A one-row area adds only the
     * first range.
     */
    private void dealDataAreaCells(PositionInfo ps, List<Map<String, Object>> cells) {
        RangeModel rangeModel = new RangeModel(ps.getAreaRange());
        cells.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(), rangeModel.getX_start(), 1, rangeModel.getX_end() - rangeModel.getX_start() + 1));
        int rowCount = rangeModel.getY_end() - rangeModel.getY_start() + 1;
        if (rowCount > 1) {
            cells.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start() + 1, rangeModel.getX_start(), rowCount - 1, 1));
        }
    }

    //绘制维度成员区域
    private void drawDimMemAreaColor() {
        SpreadManager sm = plugin.getSpreadModel();
        List<Map<String, Object>> rangeList = new ArrayList<>();
        List<Map<String, Object>> arangeList = new ArrayList<>();
        sm.getAreaManager().forEach(area -> {
            PositionInfo pos=area.getKey();
            // An area goes to the second colour list when it has analysis info, or when the form
            // has an "analyarea" parameter and the area's range equals the "area" parameter. An
            // area that is neither, and has extend info, gets no colour.
            if (pos.getAnalyPosInfo() != null || (plugin != null && plugin.getFormCustomParam("analyarea") != null && pos.getAreaRange().equals(plugin.getFormCustomParam("area")))) {
                dealDataAreaCells(pos, arangeList);
            } else if (pos.getExtendInfo() == null) {
                dealDataAreaCells(pos, rangeList);
            }
        });
        // Each non-empty list is sent as its own style call with one background colour.
        if (!rangeList.isEmpty()) {
            Map<String, Object> features = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA");
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
        }
        if (!arangeList.isEmpty()) {
            Map<String, Object> features = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#45CDFF");
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), arangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
        }
    }


    //展示维度成员信息
    private void displayMemberInfo(PositionInfo pos) {
        SpreadManager sm = plugin.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);

        List<Map<String, Object>> cellValues = new ArrayList<>();
        List<Map<String, Object>> formulas = new ArrayList<>();
        // A mutable holder is needed because the flag is set inside lambdas.
        Recorder<Boolean> hasFormula=new Recorder<Boolean>(false);
        sm.getAreaManager().forEach(area -> {
            if (pos != null && pos.getAreaRange().equals(area.getKey().getAreaRange())){
                return;
            }
            RangeModel rangeModel = new RangeModel(area.getKey().getAreaRange());
            // Analysis areas get their display text cell by cell and skip the member logic below.
            if (area.getKey().getAnalyPosInfo() != null) {
                sheet.iteratorRangeCells(rangeModel,true,cell -> {
                    String value = AnalyTmplUtil.getCellShowMsg(cell,area.getKey(),AnalyTmplUtil.getAnalyModelId(area.getKey()));
                    Map<String, Object> map = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value);
                    if (!map.isEmpty()) {
                        cellValues.add(map);
                    }
                });
                return;
            }
            sheet.iteratorRangeCells(rangeModel, cell -> {
                // A cell with no member has its value cleared only if it has a variant.
                if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                    if (cell.getVariant() != null && !cell.getVariant().isEmpty()){
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    }
                }else if (cell.getRow() == rangeModel.getY_start() || cell.getCol() == rangeModel.getX_start()) {//只为单元格范围的首行和首列设置成员值
                    Map<String, Object> map = updateMemberMessage(cell);
                    if (!map.isEmpty()) {
                        cellValues.add(map);
                    }
                    hasFormula.setRecord(true);
                } else {// 清空非首行首列单元格的值
                    cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                }
                // Any formula in the area is cleared on the client, whether or not the cell has a
                // member.
                if (StringUtils.isNotEmpty(cell.getFormula())) {
                    formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null));
                    hasFormula.setRecord(true);
                }
            });
        });
        if (!formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }
        if (hasFormula.getRecord()){
            plugin.cacheSpreadModel();
        }
    }


    //对于行列或者行列交叉的维度区域设置F7类型单元格
    private void setF7TypeCellOnSpreadJS() {
        SpreadManager sm = plugin.getSpreadModel();
        List<Map<String, Object>> supportFuzQuery = new ArrayList<>(16);// selectType为0
        List<Map<String, Object>> noSupportFuzQuery = new ArrayList<>(16);//selectType为1
        sm.getAreaManager().forEach(area -> {
            if (area.getKey().getExtendInfo()==null) {
                AreaRangeEntry entry = getOverlapAreaRange(area.getKey().getAreaRange());
                if (entry == null) {
                    return;
                }
                RangeModel rangeModel = new RangeModel(area.getKey().getAreaRange());
                noSupportFuzQuery.add(SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(), rangeModel.getX_start(), 1, 1));//左上角
                if (rangeModel.getX_start() != rangeModel.getX_end()) {
                    // Example: X 1..4 on row 2 gives row 2, column 2, 1 row by 4 - 2 + 1 = 3
                    // columns. The corner cell is left out because it was added just above.
                    addF7TypeCellRange(entry.getColDimEntries().size(), supportFuzQuery, noSupportFuzQuery, SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(), rangeModel.getX_start() + 1, 1, rangeModel.getX_end() - (rangeModel.getX_start() + 1) + 1));//顶行
                }
                if (rangeModel.getY_start() != rangeModel.getY_end()) {
                    addF7TypeCellRange(entry.getRowDimEntries().size(), supportFuzQuery, noSupportFuzQuery, SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start() + 1, rangeModel.getX_start(), rangeModel.getY_end() - (rangeModel.getY_start() + 1) + 1, 1));//首列
                }
            }
        });
        setF7TypeCell(supportFuzQuery, 0);
        setF7TypeCell(noSupportFuzQuery, 1);
    }

    /**
     * Exactly one dimension puts the range under select type 0. Zero or several dimensions put it
     * under type 1.
     */
    private void addF7TypeCellRange(int dimSize, List<Map<String, Object>> supportFuzQuery, List<Map<String, Object>> noSupportFuzQuery, Map<String, Object> rangeMap) {
        if (dimSize == 1) {
            supportFuzQuery.add(rangeMap);
        } else {
            noSupportFuzQuery.add(rangeMap);
        }
    }

    private void setF7TypeCell(List<Map<String, Object>> cells, int selectType) {
        // An empty list sends no call to the client.
        if (CollectionUtils.isNotEmpty(cells)) {
            Map<String, Object> features = new HashMap<>(16);
            features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), cells);
            features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
            SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), spreadKey, features);
        }
    }

    /**
     * Returns the first template entry whose range string equals the given one exactly, or null if
     * none does.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea) {
        for (AreaRangeEntry e : plugin.getTemplateModel().getAreaRangeEntries()) {
            if (tarArea.equals(e.getAreaRange())){
                return e;
            }
        }
        return null;
    }




    @Override
    protected String getViewTabKey() {
        return "tab_memb";
    }

    @Override
    protected String[] getVisibleCtrlKeys() {
        // A circular-defined template gets a fixed set of buttons that includes the circular
        // setting, and the CM-only buttons are never added to it.
        if (plugin.getTemplateModel().getIsCircularDefine()) {
            return new String[]{"btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_circularsetting", "btn_seqsetting"};
        }
        List<String> list=Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_seqsetting");
        if (plugin.isCM()){
            list.add("btn_extendareasetting");
            list.add("btn_extdatasetting");
            list.add("btn_extdatacalsetting");
        }
        return list.toArray(new String[0]);

    }

    //锁定浮动区：行列标题锁住
    private void lockFloatColOrRow(){
        // Applied to every position in the area manager. The null argument is passed on unchanged.
        for (PositionInfo ps : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
            TemplateFloatUtil.setFloatAreaCellLock(plugin.getView(), spreadKey, ps,null);
        }
    }
}
