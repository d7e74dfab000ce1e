package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多维分析查询报表
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    // 是否已提示过不支持填入非数值内容
    protected boolean unNumTip = false;

    /**
     * 展开组织维度（行或列方向）上所有可展开的成员
     */
    protected void expandAllOrgsDirectChildren() {
        Sheet sheet = getEffectiveSheet();
        List<String> rowDims = sheet.getRowHeader().getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();

        boolean entityInRow = rowDims.contains("Entity");
        boolean entityInCol = colDims.contains("Entity");

        if (!entityInRow && !entityInCol) {
            return;
        }

        // 展开所有组织维度
        if (entityInRow) {
            int orgDimCol = rowDims.indexOf("Entity");
            int colDimSize = colDims.size();
            // Scanning starts at the row index equal to the number of column dimensions, below the
            // column header rows; with two column dimensions it starts at row 2.
            int startRow = colDimSize;
            expandAllOrgsInRow(sheet, startRow, orgDimCol);
        } else {
            int orgDimRow = colDims.indexOf("Entity");
            int rowDimSize = rowDims.size();
            int startCol = rowDimSize;
            expandAllOrgsInCol(sheet, orgDimRow, startCol);
        }

        // 使用批量执行器
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setBatch(true);  // 开启批量模式，所有操作在startToInvoke中一次性执行
        MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
        MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, getModelId());
        invoker.startToInvoke();

        // 加载数据
        loadSpreadData(sheet, true);

        // 隐藏行列数据
        invokeHideRC(false, false);
    }

    /**
     * 展开行方向的所有组织维度
     */
    private void expandAllOrgsInRow(Sheet sheet, int startRow, int orgDimCol) {
        int i = startRow;
        // The bound is read again on every pass because each expansion grows the row header.
        while (i < sheet.getMaxRowHeaderSize()) {
            Header rowHeader = sheet.getRowHeader();
            HeadObject headObject = rowHeader.get(i, false);
            if (headObject == null) {
                i++;
                continue;
            }

            // 检查组织维度是否可展开
            List<String> dimNums = rowHeader.getDimNums();
            if (orgDimCol >= dimNums.size()) {
                break;
            }

            String dimNum = dimNums.get(orgDimCol);
            Map<String, Object> memberMap = headObject.getSingleDimMember(dimNum);
            if (memberMap == null || memberMap.isEmpty()) {
                i++;
                continue;
            }

            // 检查是否可展开（非叶子节点且以 "+  " 开头）
            boolean isLeaf = MDQADataQueryHelper.getValue(memberMap, "isleaf", true);
            Object showValue = memberMap.get("msv");
            // A member qualifies only if it is not a leaf and its shown value starts with a plus
            // sign and two spaces; isleaf defaults to true, so a member map without that key is
            // never expanded.
            boolean canExpand = !isLeaf && showValue != null && showValue.toString().startsWith("+  ");

            if (canExpand) {
                int rowsBefore = sheet.getMaxRowHeaderSize();
                ThreadCache.put("isDoubleClick", true);
                expandRowOrColDimMems(sheet, i, orgDimCol, false, true, -8888, memberMap, true);
                int rowsAfter = sheet.getMaxRowHeaderSize();

                int insertCount = rowsAfter - rowsBefore;
                // Skipping the rows just inserted means only direct children of members present
                // before the scan are added; expanding row 5 that inserts 3 rows moves on to row
                // 9, so new children are not expanded in the same pass.
                i += insertCount + 1;
            } else {
                i++;
            }
        }
    }

    /**
     * 展开列方向的所有组织维度
     */
    private void expandAllOrgsInCol(Sheet sheet, int orgDimRow, int startCol) {
        int i = startCol;
        // The bound is read again on every pass because each expansion grows the column header.
        while (i < sheet.getMaxColHeaderSize()) {
            Header colHeader = sheet.getColHeader();
            HeadObject headObject = colHeader.get(i, false);
            if (headObject == null) {
                i++;
                continue;
            }

            // 检查组织维度是否可展开
            List<String> dimNums = colHeader.getDimNums();
            if (orgDimRow >= dimNums.size()) {
                break;
            }

            String dimNum = dimNums.get(orgDimRow);
            Map<String, Object> memberMap = headObject.getSingleDimMember(dimNum);
            if (memberMap == null || memberMap.isEmpty()) {
                i++;
                continue;
            }

            // 检查是否可展开（非叶子节点且以 "+  " 开头）
            boolean isLeaf = MDQADataQueryHelper.getValue(memberMap, "isleaf", true);
            Object showValue = memberMap.get("msv");
            boolean canExpand = !isLeaf && showValue != null && showValue.toString().startsWith("+  ");

            if (canExpand) {
                int colsBefore = sheet.getMaxColHeaderSize();
                ThreadCache.put("isDoubleClick", true);
                expandRowOrColDimMems(sheet, orgDimRow, i, false, true, -8888, memberMap, false);
                int colsAfter = sheet.getMaxColHeaderSize();

                int insertCount = colsAfter - colsBefore;
                // Same skip for columns: expanding column 4 that inserts 2 columns moves on to
                // column 7.
                i += insertCount + 1;
            } else {
                i++;
            }
        }
    }

    /**
     * 检查数据区被占用/加锁的单元格 双击提示锁定原因。
     *
     * @param r 行
     * @param c 列
     */
    private boolean doubleClickDataAreaCell(int r, int c) {
        Sheet sheet = getEffectiveSheet();
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet)) {
            String msg = null;
            // A non-zero data unit on the sheet gives the switch-unit message; otherwise the
            // cell's lock reason is shown. Every cross-area cell returns true.
            if (((Integer) sheet.getUserObject("dataunit")).intValue() != 0) {
                msg = ResManager.loadKDString("请切换元表再录入数据。", "MultiDimQueryAnalysisPlugin_37", "fi-bcm-formplugin");
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(msg)) {
                msg = getMDQueryAnalysisStyleHandle().getLockMsg(r, c);
            }
            getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    /**
     * @param dimList     参与创建表头的维度集合，行维集合、列维集合
     * @param isRow       为true时创建行维表头，为false时创建列维表头
     * @param modelId
     * @param otherDimSize 另一方向维度列表大小
     */
    private int buildTable(DynamicObjectCollection dimList, boolean isRow, long modelId, int otherDimSize) {
        // 获取维度成员信息
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
                .getAllDimMemberInfo(dimList, isRow, modelId, this.getPageCache(), this.getView());

        // 检验维度（成员）是否缺失或不存在数据，若缺失或不存在数据，直接返回。
        if (checkRowColNotExitMember(dimList, dimAndMember, true, isRow)) {
            return 0;
        }

        // true means the selected members exceed the row or column limit.
        if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, this.getEffectiveSheet(), isRow)) {// 判断报表分别是否超出行列上限
            showMoreThanTips();
            return 0;
        }

        int rowCount = 0;
        try {
            rowCount = MDQADataQueryHelper.buildRowColHeader(getEffectiveSheet(),
                    dimAndMember, isRow, getOrgNameMap(dimAndMember), otherDimSize, true, null);
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin"));
            return 0;
        }

        return rowCount;
    }

    /**
     * 按有数据的成员创建表头（过滤零行或零列）
     *
     * @param dimList     参与创建表头的维度集合，行维集合、列维集合
     * @param isRow       为true时创建行维表头，为false时创建列维表头
     * @param modelId
     * @param otherDimSize 另一方向维度列表大小
     */
    private int buildTable4filterZero(DynamicObjectCollection dimList, boolean isRow, long modelId,
                                       int otherDimSize, Set<String> members) {
        // With no member holding data there is nothing to build, so 0 is returned before any
        // member lookup.
        if (CollectionUtils.isEmpty(members)) {
            return 0;
        }
        // 获取维度成员信息
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
                .getAllDimMemberInfo(dimList, isRow, modelId, this.getPageCache(), this.getView());

        // 检验维度（成员）是否缺失或不存在数据，若缺失或不存在数据，直接返回。
        if (checkRowColNotExitMember(dimList, dimAndMember, true, isRow)) {
            return 0;
        }

        if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, this.getEffectiveSheet(), isRow)) {// 判断报表分别是否超出行列上限
            showMoreThanTips();
            return 0;
        }

        int rowCount = 0;
        try {
            rowCount = MDQADataQueryHelper.buildRowColHeader4filterZero(getEffectiveSheet(),
                    dimAndMember, isRow, otherDimSize, getOrgNameMap(dimAndMember), members);
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin"));
            return 0;
        }

        return rowCount;
    }

    /**
     * 获取组织成员名称
     *
     * @param dimAndMember
     * @return
     */
    private Map<String, String> getOrgNameMap(List<IDNumberTreeNode>[] dimAndMember) {
        // 获取所有组织成员编码
        Set<String> orgNums = new HashSet<>(16);
        for (List<IDNumberTreeNode> nodeList : dimAndMember) {
            for (IDNumberTreeNode node : nodeList) {
                // The inner loop stops at the first node outside the Entity dimension, so a list
                // contributes only its leading Entity nodes.
                if (!DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber())) {
                    break;
                }
                orgNums.add(node.getNumber());
            }
        }
        // 组织名称
        Map<String, Object> yearPeriodMap = AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(getView(), getPageCache(), getModelId(), null);
        // Names are looked up by organization version only when year and period are page
        // dimensions; otherwise an empty map is returned.
        if (!orgNums.isEmpty() && (Boolean) yearPeriodMap.get("isInPageDim")) { // 通过组织版本获取组织名称
            return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(getModelId()), orgNums.stream().collect(Collectors.toList()),
                    yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString(),
                    LongUtil.toLong(yearPeriodMap.get("sceneId")));
        } else {
            return new HashMap<>(16);
        }
    }

    private void buildSpreadData(int beginRow, int maxRowCount, Sheet sheet, boolean isControlLocked) {
    }

    private void buildSpreadData(RangeWindow rangeWindow, Sheet sheet, boolean isControlLocked) {
        // CM065 开启时同一线程只执行一次
        if(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),"CM065")){
            if (ThreadCache.exists("isExcute")){
                return;
            }
            ThreadCache.put("isExcute","1");
        }
        // Null row and column lists are valid here because the main-table query reads its filters
        // from the sheet headers.
        List<Map<String, Object>> cellValues = MDQADataQueryHelper.updateCellValues(queryData(null, null, true), sheet, rangeWindow, false, null);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), "report", sheet, cellValues);

        if (isControlLocked) {
            getMDQueryAnalysisStyleHandle().statusControl(new RangeModel(rangeWindow.leftCol, rangeWindow.rightCol, rangeWindow.topRow, rangeWindow.bottomRow));

            // 再处理数据单位
            String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");

            if (!"btn_unit0".equals(key)) {
                // 默认元为初始状态，只有其他单位才操作更改单位。
                MultiDimQAStyleService.changeDataUnit(this.getView(), key, this.getEffectiveSheet(), false,
                        new SpreadEasyInvoker(this.getClientViewProxy(), "report"));
            }
        }

        // 缓存到后台
        cacheSpreadModel();

    }

    /**
     * @param rcDimList 参与创建表头的维度，或称为行维名称和编号集合，或称为列维名称和编号集合。
     * @param rcDimAndMember 维度成员，包含维度编号、成员编号、成员名称。
     * @param isNeedTips 值为true提示，值为false不提示。
     * @return 有不存在或缺失的维度返回true，反之返回false。
     */
    private boolean checkRowColNotExitMember(DynamicObjectCollection rcDimList, List<IDNumberTreeNode>[] rcDimAndMember, boolean isNeedTips, boolean isRow) {
        // This tip is shown even when isNeedTips is false.
        if (CollectionUtils.isEmpty(rcDimList)) { // 判断行（列）维是否未选择
            String s = isRow ? ResManager.loadKDString("行", "MultiDimQueryAnalysisPlugin_52", "fi-bcm-formplugin") :ResManager.loadKDString("列", "MultiDimQueryAnalysisPlugin_57", "fi-bcm-formplugin");
            // 缺失行维，请重新设置行维成员。 缺失列维，请重新设置列维成员。
            getView().showTipNotification(String.format(ResManager.loadKDString("缺失%1$s维，请重新设置%2$s维成员。", "MultiDimQueryAnalysisPlugin_58", "fi-bcm-formplugin"),s, s));
            return true;
        }
        String memIdName = isRow ? "rowdimid" : "columndimid";
        // Index i of rcDimAndMember must match index i of rcDimList, because the empty case names
        // the dimension from rcDimList.get(i). The first null or empty list ends the check.
        for (int i = 0; i < rcDimAndMember.length; i++) {
            if (null == rcDimAndMember[i]) {
                if (isNeedTips) {
                    getView().showTipNotification(ResManager.loadKDString("本次查询无多维数据，请切换方案或修改维度成员后重试。", "MultiDimQueryAnalysisPlugin_56", "fi-bcm-formplugin"));
                }
                return true;
            }

            if (rcDimAndMember[i].isEmpty()) {// 维度成员为空
                if (isNeedTips) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("维度“%s”没有找到有效成员，请重新设置。", "MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin"),
                            ((DynamicObject) rcDimList.get(i)).getDynamicObject(memIdName).getString("name")));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 多维分析取数入口
     *
     * @param rows
     * @param cols
     * @return
     */
    private  Map<String, Object>  queryData(DynamicObjectCollection rows, DynamicObjectCollection cols, boolean isMainTable) {
        List<IDNumberTreeNode>[] rowDimAndMember = new List[0], colDimAndMember = new List[0];
        // For the main table the filters come from the sheet headers, so rows and cols may be
        // null; otherwise a missing or empty member list returns an empty map without a tip.
        if (!isMainTable) {
            rowDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(rows, true, getModelId(), this.getPageCache(), this.getView());
            colDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(cols, false, getModelId(), this.getPageCache(), this.getView());

            if (checkRowColNotExitMember(rows, rowDimAndMember, false, true) || checkRowColNotExitMember(cols, colDimAndMember, false, false)) {
                return new HashMap<>(16);
            }
        }

        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

        List<String> dimNumberList = getDimNumberList(true);
        // 维度参数校验（不存在的维度成员）
        AtomicBoolean isBreak = new AtomicBoolean(false);
        // Stays 0 when Entity is not among the page dimensions.
        AtomicLong mainOrgId = new AtomicLong(0L);
        // forEach cannot break, so after the first missing member the flag makes every remaining
        // element return at once, and only one tip is shown.
        dimNumberList.forEach(e -> {
            if (isBreak.get()) {
                return;
            }

            DynamicObject dyo = (DynamicObject) getValue(e.toLowerCase(Locale.ENGLISH));
            if (dyo == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("维度“%s”没有找到有效成员，请重新设置。", "MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin"),
                        MemberReader.getDimNumberMapNameById(getModelId()).get(e)));
                isBreak.set(true);
                return;
            }

            String number = dyo.getString("number");
            queryInfo.addFilter(e, new String[] { number });
            if (DimTypesEnum.ENTITY.getNumber().equals(e)) {
                mainOrgId.set(dyo.getLong("id"));
                // A page Entity member whose number is "Entity" stops the query, and an empty map
                // is returned.
                if ("Entity".equals(number)) {
                    isBreak.set(true);
                }
            }
        });

        if (isBreak.get()) {
            return new HashMap<>(16);
        }

        if (isMainTable) {
            MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, getEffectiveSheet().getRowHeader(), false, null);
            MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, getEffectiveSheet().getColHeader(), false, null);
        } else {
            MDQADataQueryHelper.addRCFilterFromMember(queryInfo, rowDimAndMember);
            MDQADataQueryHelper.addRCFilterFromMember(queryInfo, colDimAndMember);
        }

        // After row and column filters are added, an Entity filter holding only "Entity" also
        // gives an empty result; only the first Entity filter item is checked.
        for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
            if (!DimTypesEnum.ENTITY.getNumber().equals(filterItem.getName())) {
                continue;
            }
            List<String> values = filterItem.getValues();
            if (values != null && values.size() == 1 && values.contains("Entity")) {
                return new HashMap<>(16);
            }
            break;
        }
        return DCQueryHelper.queryData(queryInfo, MemberReader.findModelNumberById(getModelId()), mainOrgId.get(), null, true);
    }

    /**
     * 无数据成员过滤开关是否打开
     *
     * @return
     */
    private boolean isOpenFliterNoDataMmeber() {
        Object value = this.getModel().getValue("filternodatamember");
        // Null or non-Boolean values count as off.
        return value instanceof Boolean && (boolean) value;
    }

    /**
     * 按查询数据过滤行列维中无数据的成员
     *
     * @param rowDimList 行维列表
     * @param colDimList 列维列表
     * @return 有数据的行、列成员编码
     */
    private Pair<Set<String>, Set<String>> firstFilterRCMember(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
        // 首先，清理维度成员缓存
        AnalyticsDimMemService.clearRowColMemberThreadCache();
        Map<String, Object> data = queryData(rowDimList, colDimList, false);
        Map<String, Set<String>> exitDataMap = new HashMap<>(16);
        // getExitDataDimMembers fills these sets; when the query returns nothing they stay empty,
        // and the caller's build then returns 0.
        Set<String> rowMemNums = new HashSet<>(16), colMemNums = new HashSet<>(16);
        List<String> rowDims = new ArrayList<>(16), colDims = new ArrayList<>(16);
        if (data != null && !data.isEmpty()) {
            AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
            for (DynamicObject obj : rowDimList) {// 行维
                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowDims.add(dim.getString("number"));
            }

            for (DynamicObject obj : colDimList) {// 列维
                DynamicObject dim = obj.getDynamicObject("columndimid");
                colDims.add(dim.getString("number"));
            }

            exitDataMap = MDQADataQueryHelper.getExitDataDimMembers(data, rowDims, colDims, rowMemNums, colMemNums);
        }

        AnalyticsDimMemService service = AnalyticsDimMemService.getAnalyticsDimMemService();
        // 获取维度成员信息
        List<IDNumberTreeNode>[] rowDimAndMember = service.getAllDimMemberInfo(rowDimList, true, getModelId(), this.getPageCache(), this.getView());
        List<IDNumberTreeNode>[] colDimAndMember = service.getAllDimMemberInfo(colDimList, false, getModelId(), this.getPageCache(), this.getView());

        // 有效数据交集
        service.filterNoDataRCMember(exitDataMap, rowDimAndMember, true);
        service.filterNoDataRCMember(exitDataMap, colDimAndMember, false);


        return new Pair<>(rowMemNums, colMemNums);
    }

    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, this::cellSelectEvent);
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueBeforeEvent);
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueAfterEvent);
    }

    /**
     * @return 快捷键删除把锁定单元格删除后，是否需要发送回写请求。true发送，false不发送。
     */
    @Override
    public boolean isDeleteLockedSendRequest() {
        return true;
    }

    private void updateValueBeforeEvent(NotifyEvent event) {
        Cell cell = (Cell) event.getSource();
        Sheet sheet = this.getEffectiveSheet();
        int row = cell.getRow();
        int col = cell.getCol();
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(row, col, sheet)) {
            boolean isTxtType = false;
            DataTypeEnum cellDataType = getCellDataType(sheet, row, col);
            isTxtType = DataTypeEnum.TXT == cellDataType;
            Variant val = new Variant(event.getParam());
            // Text cells keep the string form and pass it on as the checked value; a null value
            // matches neither branch and goes through unchanged.
            if (isTxtType && !val.isNull()) {
                String value = String.valueOf(val.getValue());
                cell.setValue(value);
                event.setCheckParam(value);
            } else if (!val.isNull() && !val.isNumber()) {
                event.setCancel(true);
                cell.setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(row, col, null)));
                // unNumTip is never reset here, so the tip appears at most once per plugin
                // instance.
                if (!unNumTip) {
                    unNumTip = true;
                    String message = ResManager.loadKDString("不支持填入非数值内容。", "MultiDimQueryAnalysisPlugin_42", "fi-bcm-formplugin");
                    getView().showTipNotification(message);
                }
            }

        }
    }

}
