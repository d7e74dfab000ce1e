/*
 * Keeps the report spreadsheet's area model in step with rows or columns being inserted or
 * deleted. The indices in a request are first matched to the float base points, extended areas and
 * analysis float areas that contain them. That match list is kept in the thread cache, so one
 * adjustment pass reuses it. Special-cell marks are cleared on the old ranges, the change is sent
 * to the client, every position's range is shifted, and the marks are drawn again on the new
 * ranges. For inserts inside a float area, the locked cells across that area are collected so they
 * can be extended into the new rows or columns.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * The unchecked casts in this class come from the thread cache and from deserialized lists, which
 * both hand back raw objects.
 */
@SuppressWarnings("unchecked")
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Acts only on forward inserts: reversed operations and deletes leave the operation data
     * untouched. If the request holds exactly one index and it equals the range's first column
     * (INSERTCOL) or first row (any other insert), that index is replaced by start + 1. For
     * example, a single-row insert whose index equals the range's start row becomes start row + 1.
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
        if (excuteinfo.isRev()) {
            return;
        }
        if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
            return;
        }
        // Only the part before the colon is used, so a one-cell range written without a colon
        // still gives its own cell.
        String startPoint = range.split(":")[0];
        // Column inserts read the X coordinate of the start cell; all other methods read its Y
        // coordinate.
        int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);

        // Requests with zero or several indices, or with one index that differs from start, are
        // left as they are.
        if (excuteinfo.getOperationdata().size() == 1 && ((Integer) excuteinfo.getOperationdata().get(0)).intValue() == start) {
            excuteinfo.getOperationdata().clear();
            excuteinfo.getOperationdata().add(start + 1);
        }
    }

    /**
     * The overload removes matched indices from the list it receives, so it is given a byte
     * round-trip of the operation data rather than the request's own list.
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
        List<Integer> operationdata = (List) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct, operationdata, excuteinfo);
    }

    /**
     * Builds the match list that adjustPositonInfo works from. With direct true, indices are
     * compared with X bounds; with false, with Y bounds. A single index is removed from the
     * working list once matched, so it belongs to the first base point or analysis float area, in
     * set iteration order, whose range holds it. Batch positions are never removed and can match
     * several areas. Indices that no area claims are collected into one final entry.
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata, AskExcuteInfo excuteinfo) {
        List<MatchBaseInfo> matchbaseinfos = new ArrayList<>();
        this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
            position.getBasePoints().forEach(basepoint -> {
                MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position, basepoint, new ArrayList<>());
                RangeModel rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                Iterator<Integer> dataiterator = operationdata.iterator();
                while (dataiterator.hasNext()) {
                    Integer data1 = dataiterator.next();
                    if (direct) {
                        if (data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end()) {
                            matchbaseinfo.getRowOrcols().add(data1);
                            dataiterator.remove();
                        }
                        // The single-row/column flag is set inside the loop, so it is recorded
                        // only while the working list still has entries. A range whose start
                        // equals its end, e.g. X 4 to 4, marks the match onlyOneRowCol.
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end()) {
                            matchbaseinfo.getRowOrcols().add(data1);
                            dataiterator.remove();
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                }
                // Empty matches are dropped, so the marking loops later visit only the base points
                // this operation touches.
                if (!matchbaseinfo.getRowOrcols().isEmpty()) {
                    matchbaseinfos.add(matchbaseinfo);
                }
                // Each batch entry gets its own match holding just its operation position. The
                // working list is not consulted here, so a batch position stays available to every
                // later area.
                for (AskExcuteInfo.BatchOperateInfo opInfo : excuteinfo.getBatchOperationData()) {
                    MatchBaseInfo batchOpMatchbaseinfo = new MatchBaseInfo(position, basepoint, new ArrayList<>());
                    rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                    Integer data1 = opInfo.getOprtPosition();
                    if (direct) {
                        if (data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(data1);
                        }
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(data1);
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                    if (!batchOpMatchbaseinfo.getRowOrcols().isEmpty()) {
                        matchbaseinfos.add(batchOpMatchbaseinfo);
                    }
                }
            });
            // Extended areas are always matched on Y bounds, whatever the direction. Their match
            // is added even when empty, so every extended area appears in the list. Matched
            // indices are removed here too, so the analysis float areas below see only what is
            // left.
            if (position.getExtendInfo() != null) {
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
                MatchBaseInfo matchBaseInfo = new MatchBaseInfo(position, new ArrayList<>());
                Iterator<Integer> it = operationdata.iterator();
                while (it.hasNext()) {
                    Integer data = it.next();
                    if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
                        matchBaseInfo.getRowOrcols().add(data);
                        it.remove();
                    }
                    if (rangemodel.getY_start() == rangemodel.getY_end()) {
                        matchBaseInfo.setOnlyOneRowCol(true);
                    }
                }
                matchbaseinfos.add(matchBaseInfo);
            }

            // This return exits only the lambda for the current position, so positions without
            // analysis info just skip this step.
            if (position.getAnalyPosInfo() == null) {
                return;
            }
            // Analysis float areas follow the same rules as base points, but the match carries the
            // float area instead of a base point. It also keeps the owning position, which is what
            // the marking calls use.
            position.getAnalyPosInfo().getaFloatAreas().forEach(analyFloatInfo -> {
                MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position, new ArrayList<>());
                matchbaseinfo.setAnalyFloatInfo(analyFloatInfo);
                RangeModel rangemodel1 = SpreadAreaUtil.getRangModel(analyFloatInfo.getAreaRange());
                Iterator<Integer> dataiterator = operationdata.iterator();
                while (dataiterator.hasNext()) {
                    Integer data1 = dataiterator.next();
                    if (direct) {
                        if (data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end()) {
                            matchbaseinfo.getRowOrcols().add(data1);
                            dataiterator.remove();
                        }
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end()) {
                            matchbaseinfo.getRowOrcols().add(data1);
                            dataiterator.remove();
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                }
                if (!matchbaseinfo.getRowOrcols().isEmpty()) {
                    matchbaseinfos.add(matchbaseinfo);
                }
                for (AskExcuteInfo.BatchOperateInfo opInfo : excuteinfo.getBatchOperationData()) {
                    MatchBaseInfo batchOpMatchbaseinfo = new MatchBaseInfo(position, new ArrayList<>());
                    batchOpMatchbaseinfo.setAnalyFloatInfo(analyFloatInfo);
                    rangemodel1 = SpreadAreaUtil.getRangModel(analyFloatInfo.getAreaRange());
                    Integer data1 = opInfo.getOprtPosition();
                    if (direct) {
                        if (data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(data1);
                        }
                        if (rangemodel1.getX_start() == rangemodel1.getX_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.getRowOrcols().add(data1);
                        }
                        if (rangemodel1.getY_start() == rangemodel1.getY_end()) {
                            batchOpMatchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                    if (!batchOpMatchbaseinfo.getRowOrcols().isEmpty()) {
                        matchbaseinfos.add(batchOpMatchbaseinfo);
                    }
                }
            });
        });
        // This trailing entry has a null position and base point and holds the indices no area
        // claimed. Its null base point and null analysis info make both marking loops in
        // adjustPositonInfo skip it.
        matchbaseinfos.add(new MatchBaseInfo(null, null, operationdata));
        // Stored under the key that adjustPositonInfo reads on this thread; that method removes
        // the key when it finishes.
        ThreadCache.put("matchbaseinfowithrowcol", matchbaseinfos);
        return matchbaseinfos;
    }

    /**
     * Returns the direction flag of the first base point of the first float position found.
     * Returns null when the model has no float position, so callers must handle a boxed null.
     */
    private Boolean isDirectHoriz() {
        for (PositionInfo position : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (position.isFloatPosition()) {
                return ((BasePointInfo) position.getBasePoints().get(0)).isDirectHoriz();
            }
        }
        return null;
    }

    /**
     * True only when the list is non-empty and every index lies inside some base point's dynamic
     * range. Horizontal base points are checked on X bounds and the others on Y bounds. A null or
     * empty list gives false, and the first index outside every range ends the scan with false.
     */
    private boolean isClickOnFloatArea(List<Integer> selrows) {
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        if (CollectionUtils.isEmpty(selrows)) {
            return false;
        }
        Iterator<Integer> iterator = selrows.iterator();
        while (iterator.hasNext()) {
            // A fresh holder for each index records whether any base point holds it; a holder
            // object is used because the lambdas cannot assign a local variable.
            Recorder<Boolean> rowColInFloat = new Recorder<>(false);
            Integer it = iterator.next();
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
                position.getBasePoints().forEach(basepoint -> {
                    RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                    if (basepoint.isDirectHoriz()) {
                        if (it >= rangemodel.getX_start() && it <= rangemodel.getX_end()) {
                            record.ison = true;
                            rowColInFloat.setRecord(true);
                        }
                    } else {
                        if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                            record.ison = true;
                            rowColInFloat.setRecord(true);
                        }
                    }
                });
            });
            if (!rowColInFloat.getRecord()) {
                return false;
            }
        }
        // Reached only after every index of a non-empty list was matched, so ison is true here.
        return record.ison;
    }

    /**
     * Runs the same all-indices test against positions with extend info only, always on Y bounds.
     * An empty list skips the loop and returns false, because ison is never set.
     */
    private boolean isInExtAreaRecord(List<Integer> selrows) {
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        Iterator<Integer> rowiterator = selrows.iterator();
        while (rowiterator.hasNext()) {
            Integer it = rowiterator.next();
            Recorder<Boolean> rowColInFloat = new Recorder<>(false);
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
                if (position.getExtendInfo() == null) {
                    return;
                }
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
                if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                    record.ison = true;
                    rowColInFloat.setRecord(true);
                }
            });
            if (!rowColInFloat.getRecord()) {
                return false;
            }
        }
        return record.ison;
    }

    /**
     * Runs the same test against positions that have no extend info and are not float positions.
     * When isHorizon() returns 2, Y bounds are compared; otherwise X bounds are. The value is read
     * once, before the loop.
     */
    private boolean isInFixAreaRecord(List<Integer> selrows) {
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        Iterator<Integer> rowiterator = selrows.iterator();
        int horizon = this.getSpreadModel().isHorizon();
        while (rowiterator.hasNext()) {
            Recorder<Boolean> rowColInFloat = new Recorder<>(false);
            Integer it = rowiterator.next();
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
                if (position.getExtendInfo() != null || position.isFloatPosition()) {
                    return;
                }
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
                if (2 == horizon) {
                    if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                        record.ison = true;
                        rowColInFloat.setRecord(true);
                    }
                } else {
                    if (it >= rangemodel.getX_start() && it <= rangemodel.getX_end()) {
                        record.ison = true;
                        rowColInFloat.setRecord(true);
                    }
                }
            });
            if (!rowColInFloat.getRecord()) {
                return false;
            }
        }
        return record.ison;
    }

    /**
     * Pushes the row/column change held in excuteinfo to the client spread named report.
     */
    private void returndatatoView(AskExcuteInfo excuteinfo) {
        SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(), "report", excuteinfo);
    }

    /**
     * Applies one row/column operation to both the area model and the client. Marks are cleared
     * while ranges still hold their old coordinates, ranges are shifted, and marks are drawn at
     * the new coordinates. Swapping these steps would leave marks on stale cells. A match list
     * already cached on this thread is reused; otherwise one is built, with operation 1 taken as
     * the direct (X) case.
     */
    public void adjustPositonInfo(AskExcuteInfo excuteinfo) {
        List<MatchBaseInfo> matchbaseinfos = (List<MatchBaseInfo>) ThreadCache.get("matchbaseinfowithrowcol",
                () -> {
                    boolean isdirectHoriz = excuteinfo.getOperation() == 1;
                    return matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
                }
        );

        matchbaseinfos.forEach(matchbaseinfo -> {
            BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
            if (currentbasepositinfo != null) {
                // 先标识 再插入行|列
                MarkSpecialCell.markSpecialCells(currentbasepositinfo, false, getView(), "report");
            }
        });

        matchbaseinfos.forEach(matchbaseinfo -> {
            AnalyFloatAreaInfo currentbasepositinfo = matchbaseinfo.getAnalyFloatInfo();
            if (currentbasepositinfo != null) {
                MarkSpecialCell.markSpecialCells(matchbaseinfo.getPositioninfo(), false, getView(), "report");
            }
        });

        // Extended areas are unmarked by scanning all positions rather than the match list.
        for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, false, getView(), "report");
            }
        }

        // The client applies the insert or delete before any model range moves.
        returndatatoView(excuteinfo);

        // True for deletes, which makes each single index shift ranges by -1; inserts shift them
        // by +1.
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;

        // Each single index becomes its own event, and every position receives it in turn. For
        // example, inserting rows at 5 and 9 sends two events of +1. The check and rev flags are
        // copied from the request onto each event.
        excuteinfo.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : 1);
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });

        // A batch entry shifts ranges by its size in a single event, e.g. size 3 on a delete gives
        // -3.
        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(), dealdata.getSize() * (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });

        matchbaseinfos.forEach(matchbaseinfo -> {
            BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
            if (currentbasepositinfo != null) {
                // Only inserts refresh F7 cells from the base point; deletes just redraw the
                // marks.
                if (!deleteOrAdd) {
                    setF7CellByBaseInfo(currentbasepositinfo);
                }
                // 再标识
                MarkSpecialCell.markSpecialCells(currentbasepositinfo, true, getView(), "report");
            }
        });

        matchbaseinfos.forEach(matchbaseinfo -> {
            AnalyFloatAreaInfo currentbasepositinfo = matchbaseinfo.getAnalyFloatInfo();
            if (currentbasepositinfo != null) {
                // 再标识
                MarkSpecialCell.markSpecialCells(matchbaseinfo.getPositioninfo(), true, getView(), "report");
            }
        });

        // Extended areas are marked again from the full position set, now carrying their shifted
        // ranges.
        for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, true, getView(), "report");
            }
        }

        // Called only after all ranges have been shifted, so it works on the final positions.
        findPositionOfUnit(excuteinfo.getOperation() + 1);

        // Locks the extended-source columns using the model as it stands after the shift.
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(), "report", this.getView());
        viewHandle.lockExtSourceCols(this.getSpreadModel());

        // For deletes this list is empty, because extendsInsertRowColInfo handles only inserts.
        List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss = extendsInsertRowColInfo(
                excuteinfo.getMethod(), excuteinfo.getOperationdata());
        // The column flag is true for INSERTCOL and DELETECOL and false for the row methods.
        invokeExtendInsertRowCol(
                RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETECOL == excuteinfo.getMethod(),
                opIndex2Poss);

        // Cleared so that a later operation on this thread builds a fresh match list instead of
        // reusing coordinates from before this shift.
        ThreadCache.remove("matchbaseinfowithrowcol");
    }

    /**
     * For an insert, lists the locked cells of each float area the new rows or columns fall into.
     * Each tuple holds the locked column or row, the owning position and the map key it was found
     * under. Every other method, and an empty index list, returns an empty list.
     */
    public List<Tuple<Integer, PositionInfo, Integer>> extendsInsertRowColInfo(RowColExcuteEnum extuteInfo,
                                                                               List<Integer> operatedatas) {

        List<Tuple<Integer, PositionInfo, Integer>> opIndex2Pos = new ArrayList<>(16);

        if (extuteInfo == RowColExcuteEnum.INSERTROW && !operatedatas.isEmpty()) {
            //插入行时 收集所在浮动区域中锁定的列
            Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);
            Map<Integer, PositionInfo> row2Pos = this.getSpreadModel().getInAreaPosition(index2Sum.keySet());
            for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
                PositionInfo pos = row2Pos.get(entry.getKey());
                if (pos == null) {
                    continue;
                }
                // For row inserts, the float range's Y bounds are scanned row by row, and the
                // columns of cells flagged locked are gathered into a set. A column locked in
                // several rows therefore counts once. For example, a float area on rows 5 to 7
                // with column 3 locked in rows 5 and 6 yields one tuple (3, pos, key).
                RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos, entry.getKey().intValue(), true);
                Set<Integer> lockedCols = new HashSet<>(16);
                for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                    // The null test on the user object runs first, so the locked lookup, which
                    // defaults to false, is made only on cells that carry one.
                    lockedCols.addAll(getEffectiveSheet().getRow(i).stream()
                            .filter(c -> c.getUserObject() != null
                                    && (Boolean) c.getUserObject("locked", Boolean.FALSE))
                            .map(c -> c.getCol()).collect(Collectors.toSet()));
                }
                for (Integer lockedCol : lockedCols) {
                    opIndex2Pos.add(Tuple.create(lockedCol, pos, entry.getKey()));
                }
            }
            return opIndex2Pos;
        }

        if (extuteInfo == RowColExcuteEnum.INSERTCOL && !operatedatas.isEmpty()) {
            //插入列时 收集所在浮动区域中锁定的行
            Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);
            Map<Integer, PositionInfo> col2Pos = this.getSpreadModel().getInAreaPosition(index2Sum.keySet());
            for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
                PositionInfo pos = col2Pos.get(entry.getKey());
                if (pos == null) {
                    continue;
                }
                RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos, entry.getKey().intValue(), false);
                Set<Integer> lockedRows = new HashSet<>(16);
                for (int i = rangeModel.getX_start(); i <= rangeModel.getX_end(); i++) {
                    lockedRows.addAll(getEffectiveSheet().getCol(i).stream()
                            .filter(c -> c.getUserObject() != null
                                    && (Boolean) c.getUserObject("locked", Boolean.FALSE))
                            .map(c -> c.getRow()).collect(Collectors.toSet()));
                }
                for (Integer lockedRow : lockedRows) {
                    opIndex2Pos.add(Tuple.create(lockedRow, pos, entry.getKey()));
                }
            }
            return opIndex2Pos;
        }
        // Reached for deletes, for other methods, and for empty index lists.
        return Lists.newArrayList();
    }


    /**
     * 更新 前台不同步的公式 到 公式属性中
     */
    protected void updateFrontFormulaToData() {
        // Builds the request sent to the client: SI is "0", OPTIONS is "all", and the reply is
        // addressed to callback invokeAction with method name updateFormula.
        Map<String, String> params = new HashMap<>(4);
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");

        // Nothing comes back here; the client's answer is addressed to the callback named in the
        // parameters.
        SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "report", params);
    }
}
