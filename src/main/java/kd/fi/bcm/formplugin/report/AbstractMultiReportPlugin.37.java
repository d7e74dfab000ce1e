/*
 * Handles member selection, floating rows and columns, and cell clearing in a multi-report
 * spreadsheet page that works on the shared spread model. A member-selection callback passes the
 * chosen rows to collectCellSet, which first calls insertRank so every picked member has its own
 * row. It then writes the member into each target cell and pushes the changed cells to the client
 * "report" view. insertRank works out how many rows or columns the float area still needs and caps
 * that at the sheet's size limit. It applies the change to the spread model and position info,
 * then locks the new cells in the client; autoFloat gives a float pass to AutoFloatLogicImpl. Each
 * step that changes the model ends with cacheSpreadModel, so the page cache keeps the current
 * state for the next request.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;

/**
 * Report page plugin that combines the main-page, tab and member-selection contracts with the base
 * report behaviour; subclasses extend it through the protected hooks myCompanyRedirect and
 * afterDealFloatData.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Positions of cells whose enum values must be refreshed; collectCellSet extends it through
     * FloatLogicImpl.addToUpdateEnumindex, which also gets the page cache.
     */
    private List<Integer> updateenumindex;
    
    /**
     * Data-type account cache info by key, read when clearing cells so that text and date cells
     * keep their values.
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    
    /**
     * Loads id, number and name of the selected entity members and keeps only those that pass the
     * merge-structure filter for the report's current scenario, year and period. The survivors go
     * into id2Names; when two rows share an id, the first name is kept. Nothing is queried when no
     * ids remain.
     */
    private void filterOrgOfColls(ListSelectedRowCollection coll, Map<Long, String> id2Names) {
        // Rows whose primary key equals the string "0" are dropped before the id set is built.
        Set<Long> ids = coll.stream().filter(x -> !"0".equals(x.getPrimaryKeyValue())).map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(ids)) {
            QFilter qf = new QFilter("id", "in", ids);
            String selectedFields = "id, number, name";
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selectedFields, qf.toArray());
            // Scenario, year and period are read as ids from the report's common parameters and
            // give the context for the versioned organisation structure.
            Map<DimTypesEnum, Object> filterMap = getCurrentReportCommonParam("id");
            Long sceneId = (Long) filterMap.get(DimTypesEnum.SCENARIO);
            Long fyId = (Long) filterMap.get(DimTypesEnum.YEAR);
            Long periodId = (Long) filterMap.get(DimTypesEnum.PERIOD);

            FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId, fyId, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
            if (orgs.size() > 0) {
                id2Names.putAll(orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("name"), (k, v) -> k)));
            }

        }
    }
    
    /**
     * Writes the members chosen in a member-selection dialog into the extended (floating) cells at
     * the selected position and returns the member numbers those cells held before. It returns an
     * empty list when the selected cell is outside every area.
     */
    private List<String> dealExtCellF7CallBack(Object result, boolean byrowkey) {
        List<String> numbers = new ArrayList<>(10);
        int insertcol = getF7SelectCol();
        int insertrow = getF7SelectRow();
        // A cached paste column replaces the selected column once and is then removed, so a later
        // callback uses the real selection again.
        String pasteindex = getPageCache().get("pasteindex");
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
        if (posInfo == null) {
            return numbers;
        }
        if (posInfo != null && posInfo.getExtendInfo() != null && pasteindex != null) {
            insertcol = Integer.parseInt(pasteindex);
            getPageCache().remove("pasteindex");
        }
        // The position is looked up again because the column may have changed to the paste column.
        posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
        if (posInfo.getExtendInfo() != null) {
            String dimNumber = this.getExtColNumber(insertrow, insertcol);
            // Only float dimensions whose number matches the dimension of the column are filled;
            // each match gets its own client update.
            for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {

                if (!floatdim.getDimension().getNumber().equals(dimNumber)) {
                    continue;
                }
                PositionInfo.FloatMemDisplayPattern pattern = floatdim.getFloatMemDisplayPattern();

                // Display-pattern code passed on: 0 when no pattern is set, otherwise the enum
                // ordinal plus one, so the first constant gives 1.
                int ordinal = (pattern == null ? 0 : pattern.ordinal() + 1);
                List<Map<String, Object>> cellValues = collectCellSet(result, posInfo, ordinal, insertcol, insertrow, dimNumber, byrowkey, numbers);
                // The model is cached before the client update so that server state and the
                // browser match.
                cacheSpreadModel();
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
            }
            // When the dimension number maps to a further dimension record, a second pass fills
            // that dimension with the area's ext2 display pattern index.
            DynamicObject dimDy = TemplateFloatUtil.getExtNumWithDim(getModelId(), dimNumber).getDimDy();
            if (dimDy != null) {
                ExtendInfo extendInfo = posInfo.getExtendInfo();

                PositionInfo.FloatMemDisplayPattern ext2DisplayPattern = extendInfo.getExt2DisplayPattern(dimNumber);
                List<Map<String, Object>> cellValues = collectCellSet(result, posInfo, ext2DisplayPattern.getIndex(), insertcol, insertrow, dimDy.getString("number"), byrowkey, numbers);
                cacheSpreadModel();
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
            }
        }
        return numbers;
    }
    
    /**
     * Assigns one selected member per target cell and collects the client updates for them. Old
     * member numbers of each overwritten cell are appended to numbers, which the caller returns.
     */
    private List<Map<String, Object>> collectCellSet(Object result, PositionInfo posInfo, int ordinal, int insertcol, int insertrow, String dimNumber, boolean byrowkey, List<String> numbers) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // A single DynamicObject result is wrapped as a one-row selection keyed by its "memberid",
        // so both result shapes follow the same path.
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
            result = rows;
        }
        if (result instanceof ListSelectedRowCollection) {
            // 只有f7 返回集合行才有效
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimMember> members = new ArrayList<>(10);
            if (coll.isEmpty()) {
                return Lists.newArrayList();
            }
            int startindex = getF7SelectRow();
            // With n selected members, n-1 extra rows are inserted into the area from the selected
            // row down, so the original row plus the new ones give one row each. For example, 3
            // members starting at row 7 fill rows 7, 8 and 9.
            if (coll.size() > 1) {
                this.insertRank(startindex, coll.size() - 1, posInfo.getAreaRange(), false);
            }
            DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension", "name,number",
                    new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("number", "=", dimNumber) });
            // Member records for every selected key are looked up at once; a key that has no
            // record leaves its cell cleared and only logs an error.
            Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll, dimNumber, getSpreadModel(), getModelId());
            for (int i = 0; i < coll.size(); i++) {
                String idkey = coll.get(i).getPrimaryKeyValue() + "";
                // A row keyed "0" is skipped, but its index still counts, so with offset placement
                // its target row is left unchanged.
                if ("0".equals(idkey)) {
                    continue;
                }
                members.clear();
                int row = insertrow;
                int col = insertcol;
                // With byrowkey each member goes to the row key of its selection row; otherwise it
                // goes to the selected row plus its index.
                if (byrowkey) {
                    row = coll.get(i).getRowKey();
                } else {
                    row += i;
                }
                Cell cell = this.getEffectiveSheet().getCell(row, col);
                // 记录单元格原有成员的编码
                List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                if (memberFromUserObject != null) {
                    for (IDimMember m : memberFromUserObject) {
                        if (m != null) {
                            numbers.add(m.getNumber());
                        }
                    }
                }
                IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
                // Existing members are removed before the new one is added, so the cell ends up
                // holding only the chosen member.
                cell.clearMembersOfUserObject();
                DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
                if (dynaObj == null) {
                    log.error("member is null");
                } else {
                    IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                    members.add(member);
                    cell.addDims2UserObject(members);
                    collectupdateCellValues(row, col, ordinal, cellValues);
                    this.cacheOrgNum();
                    this.setMsgBack2Cell(row, col, null, false, true);
                    // The changed cell is recorded so its enum display can be refreshed later.
                    updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), this.getPageCache(), updateenumindex);
                }
            }
        }
        return cellValues;
    }
    
    /**
     * 
     * Description: 找出自动浮动时，被清空的公式、值 存入list中
     *
     * @param isH
     *            true：按列扩展，false：按行扩展
     * @param ps
     *            扩展位
     * @param r
     *            往哪个行上几列
     * @param c
     *            往哪个列上几行
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
        // Default variant: clears the data package and checks cell types, but never clears values
        // or sends updates to the client, so the returned list is always empty.
        return collectNeedToClearCell(isH,ps,r,c,true, true, false);
    }
    
    /**
     * 
     * Description: 找出自动浮动时，被清空的公式、值 存入list中
     *
     * @param isH
     *            true：按列扩展，false：按行扩展
     * @param ps
     *            扩展位
     * @param r
     *            往哪个行上几列
     * @param c
     *            往哪个列上几行
     * @param isClearMd
     *            是否要清掉数据包
     * @param checkType
     *            是否判断文本和被锁定的指标
     * @param needUpdata
     *            不必同步到前台数据操作则设为false
     * 
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c,
            boolean isClearMd, boolean checkType, boolean needUpdata) {
        // The data-type map is only needed when types are checked.
        if (checkType && dataTypeMap == null) {
            dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
        }

        String datarange = ps.getAreaRange();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // rc is the fixed line: the column c when expanding by column (walking the area's rows),
        // otherwise the row r (walking the area's columns).
        int rc = isH ? c : r;
        if (isH) {
            // Area bounds come from the "start:end" range text; both ends are included in the
            // loop.
            int startrow = ExcelUtils.pos2Y(datarange.split(":")[0]);
            int endrow = ExcelUtils.pos2Y(datarange.split(":")[1]);
            for (int j = startrow; j <= endrow; j++) {
                Cell cell = this.getEffectiveSheet().getCell(j, rc);
                collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
            }
        } else {
            int startcol = ExcelUtils.pos2X(datarange.split(":")[0]);
            int endcol = ExcelUtils.pos2X(datarange.split(":")[1]);
            for (int j = startcol; j <= endcol; j++) {
                Cell cell = this.getEffectiveSheet().getCell(rc, j);
                collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
            }
        }
        return cellValues;
    }

    /**
     * Works only on cells in the model data domain. If allowed, it records a dynamic deletion of
     * the cell's data package, then, when needUpdata is true, blanks the cell and adds a null
     * update for the client.
     */
    private void collectNeedToClearCellLogic(PositionInfo ps, boolean isClearMd, boolean checkType, boolean needUpdata,
            List<Map<String, Object>> cellValues, Cell cell) {
        if (cell.isMdDataDomain()) {
            // Cells marked "needseq" and cells that ReportSpecialVariableUtil does not allow to
            // clear keep their data package.
            if (isClearMd && cell.getUserObject("needseq") == null
                    && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {

                Map<String, String> mem2dim = new HashMap<>(16);
                // Members are keyed by dimension number, so a later member of the same dimension
                // replaces an earlier one.
                cell.getMemberFromUserObject().forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
                cell.setChangeVal(true);
                SpreadManager sm = this.getSpreadModel();
                // The members are put in the dimension order of the area and then passed through
                // the subclass redirect hook before deletion.
                List<String> newmems = FloatLogicImpl.sortMemByDim(sm, mem2dim, ps);
                newmems = myCompanyRedirect(ps, cell, sm, newmems, false);
                // The delete is recorded only when every dimension resolved to a member; otherwise
                // the cell leaves the data domain.
                if (!newmems.stream().anyMatch(e -> e == null)) {
                    sm.getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, true);
                } else {
                    cell.setMdDataDomain(false);

                }
            }
            // With type checks on, only cells that are neither text nor date type and whose value
            // is neither numeric nor empty go on to be cleared.
            if (checkType) {
                DataTypeEnum typeEnum = getCellDataType(cell);
                if (DataTypeEnum.TXT == typeEnum || DataTypeEnum.DATETP == typeEnum) {
                    // 文本和日期型单元格不清值
                    return;
                }
                if (cell.getVariant().isNumeric()) {
                    return;
                }
                if (cell.getVariant().isEmpty()) {
                    return;
                }
            }
            if (needUpdata) {
                cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                // 清数据
                cell.setValue(null);
                // The change flag is reset after blanking, because setChangeVal(true) above only
                // served the deletion bookkeeping.
                cell.setChangeVal(false);
            }
        }
    }
    
    /**
     * 
     * Description: 子类扩展使用
     *
     * @return List<String>
     */
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems,
            boolean isDelRC) {
        // Hook for subclasses to rewrite the sorted member numbers of a cell before its data
        // package is deleted; here it returns the list unchanged.
        return newmems;
    }


    
    /*
     * 浮动报表：浮动
     */
    @Override
    protected void autoFloat() {
        // 收集原始数据包浮动公式
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());
        // The float engine gets the organisation and period member suppliers, the scheme and the
        // current org info before it runs.
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this);
        impl.setRelaMembSupplier(this.getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        impl.setSchemeId(getSchemeId());
        impl.setCurrentOrgInfo(this.getCurrentOrgInfo());
        impl.autoFloat(isCsl(), this.isBase64Model(), this.getCurrentOrgInfo().p2);
        // 浮动完成后的后续处理
        if (ThreadCache.get("Offset") != null) {
            afterDealFloatData();
        }
        // Model cached last so that the floated layout persists for the page.
        this.cacheSpreadModel();
    }
    
    /**
     * 
     * 更新子模型和js使用
     * 
     *
     */
    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
        // The sheet model is adjusted before the position info, in the same order insertRank uses.
        SpreadDataModel.adjustSheet(excuteinfo, this.getSpreadModel());
        this.adjustPositonInfo(excuteinfo);
    }
    
    
    protected void afterDealFloatData() {
    }
    
    @Override
    protected void checkDimensionMembers() {
    }

    /**
     * Convenience overload with no reverse and no page-float handling.
     */
    public void insertRank(int start2insert, int num, String range, boolean isCol) {
        this.insertRank(start2insert, num, range, isCol, false, false);
    }

    /*
     * 行列新增，行列删除，新增浮动行列
     * 
     * isCol 是否是列 num：要新增的行列数量 range:扩展信息范围
     */
    public void insertRank(int start2insert, int num, String range, boolean isCol, boolean isrev, boolean isPageFloat) {
        // Inserts num rows or columns for a float area and adjusts the model, area positions and
        // client locks. When the insert point is inside the area, the rows already there up to its
        // end count towards num.
        List<Integer> insertdata = new ArrayList<>();
        boolean ischeck = true;
        if (StringUtils.isNotEmpty(range)) {
            int beginindex = 0;
            int endindex = 0;
            if (isCol) {
                beginindex = ExcelUtils.pos2X(range.split(":")[0]);
                endindex = ExcelUtils.pos2X(range.split(":")[1]);
            } else {
                beginindex = ExcelUtils.pos2Y(range.split(":")[0]);
                endindex = ExcelUtils.pos2Y(range.split(":")[1]);
            }
            // 快照模式
            if (ThreadCache.exists("snapshotModel")) {
                // Example without snapshot or reverse: area rows 3..5, insert at 4, num 5 gives
                // 5-(5-4)=4 new rows; an insert after the area end keeps num. In snapshot mode
                // reverse takes one more off; in reverse non-snapshot mode num is kept.
                num = endindex < start2insert ? num : num - (endindex - start2insert + (isrev ? 1 : 0));

            } else if (isPageFloat) {
                num = endindex < start2insert ? num : num - (endindex - start2insert);

            } else {
                // 当前行在区域中，扩展数量要重新处理
                num = isrev ? num : (endindex < start2insert ? num : num - (endindex - start2insert));
            }
            int colCount = this.getEffectiveSheet().getMaxColumnCount();
            int rowCount = this.getEffectiveSheet().getMaxRowCount();
            int maxSize = this.getEffectiveSheet().getMaxSize();
            // The spare cell capacity is shared across the other axis: with max size 1000, 10
            // columns and 50 rows, 500 cells are left, so at most 50 rows or 20 columns can be
            // added.
            int size2Max = maxSize - (colCount * rowCount);
            int maxInsert = isCol ? (size2Max / rowCount) : (size2Max / colCount);
            // 单元格超过了最大量级，做标记
            if (num > maxInsert) {
                // The overflow is flagged in the thread cache and the count is cut to the cap.
                ThreadCache.put("exceedMax", true);
            }
            num = Math.min(num, maxInsert);

            // At an area edge a one-position insert is matched to the base positions and put in
            // the thread cache; in forward mode an insert at the first line moves one step down,
            // and checking stays on only in reverse mode.
            if (start2insert == beginindex || start2insert == endindex) {
                List<Integer> tem = new ArrayList<>();
                tem.add(start2insert);
                if (!isrev && start2insert == beginindex) {
                    start2insert++;
                }
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = isrev;
            }

        }
        if (num > 0) {
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Inserts past the area end start at the end index; otherwise all of them use the same
            // start index, so the rows stack at one place.
            int startInsertIndex = endindex < start2insert ? endindex : start2insert;
            for (int i = 0; i < num; i++) {
                insertdata.add(startInsertIndex);
            }
        }

        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        excuteinfo.setRev(isrev);
        // Forward inserts with a range get their index adjusted against the area.
        if (!isrev && StringUtils.isNotEmpty(range)) {
            adjustInsertIndex(excuteinfo, range);
        }

        // Several inserts at one position become one batch entry (position plus count) and the
        // plain list is cleared, so later steps read the batch.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }

        List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss = this.extendsInsertRowColInfo(excuteinfo.getMethod(), excuteinfo.getOperationdata());
         // Each batch entry is expanded back into repeated positions so that the extended-area
         // info covers every inserted line.
         excuteinfo.getBatchOperationData().forEach(dealdata -> {
            // 自动扩行数据
            List<Integer> opdata = new ArrayList<>(16);
            for (int j = 0; j < dealdata.getSize(); j++) {
                opdata.add(dealdata.getOprtPosition());
            }
            opIndex2Poss.addAll(this.extendsInsertRowColInfo(excuteinfo.getMethod(), opdata));
        });

        // 调整模型数据,调整js中的数据
        SpreadDataModel.adjustSheet(excuteinfo, this.getSpreadModel());
        this.adjustPositonInfo(excuteinfo);
        invokeExtendInsertRowCol(isCol, opIndex2Poss);

        this.cacheSpreadModel();

    }
    
    /**
     * Locks the new lines of float areas: for each insert bound to an area, marks the cells
     * "locked" in the model and sends a lock rectangle. For columns the rectangle is one row tall
     * at p1 and spans the range width from x_start; for rows it is one column wide at p1 and spans
     * the range height from y_start.
     */
    public void invokeExtendInsertRowCol(boolean isCol, List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss) {
        // 锁住的格子在区域中
        List<Map<String, Object>> cells = new ArrayList<>(16);
        for (Tuple<Integer, PositionInfo, Integer> opIndex2Pos : opIndex2Poss) {
            // Inserts that hit no area are skipped.
            if (opIndex2Pos.p2 == null) {
                continue;
            }
            RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(opIndex2Pos.p2, opIndex2Pos.p3, !isCol);
            Map<String, Object> cell = new HashMap<>();
            if (isCol) {
                this.getEffectiveSheet().iteratorRangeCells(new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), opIndex2Pos.p1, opIndex2Pos.p1),
                        true, c -> c.setUserObject("locked", true));

                cell.put(SpreadProperties.LockCellMethod.R.k(), opIndex2Pos.p1);
                cell.put(SpreadProperties.LockCellMethod.C.k(), rangeModel.getX_start());
                cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), rangeModel.getColSize());
                cells.add(cell);
            } else {

                this.getEffectiveSheet().iteratorRangeCells(new RangeModel(opIndex2Pos.p1,  opIndex2Pos.p1, rangeModel.getY_start(), rangeModel.getY_end()),
                        true, c -> c.setUserObject("locked", true));

                cell.put(SpreadProperties.LockCellMethod.R.k(), rangeModel.getY_start());
                cell.put(SpreadProperties.LockCellMethod.C.k(), opIndex2Pos.p1);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), rangeModel.getRowSize());
                cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cell);
            }

        }
        // All lock rectangles go to the client in one call, even when the list is empty.
        SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", cells);
    }

}
