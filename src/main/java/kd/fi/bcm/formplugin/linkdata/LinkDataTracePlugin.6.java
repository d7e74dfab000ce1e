package kd.fi.bcm.formplugin.linkdata;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.linkdata.VisibleScopeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeBuilder;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeNode;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

/**
 * 穿透插件 ，左侧树，右侧操作区
 *
 * */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {
    private static final Set<String> SPECIAL_DIM = new HashSet<>(Arrays.asList(
            DimEntityNumEnum.ENTITY.getNumber(),
            DimEntityNumEnum.PROCESS.getNumber(),
            DimEntityNumEnum.CURRENCY.getNumber()));//特殊维度

    /**
     * Builds one list per header dimension. The expanded position gets the visible children and
     * every other position keeps its current single member. Returns null when there are no
     * children. A member that cannot be found is skipped, so the result can be shorter than
     * dimNums.
     */
    private List<List<DataTraceNode>> addCommonNodes(int r, int c, Tuple<HeadObject, String, Boolean> tuple, HeadObject headObject, boolean isRow, List<String> dimNums, Map<String, Object> memberMap) {
        List<List<DataTraceNode>> result = null;
        // In a row header the column picks the dimension; in a column header the row does.
        int index = isRow ? c : r;
        List<DataTraceNode> idNumberTreeNodes = getShowChildren(r, c, memberMap, isRow, tuple.p2);
        if (!idNumberTreeNodes.isEmpty()) {
            result = new ArrayList<>(dimNums.size());
            for (int i = 0; i < dimNums.size(); i++) {
                if (i == index) {
                    result.add(idNumberTreeNodes);
                } else {
                    String dimNum = dimNums.get(i);
                    Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                            MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
                    if (node != null) {
                        result.add(Collections.singletonList(getDataTraceNode(node)));
                    }
                }
            }
        }
        return result;
    }

    private List<DataTraceNode> getShowChildren(int r, int c, Map<String, Object> memberMap, boolean isShowRow, String dimNum) {
        long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // A member found by id with no children is looked up again by model, dimension and number,
        // and that node's children are used instead.
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        List<IDNumberTreeNode> childs = node.getChildren();
        // Children whose aggregation operator is SKIP are never shown. The rest follow dSeq order.
        childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt())).collect(Collectors.toList());
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        return childs.stream()
                .map(this::getDataTraceNode)
                .collect(Collectors.toList());
    }

    private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<List<DataTraceNode>> dimAndMember, SpreadEasyInvoker invoker, boolean isRow) {
        int start, dimIdx;
        if (isRow) {
            start = r;
            dimIdx = c;
        } else {
            start = c;
            dimIdx = r;
        }
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        String dimNum = dimNums.get(dimIdx);
        HeadObject headObject = header.get(start, true);
        Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
        String openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
        // New header objects start right after the expanded one. isLoadAll is false so the
        // existing header is not cleared, and the expanded member's cellFlag is stamped on each
        // new member as openParent.
        int i = buildRowColHeader(sheet, dimAndMember, isRow, start + 1, false, openParent);
        // The value refresh covers start+1 through end inclusive, so end = start + i touches
        // exactly the i new objects: start 5 and i 3 give 6, 7 and 8.
        setRowOrColHeaderValue(invoker, sheet, start, start + i, getShowType(), isRow);
        if (isRow) {
            MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
        }
    }

    /**
     * 构建行头或列头
     *
     * @param sheet        表
     * @param dimAndMember 维度成员
     * @param isRow        是否是行
     * @param start        开始位置
     * @param isLoadAll    是否加载所有（为真时先清空表头）
     * @param openParent   展开的父级标识
     * @return 新增的表头对象数
     */
    private int buildRowColHeader(Sheet sheet, List<List<DataTraceNode>> dimAndMember, boolean isRow, int start, boolean isLoadAll, String openParent) {
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        if (isLoadAll) {
            header.clear();
        }
        int idx = 0;
        for (List<DataTraceNode> numberTreeNodes : dimAndMember) {
            HeadObject headObject = header.get(idx + start, true);
            for (DataTraceNode node : numberTreeNodes) {
                String dimNum = node.getDimNumber();
                headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(getIDNumberTreeNode(node), Collections.emptyMap()));
                // openParent is set only on incremental expansion and only when it is non-empty.
                if (!isLoadAll &&  org.apache.commons.lang3.StringUtils.isNotEmpty(openParent)) {
                    headObject.getSingleDimMember(dimNum).put("openParent", openParent);
                }
            }
            idx++;
        }
        // Counts every outer entry, including empty ones, so callers can size the refreshed range.
        return dimAndMember.size();
    }

    private void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, String showType, boolean isRow) {
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (dimNums.contains(SysDimensionEnum.Entity.getNumber())) {
            List<HeadObject> headObjects = header.getObjects();

            for (int i = start + 1; i <= end; ++i) {
                HeadObject headObject = headObjects.get(i);
                // The index must be set before setCellValue, which uses it as the cell position.
                headObject.setIndex(i);
                setCellValue(invoker, sheet, showType, isRow, dimNums, headObject);
                Map<String, Object> entityMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber());
                Map<String, Object> processMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Process.getNumber());
                Map<String, Object> currencyMap = (Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Currency.getNumber());
                //刷新主体组合格式
                if (isRefreshHead()) {
                    // Assumes every header object that carries Entity also has Process and
                    // Currency members; a missing one throws here.
                    boolean canUnfold = isUnfold((String) entityMap.get("number"), (String) processMap.get("number"), (String) currencyMap.get("number"));
                    // The entity marker is written to column 0 of the object's row for a row
                    // header, or row 0 of its column for a column header.
                    int row = isRow ? headObject.getIndex() : 0;
                    int col = isRow ? 0 : headObject.getIndex();
                    Cell cell = sheet.getCell(row, col);
                    //需添加是否包含下父符号
                    boolean shouldFilter = (boolean) getModel().getValue("iscontainson");
                    boolean existData = true;
                    // Without the cached OLAP result, or when "iscontainson" is set, existData
                    // stays true and only canUnfold decides the marker.
                    if (!shouldFilter && ThreadCache.get("olapDataCache") != null) {//只取数据,不进行过滤时的优化
                        Map<String, Object> result = (Map<String, Object>) ThreadCache.get("olapDataCache");
                        existData = checkExistEntityData(result
                                , MemberReader.findEntityMemberById(getModelId(), Long.parseLong(entityMap.get("id").toString()))
                                , (String) processMap.get("number")
                                , (String) currencyMap.get("number")
                                ,  isRow);
                    }
                    // The arrow appears only when the entity can unfold and has data. isleaf is
                    // stored as the inverse so later renders agree with the marker.
                    boolean add = existData && canUnfold;
                    String newValue = add ? "\u25b6 " + cell.getValue() : " " + cell.getValue();
                    ((Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("msv", newValue);
                    ((Map<String, Object>) headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("isleaf", !add);
                    cell.setValue(newValue);
                    invoker.updataValue(row, col, newValue);
                }
            }

        } else {
            header.iteratorObjects(start + 1, end, e -> setCellValue(invoker, sheet, showType, isRow, dimNums, e));

        }
    }

    /**
     * 设置单元格的值
     *
     * @param invoker  前端操作类
     * @param sheet    表
     * @param showType 显示类型
     * @param isRow    是否是行
     * @param dimNums  每个headObject的维度
     * @param e        当前的headObject
     */
    private void setCellValue(SpreadEasyInvoker invoker, Sheet sheet, String showType, boolean isRow, List<String> dimNums, HeadObject e) {
        // Dimension i maps to column i in a row header and row i in a column header; the object's
        // index is the other coordinate. Both the client and the server sheet are updated, and
        // changeVal is cleared so these writes do not count as edits.
        for (int i = 0; i < dimNums.size(); i++) {
            String showValue = getShowValue(e, showType, dimNums.get(i));
            invoker.updataValue(isRow ? e.getIndex() : i, isRow ? i : e.getIndex(), showValue);
            Cell cell = sheet.getCell(isRow ? e.getIndex() : i, isRow ? i : e.getIndex());
            cell.setValue(showValue);
            cell.setChangeVal(false);
        }
    }

    /**
     * Everything up to and including the last space of the cached msv is kept as the prefix. With
     * no space, or only a leading one, the prefix is empty: "▶ 1001" keeps "▶ ", while " 1001"
     * keeps "".
     */
    public String getShowValue(HeadObject headObject, String showType, String dimNum) {
        Map<String, Object> map = (Map<String, Object>) headObject.getAllMemberMap().get(dimNum);
        if (map.isEmpty()) return "";
        String displayContent = map.getOrDefault("msv", "").toString();
        int lasted = displayContent.lastIndexOf(" ");
        if (lasted > 0) {
            displayContent = displayContent.substring(0, lasted + 1);
        } else {
            displayContent = "";
        }
        // Only non-special dimensions get a marker from isleaf here, and isleaf defaults to true,
        // so they get a space unless marked non-leaf. Process and currency always get a plain
        // space. Entity gets neither, because setRowOrColHeaderValue writes its own marker.
        if (!SPECIAL_DIM.contains(dimNum) && isRefreshHead()) {
            if (!(boolean) map.getOrDefault("isleaf", true)) {
                displayContent = "\u25b6 " + displayContent;
            } else {
                displayContent = " " + displayContent;
            }
        } else if (dimNum.equals(DimEntityNumEnum.PROCESS.getNumber()) || dimNum.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
            displayContent = " " + displayContent;
        }
        // When msv exists and the show type has not changed, the cached msv is returned as is and
        // the prefix rebuilt above is discarded.
        if (map.get("msv") != null && showType.equals(map.get("showType"))) return (String) map.get("msv");
        map.put("showType", showType);
        // The show type is compared ignoring case. btn_number shows the number, btn_name shows
        // memName, and any other value shows both, e.g. "1001|Cash".
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent += map.getOrDefault("number", "");
        } else if ("btn_name".equalsIgnoreCase(showType)) {
            displayContent += map.getOrDefault("memName", "");
        } else {
            displayContent += map.getOrDefault("number", "") + "|" + map.getOrDefault("memName", "");
        }
        map.put("msv", displayContent);
        return displayContent;
    }

    private void setModelAndCsl() {
        // The "model" parameter must be present as a long. A Long schemeId is used directly.
        // Otherwise the scheme is taken from the org's entity member cslscheme number, and
        // cslscheme is left unchanged if no matching bcm_cslscheme row exists.
        long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
        if (getView().getFormShowParameter().getCustomParam("schemeId") instanceof Long) {
            getModel().setValue("cslscheme", getView().getFormShowParameter().getCustomParam("schemeId"));
        } else {
            Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
            String schemeNum = (String) entityNode.getProperty("cslscheme");
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
            qfBuilder.add("number", "=", schemeNum);
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qfBuilder.toArray());
            if (scheme != null) {
                getModel().setValue("cslscheme", scheme.getLong("id"));
            }
        }
        getModel().setValue("model", modelId);
    }

    private void buildSpreadHead() {
        Sheet sheet = getEffectiveSheet();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        List<String> rowDims = getRowAdnColDims(true);
        List<List<String>> rows = getRowsAndCols(true);
        List<String> colDims = getRowAdnColDims(false);
        List<List<String>> cols = getRowsAndCols(false);
        List<Map<String, Object>> rowColValues = new ArrayList<>(10);
        buildRowAndColHeader(rowDims, colDims, rows, cols, rowColValues);
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), getSpreadKey());
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), getSpreadKey());
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), Lists.newArrayList(rowColValues));
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // Column-header rows 0 to colDims.size() are 34 high and data rows are 25. The corner span
        // covers colDims.size() rows by rowDims.size() columns.
        MultiDimQAStyleService.setRowsHeight(invoker, 0, colDims.size(), 34);
        MultiDimQAStyleService.setRowsHeight(invoker, colDims.size(), colDims.size() + rows.size(), 25);
        invoker.setSpan(0, 0, colDims.size(), rowDims.size());
        MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDims.size());
        MultiDimQAStyleService.setFrozen(invoker, sheet);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);
        SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet, getRowAdnColDims(true), getRowAdnColDims(false), new ArrayList<>(2));
        //查询数据
        Map<String, Object> result = OlapServiceHelper.queryData(queryInfo, modelNum);
        // Data rows start below the column-header rows. With 2 column dims and 5 rows, rows 2 to 6
        // inclusive are filled.
        List<Map<String, Object>> cellVals = updateCellValues(result, sheet, colDims.size(), colDims.size() + rows.size() - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), getSpreadKey(), sheet, cellVals);
        dealNoPermData();
        if (isShowDataSourceTag()) {
            setCornerMark();
        }
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0,
                sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(),
                ResManager.loadKDString("底稿式追溯", "LinkDataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
        // Cached last so the stored model includes all header, data and style changes above.
        cacheSpreadModel();
    }

    private void initLeftTree() {
        // 1.初始化数据
        DynamicObjectCollection doc;
        QFilter modelQf = new QFilter("model", "=", getModelId());
        // Model admins see every scheme of the model. Other users see their own schemes, schemes
        // visible to everyone, those with permission class "2" or "3", and the preset scheme.
        if (MemberPermHelper.isModelAdmin(getModelId())) {
            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime", new QFilter[] {modelQf},
                    "seqnum");
        } else {
            QFilter scopeQf =
                    new QFilter("creator", "=", RequestContext.get().getCurrUserId());
            scopeQf.or("visiblescope", "=", VisibleScopeEnum.EVERY_ONE.getScopeType());
            // 当前页面权限标识
            String entityNumber = "bcm_datatracescheme";
            ArrayListMultimap<String, Long> permissionMap =
                    PermClassEntityHelper.getPermissionMap(entityNumber, String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> hasPermIds = permissionMap.get("2");
            hasPermIds.addAll(permissionMap.get("3"));
            scopeQf.or("id", "in", hasPermIds);

            // 增加预置穿透方案
            QFilter preSchemeQf = new QFilter("number", "=", "preScheme");
            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime",
                    new QFilter[] {modelQf, scopeQf.or(preSchemeQf)},
                    "seqnum");
        }
        // 2.构建树
        AbstractTreeNode root = DataTraceSchemeTreeBuilder.buildSchemeTree(doc);
        TreeView tree = (TreeView) this.getControl("schemetree");
        // Cleared before rebuilding so repeated calls do not duplicate nodes.
        tree.deleteAllNodes();
        buildLeftTree(root);
    }

    private void buildLeftTree(AbstractTreeNode root) {
        TreeView tree = (TreeView) this.getControl("schemetree");
        if (root == null || root.getChildren() == null) {
            return;
        }
        // 绑定第一层
        TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel(root);
        TreeNode nodeRoot = treeModel.buildEntryTree(tree);
        nodeRoot.iterate(0, v -> {
            v.setIsOpened(true);
        });
        cacheNodeSeqAndSetIcon(nodeRoot, root);

        // 判断是否有focusNodeId
        String focusNodeId = this.getPageCache().get("treeFocusNodeId");
        // A cached focus node is reused only if it still exists in the rebuilt tree, searched to
        // depth 999.
        if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
            // The first default non-preset scheme wins and stops the search. preScheme is only
            // remembered as a fallback. With neither, the focus id stays empty.
            for (Object c : root.getChildren()) {
                DataTraceSchemeTreeNode child = (DataTraceSchemeTreeNode) c;
                if ("preScheme".equals(child.getNumber())) {
                    focusNodeId = child.getId();
                } else if (child.isDefault() && !"preScheme".equals(child.getNumber())) {
                    focusNodeId = child.getId();
                    break;
                }
            }
            this.getPageCache().put("treeFocusNodeId", focusNodeId);
        }
        TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
        tree.focusNode(node);
    }

    private void cacheNodeSeqAndSetIcon(TreeNode treeNode, AbstractTreeNode bcmTreeNode) {
        if (!bcmTreeNode.getChildren().isEmpty()) {
            LinkedList<String> nodeSeqList = new LinkedList<>();
            boolean hasDefault = false;// 是否有默认方案
            for (int i = 0; i < bcmTreeNode.getChildren().size(); i++) {
                DataTraceSchemeTreeNode childNode = (DataTraceSchemeTreeNode) bcmTreeNode.getChildren().get(i);
                nodeSeqList.add(childNode.getId());
                TreeNode node;
                if (childNode.isDefault() && !"preScheme".equals(childNode.getNumber())) {
                    TreeNode defaultNode = treeNode.getTreeNode(childNode.getId());
                    defaultNode.setIcon("kdfont kdfont-shoucangxuanzhong");
                    hasDefault = true;
                } else {
                    node = treeNode.getTreeNode(childNode.getId());
                    node.setIcon("kdfont kdfont-shoucang");
                }
            }
            // The icon fallback marks the first child even when focus fell back to preScheme.
            if (!hasDefault && !treeNode.getChildren().isEmpty()) {
                ((TreeNode) treeNode.getChildren().get(0)).setIcon("kdfont kdfont-shoucangxuanzhong");// 无默认方案时，第一个节点标记为默认
            }
            // Child ids are stored in display order for later reordering.
            this.getView().getPageCache().put("schemeSortCache", ObjectSerialUtil.toByteSerialized(nodeSeqList));
        }
    }


    private SelectCommandInfo getInitSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims, List<List<String>> rows, List<List<String>> cols) {
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        // Keyed by dimension, so a dimension on both axes gets a single filter with the union of
        // its members.
        Map<String, Set<String>> listMap = new HashMap<>(16);
        getFilterList(rowDims, rows, listMap);
        getFilterList(colDims, cols, listMap);
        listMap.forEach((key, val) -> {
            queryInfo.addFilter(key, val.toArray(new String[0]));
        });
        return queryInfo;
    }
}
