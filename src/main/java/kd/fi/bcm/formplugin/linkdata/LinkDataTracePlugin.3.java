package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.HeadObject;

/**
 * Page plugin for worksheet-style tracing of linked data: opens the detail-source form for one
 * cell and expands or collapses header members on double-click.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {


    public void linkDetail() {
        SpreadSelector selector = getSpreadSelector();
        Sheet sheet = getEffectiveSheet();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Only one cell may be selected, so the selection must start and end on the same row and
        // column.
        if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
            getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "LinkDataTracePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Cell cell = sheet.getCell(r, c);
        Map<String, Pair<Long, String>> pageDimMap = this.getPageAndHideDimMapNow();
        Map<String, Pair<Long, String>> cellInfo = this.getCelInfo(sheet, pageDimMap, r, c);
        if (this.showTips(cellInfo)) {
            return;
        }
        Map<String, Object> params = new HashMap(16);
        params.put("model", this.getModelId());
        params.put("redata", cell.getValue());
        // Dimension numbers from the cell are added as their own keys next to "model" and
        // "redata".
        params.putAll(cellInfo);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_sourcedetail");
        parameter.setCustomParams(params);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), parameter);
        parameter.setCaption(ResManager.loadKDString("底稿式追溯：联查明细来源。", "LinkDataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(parameter);
    }

    /**
     * Builds the dimension-to-member map for one cell. Row members go in first, then column
     * members, then page and hidden members. A later put replaces an earlier one, so page and
     * hidden members win over column members, and column members win over row members. If either
     * header has no object at that index, the map is returned empty.
     */
    private Map<String, Pair<Long, String>> getCelInfo(Sheet sheet, Map<String, Pair<Long, String>> pageDimMap, int r, int c) {
        Map<String, Pair<Long, String>> cellInfo = new LinkedHashMap<>();
        HeadObject rowHead = sheet.getRowHeader().get(r, false);
        HeadObject colHead = sheet.getColHeader().get(c, false);
        if (rowHead == null || colHead == null) {
            return cellInfo;
        }
        for (Map.Entry<String, Map<String, Object>> entry : rowHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        for (Map.Entry<String, Map<String, Object>> entry : colHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        cellInfo.putAll(pageDimMap);
        return cellInfo;
    }

    /**
     * Returns true when the trace must stop, after a tip has been shown. An empty map means the
     * cell is not a data cell. Otherwise at least one member outside the entity dimension must be
     * stored as DYNAMIC. A map that holds only the entity dimension therefore stops too.
     */
    private boolean showTips(Map<String, Pair<Long, String>> cellInfo) {
        boolean isBreak = false;
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        if (!cellInfo.isEmpty()) {
            boolean isDynamic = false;
            for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
                if (DimEntityNumEnum.ENTITY.getNumber().equals(entry.getKey())) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberById(
                        this.getModelId(),
                        MemberReader.getEntityNumberByDim(modelNum, entry.getKey()),
                        entry.getValue().p1);
                if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    isDynamic = true;
                    break;
                }
            }
            if (!isDynamic) {
                isBreak = true;
                this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持动态计算的维度组合。", "LinkDataTracePlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            isBreak = true;
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。", "LinkDataTracePlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        return isBreak;
    }

    /**
     * Only dimensions whose F7 field exists on this form and currently holds a DynamicObject are
     * included. Unset fields are skipped.
     */
    private Map<String, Pair<Long, String>> getPageAndHideDimMapNow() {
        Map<String, Pair<Long, String>> pageDimMap = new LinkedHashMap<>();
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(modelNum, entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = this.getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    pageDimMap.put(entry.getKey(), Pair.onePair(((DynamicObject) value).getLong("id"), ((DynamicObject) value).getString("number")));
                }
            }
        }
        return pageDimMap;
    }

    /**
     * Computed once per thread under "pageDimIsLeaf". It is true when there are no page
     * dimensions, and also when every page member is a leaf.
     */
    private boolean pageDimIsLeaf() {
        return (Boolean) ThreadCache.get("pageDimIsLeaf", () -> {
            Map<String, Pair<Long, String>> dimMap = getPageAndHideDimMapNow();
            String modelNumber = getModelNumber();
            for (Map.Entry<String, Pair<Long, String>> entry : dimMap.entrySet()) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, MemberReader.getEntityNumberByDim(modelNumber, entry.getKey()), entry.getValue().p1);
                if (!node.isLeaf()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Acts only on a non-leaf member or a cell that shows an expand or collapse marker. A missing
     * "isleaf" counts as a leaf. pair.p2 tells a row header from a column header.
     */
    private void doubleClickRowColHeaderCell(int r, int c) {
        Sheet sheet = this.getEffectiveSheet();
        Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
        Map<String, Object> memberMap = pair.p1;
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!memberMap.getOrDefault("isleaf", "true").toString().equals(String.valueOf(true)) || showValue.toString().contains("▶ ") || showValue.toString().contains("▽ ")) {
            if (pair.p2.booleanValue()) {
                if (showValue.toString().startsWith("▶ ")) {
                    // -8888 marks an expansion the user asked for, so a "no data" tip is shown and
                    // the parent open count is updated.
                    this.expandRowOrColDimMems(sheet, r, c, true, -8888, memberMap, true);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(
                            new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                            memberMap, r, c, sheet, true, "▶ ", "▽ ");
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                }
            } else {
                if (showValue.toString().startsWith("▶ ")) {
                    this.expandRowOrColDimMems(sheet, r, c, true, -8888, memberMap, false);
                } else {
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(
                            new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                            memberMap, r, c, sheet, false, "▶ ", "▽ ");
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                }
            }
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
            invoker.setBatch(true);
            MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
            MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
            // The whole sheet is locked first, and then data cells get their own lock state.
            // Running these in the other order would lock the data cells again.
            SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), this.getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
            MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, this.getModelId());
            invoker.startToInvoke();
            // The column header takes as many rows as it has dimensions, so data starts after that
            // many rows.
            this.refreshSpreadData(sheet.getColHeader().getDimNums().size(), sheet.getMaxRowCount());
        }
    }

    /**
     * Returns how many rows or columns were inserted, and 0 when nothing could be expanded. x is a
     * sentinel: -8888 shows the tip, and -8888 or -9999 updates the parent open count.
     */
    private int expandRowOrColDimMems(Sheet sheet, int r, int c, boolean updateParent, int x, Map<String, Object> memberMap, boolean isRow) {
        int current;
        Header header = sheet.getHeader(isRow);
        int dimSize = header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        String value = (String) MDQADataQueryHelper.getValue(memberMap, "msv", "");
        String dim = (String) Objects.requireNonNull(MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet)).p2;
        List<List<DataTraceNode>> dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c, x);
        // An empty child list stops here unless the dimension is intercompany. The intercompany
        // dimension still goes through the data filter.
        if (dimAndMember.isEmpty() && !DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dim)) {
            memberMap.put("openCount", 0);
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
            // Records that at least one node could not be expanded for lack of data.
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }
        // This returns null when the thread holds no "olapDataCache", which counts as zero
        // members.
        dimAndMember = this.filterNoDataDimMember(dimAndMember, memberMap, isRow, r, c);
        current = dimAndMember != null && !dimAndMember.isEmpty() ? dimAndMember.size() : 0;
        if (current == 0) {
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
            ThreadCache.put("existNoDataMergeNode", true);
            return 0;
        }
        int insertCount = this.insertSpaceRowOrCol(this.getClientViewProxy(), this.getSpreadKey(), dimAndMember, r, c, sheet, isRow);
        // The marker is switched from expand to collapse in the member map, the sheet cell and the
        // client, so all three stay in step.
        String newCellValue = value.replace("▶ ", "▽ ");
        memberMap.put("msv", newCellValue);
        memberMap.put("openCount", insertCount);
        sheet.getCell(r, c).setValue(newCellValue);
        invoker.updataValue(r, c, newCellValue);
        invoker.setBatch(true);
        this.addNewRowOrColHeaderObj(r, c, sheet, dimAndMember, invoker, isRow);
        if (updateParent) {
            int ctIndex = isRow ? r : c;
            if (x == -9999 || x == -8888) {
                int count = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
                MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, count, true, ctIndex);
            }
        }
        if (isRow) {
            // Row headers take the first dimSize columns. New rows get a gray header and cleared
            // styles across the remaining data columns.
            MultiDimQAStyleService.setCellBackColor(invoker, r + 1, 0, insertCount, dimSize, "#D9D9D9", false);
            invoker.clearCellsStyle(r + 1, dimSize, insertCount, sheet.getMaxColHeaderSize() - dimSize);
        } else {
            List<Integer> colIndexs = new ArrayList<>(16);
            for (int i = 0; i < insertCount; i++) {
                colIndexs.add(i + c + 1);
            }
            // For new columns, the header rows 0 to dimSize-1 are grayed, for example dimSize 2
            // and c 5 gray rows 0 to 1 of columns 6 onward.
            invoker.setColumnsWidth(colIndexs, 150);
            MultiDimQAStyleService.setCellBackColor(invoker, 0, c + 1, dimSize, insertCount, "#D9D9D9", false);
            invoker.clearCellsStyle(dimSize, c + 1, sheet.getMaxRowHeaderSize() - dimSize, insertCount);
        }
        invoker.startToInvoke();
        return insertCount;
    }

    private List<List<DataTraceNode>> filterNoDataDimMember(List<List<DataTraceNode>> dimAndMember, Map<String, Object> memberMap, boolean isRow, int r, int c) {
        Map<String, Object> result = (Map<String, Object>) ThreadCache.get("olapDataCache");
        if (result == null) {
            return null;
        }
        return this.doFilter(dimAndMember, memberMap, isRow, r, c, result);
    }
}
