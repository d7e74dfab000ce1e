package kd.fi.bcm.formplugin.linkdata;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    /**
     * Sets or clears a corner mark per cell showing its data source number, and binds J1 cells to
     * the adjustment form.
     */
    private void addOrDelCorner(List<Map<String, Object>> sourceValues, boolean isAdd) {
        List<Map<String, Object>> parameters = new ArrayList<>(1);

        List<Map<String, Object>> hyperCells = new ArrayList<>(10);
        for (Map<String, Object> cellValue : sourceValues) {
            // Each cell gets its own 1x1 range, and all marks go to the client in one
            // setCornerMark call.
            Map<String, Object> range = new HashMap<>(4);
            // Missing row or column keys default to 0; a non-numeric value throws
            // NumberFormatException.
            int row = Integer.parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.R.k(), "0").toString());
            int col = Integer.parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.C.k(), "0").toString());
            List<Map<String, Object>> ranges = new ArrayList<>(sourceValues.size());

            range.put("r", row);
            range.put("c", col);
            range.put("rc", 1);
            range.put("cc", 1);
            ranges.add(range);

            Map<String, Object> parameter = new HashMap<>(6);
            parameter.put("range", ranges.toArray());
            // When removing marks, or when the cell has no value, vi is false and the text is
            // empty, so the mark on that cell is cleared.
            boolean isNewAdd = isAdd && cellValue.get("v") != null && StringUtils.isNotEmpty(cellValue.toString());
            parameter.put("vi", isNewAdd);
            parameter.put("text", isNewAdd ? OlapSourceEnum.getNumber(cellValue.get(SpreadProperties.UpdataValueMethod.V.k())) : "");
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[]{3});
            parameters.add(parameter);

            // Only cells whose source is J1 become hyperlinks to openAdjustForm, and only when
            // adding.
            if (isAdd && OlapSourceEnum.J1.getNumber().equals(OlapSourceEnum.getNumber(cellValue.get(SpreadProperties.UpdataValueMethod.V.k())))){
                hyperCells.add(range);
            }
        }

        SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCornerMark", getSpreadKey(), parameters.toArray());

        if (!hyperCells.isEmpty()) {
            new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).setHyperLinkCellSimple(hyperCells, "openAdjustForm");
        }
    }


    // 将流程过滤条件中的EIRpt/ERAdj替换为IRpt/RAdj
    private void changeSQLBuilder(SQLBuilder sql){
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (Pair<String, String[]> filter : filters) {
            // The Process filter array is changed in place and then written back through
            // replaceOrAddFilter.
            if ("Process".equals(filter.p1)) {
                String[] member = filter.p2;
                for (int i = 0; i < member.length; i++) {
                    if ("EIRpt".equals(member[i])){
                        member[i] = "IRpt";
                    } else if ("ERAdj".equals(member[i])) {
                        member[i] = "RAdj";
                    }
                }
                sql.replaceOrAddFilter("Process", member);
            }
        }
    }

    private boolean isShowDataSourceTag() {
        boolean flag = Boolean.FALSE;
        // The checkbox is only read when the model's measure has the source field; otherwise the
        // result is false.
        if (OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(getModelId()), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            flag = (Boolean) getModel().getValue("isdatasourcetag");
        }
        return flag;
    }

    /**
     * Inserts one row or column per combination at the clicked position, in the server sheet and
     * on the client, and returns how many were inserted.
     */
    private int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, List<List<DataTraceNode>> dimAndMember, int r, int c, Sheet sheet, boolean isH) {
        int totalSize = dimAndMember.size();
        Header header = sheet.getHeader(isH);
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap<>(16);

        int index = isH ? r : c;
        // The client inserts starting after the clicked row or column (index+1). This matches the
        // server header, which keeps its members at index with the blank entries after them.
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        //先保存插入位置的维度值对象，插入行列结束后再写回原位置
        HeadObject headObject = header.get(index, false);
        for (int j = 0; j < totalSize; j++) {
            if (isH) {
                sheet.insertRow(r);
            } else {
                sheet.insertColumn(c);
            }
        }
        // Each insertion at the same index pushes the original header object down by one, so after
        // N inserts it sits at index+N. It is written back to index and a blank one is placed at
        // index+N. Example: index 5 with 3 combinations moves it to 8, then 5 gets it back and 8
        // gets the blank.
        header.getObjects().set(index, headObject);
        header.getObjects().set(index + totalSize, new HeadObject());
        map.put("data", rangeList);

        header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        if (isH) {
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
        } else {
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();
        return totalSize;
    }

    /**
     * 获取行或者列的节点组合，线程缓存中没有olap数据时，按展开层次查询数据并放入缓存
     *
     * @param sheet
     * @param r
     * @param c
     * @param x     x=-8888 只展开一层，x=-9999 不限制层次，其他值展开x+1层
     * @return
     */
    public List<List<DataTraceNode>> getRowColIDNumberTreeNodes(Sheet sheet, int r, int c, int x) {
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        // Returns null when the cell has no head object tuple, and an empty list when the head
        // object is null.
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.p1;
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        if (headObject != null) {
            boolean isRow = tuple.p3;
            Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            if (DimEntityNumEnum.ENTITY.getNumber().equals(tuple.p2)) {
                Map<String, Object> processMap = headObject.getSingleDimMember(DimEntityNumEnum.PROCESS.getNumber());
                Map<String, Object> currencyMap = headObject.getSingleDimMember(DimEntityNumEnum.CURRENCY.getNumber());
                Map<String, Object> entityMap = headObject.getSingleDimMember(DimEntityNumEnum.ENTITY.getNumber());
                IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelNum, Long.valueOf(Long.parseLong(entityMap.get("id").toString())));
                res = getNextLevelByScheme(getDataTraceNode(entityNode), processMap.getOrDefault("number", "").toString(), currencyMap.getOrDefault("number", "").toString());
            } else if (!DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                // A null result from addCommonNodes leaves res empty.
                List<List<DataTraceNode>> result = addCommonNodes(r, c, tuple, headObject, isRow, dimNums, memberMap);
                if (result != null) {
                    // 对各维度成员做笛卡尔积
                    descartes(result, res, 0, new ArrayList<>());
                }
            }
            // The OLAP query runs at most once per thread. Later calls in the same thread reuse
            // the cached map, so x only affects the first call.
            if (ThreadCache.get("olapDataCache") == null) {
                // 用于获取olap数据缓存对象
                List<List<DataTraceNode>> all = new ArrayList<>(res);
                // x=-8888 expands one level, x=-9999 uses 999 levels as an effective no-limit, and
                // any other x expands x+1 levels. For example, x=2 gives 3 levels below the
                // clicked combinations.
                if (x == -8888) {
                    addXDims(all, 1, tuple.p2, res);
                } else if (x == -9999) {
                    addXDims(all, 999, tuple.p2, res);
                } else {
                    addXDims(all, x + 1, tuple.p2, res);
                }
                Map<String, Object> result;
                if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                    SQLBuilder queryInfo = getAllSelectCommandInfo(tuple, sheet, getRowAdnColDims(true), getRowAdnColDims(false), all);
                    MDResultSet mdResult = OlapServiceHelper.queryData(queryInfo, false);
                    // A null result still caches an empty map, so the query is not repeated in
                    // this thread. Map keys join the select fields with "|".
                    result = mdResult == null ? new HashMap<>(16) : mdResult.asMap("|", Lists.newArrayList(queryInfo.getSelectField()));
                } else {
                    SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet, getRowAdnColDims(true), getRowAdnColDims(false), all);
                    result = OlapServiceHelper.queryData(queryInfo, MemberReader.findModelNumberById(Long.valueOf(getModelId())));
                }
                ThreadCache.put("olapDataCache", result);
            }
        }
        return res;
    }

    /**
     * Query over all row and column dimensions for the money measure. Filters merge the page, the
     * row and column headers and every traced combination, so a single query covers all expanded
     * levels.
     */
    private SelectCommandInfo getAllSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims, List<List<DataTraceNode>> all) {
        // 获取olap查询字段，由行列维度组成
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        addRowAndColFilter(sheet, listMap);
        for (List<DataTraceNode> nodes : all) {
            for (DataTraceNode node : nodes) {
                listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                String number = node.getNumber();
                if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                    // Only the switched process number goes into the set; the repeated add on the
                    // next line is ignored by the set.
                    number = switchProcess(number);
                    listMap.get(node.getDimNumber()).add(number);
                }
                listMap.get(node.getDimNumber()).add(number);
                //获取父级编码，增加进去，保证父级成员，回溯流程时候不会err
                if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                }
            }
        }
        // 因为要一次性生成所有需要组合查询的数据，然后存到本地，所以规则如下，父级+当前流程+当前节点，父+子节点，IRpt/RAdj
        if (!all.isEmpty() && all.get(0).get(0).getDimNumber().equals(SysDimensionEnum.Entity.getNumber())) {
            for (List<DataTraceNode> nodes : all) {
                List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(nodes.get(0), nodes.get(1).getNumber(), nodes.get(2).getNumber());
                for (List<DataTraceNode> treeNodes : nextLevel) {
                    DataTraceNode entityNode = treeNodes.get(0);
                    DataTraceNode processNode = treeNodes.get(1);
                    // 如果当前是最下级成员，且是RAdj或者IRpt，则deep
                    if (entityNode.isLeaf()) {
                        if (canExpandToChildIRpt(processNode)) {
                            listMap.get(SysDimensionEnum.Process.getNumber()).add("IRpt");
                        }
                        if (canExpandToChildRAdj(processNode)) {
                            listMap.get(SysDimensionEnum.Process.getNumber()).add("RAdj");
                        }
                    } else {
                        List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
                        for (IDNumberTreeNode childNode : childNodeList) {
                            if (canExpandToChildIRpt(getDataTraceNode(childNode))) {
                                listMap.get(SysDimensionEnum.Process.getNumber()).add("IRpt");
                            }
                            if (canExpandToChildRAdj(getDataTraceNode(childNode))) {
                                listMap.get(SysDimensionEnum.Process.getNumber()).add("RAdj");
                            }
                            listMap.get(SysDimensionEnum.Entity.getNumber()).add(childNode.getNumber());
                        }

                    }
                    // Adds the members two levels down as well, following the rule above of
                    // gathering every needed combination in this one query.
                    List<List<DataTraceNode>> nextNextLevel = getNextLevelByScheme(entityNode, processNode.getNumber(), treeNodes.get(2).getNumber());
                    for (List<DataTraceNode> dataTraceNodes : nextNextLevel) {
                        for (DataTraceNode node : dataTraceNodes) {
                            listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                            String number = node.getNumber();
                            if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                                number = switchProcess(number);
                                listMap.get(node.getDimNumber()).add(number);
                            }
                            listMap.get(node.getDimNumber()).add(number);
                            //获取父级编码，增加进去，保证父级成员，回溯流程时候不会err
                            if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                                listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                            }
                        }
                    }
                }
            }
        }
        // 如果内部公司在行列上，移除内部公司维度
        if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
        }
        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    /**
     * Same filters as the OLAP variant, but built as SQL with a lazy intercompany filter and
     * without the extra entity levels.
     */
    private SQLBuilder getAllSelectCommandInfo(Tuple<HeadObject, String, Boolean> tuple, Sheet sheet, List<String> rowDims, List<String> colDims, List<List<DataTraceNode>> all) {
        // 获取olap查询字段，由行列维度组成
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SQLBuilder queryInfo = new SQLBuilder(getModelNumber());
        queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        queryInfo.addSelectField(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        addRowAndColFilter(sheet, listMap);
        for (List<DataTraceNode> nodes : all) {
            for (DataTraceNode node : nodes) {
                listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                String number = node.getNumber();
                if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                    number = switchProcess(number);
                    listMap.get(node.getDimNumber()).add(number);
                }
                listMap.get(node.getDimNumber()).add(number);
                //获取父级编码，增加进去，保证父级成员，回溯流程时候不会err
                if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    listMap.get(node.getDimNumber()).add(node.getParentSonNum());
                }
            }
        }

        // 如果内部公司在行列上，移除内部公司维度
        if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
        }
        //内部公司动态过滤，按页面的情景、年度、期间匹配内部公司成员范围
        queryInfo.addLazyFilter(DimTypesEnum.INTERCOMPANY.getNumber(), (ISqlLazyFilter & Serializable) member -> {
            try {
                // A page dimension with no field on the page yields id 0 here.
                long scenario = this.getPageDimId(SysDimensionEnum.Scenario.getNumber());
                long year = this.getPageDimId(SysDimensionEnum.Year.getNumber());
                long period = this.getPageDimId(SysDimensionEnum.Period.getNumber());
                IDNumberTreeNode icNode = MemberReader.findMemberById(getModelId(), "bcm_icmembertree", Long.valueOf(tuple.p1.getMemberId(DimTypesEnum.INTERCOMPANY.getNumber())));
                VersionParam verParam = new VersionParam(getModelId(), scenario, year, period);
                MembRangeItem item = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(), RangeEnum.VALUE_50, false,
                        Long.valueOf(getModelId()));
                Set<String> icNums = new HashSet<>(16);
                item.matchItem4Ic(verParam, c -> icNums.add(c.getNumber()));
                return icNums.contains(member);
            } catch (Exception e) {
                log.error(e);
            }
            return false;
        });
        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    private void addXDims(List<List<DataTraceNode>> res, int x, String dim, List<List<DataTraceNode>> cur) {
        int remainingLevels = x;
        List<List<DataTraceNode>> currentLevel = cur;
        List<List<DataTraceNode>> next;
        
        // Breadth-first expansion. Each pass turns every combination of the current level into one
        // combination per non-SKIP child of the traced dimension and appends them to res. It stops
        // after x passes, or when a level yields nothing because all its nodes are leaves.
        while (!currentLevel.isEmpty() && remainingLevels > 0) {
            remainingLevels--;
            next = new ArrayList<>(10);
            
            if (!DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
                // The position of the traced dimension is taken from the first combination and
                // assumed to be the same in all of them.
                int index = 0;
                for (DataTraceNode node : currentLevel.get(0)) {
                    if (node.getDimNumber().equals(dim)) {
                        break;
                    }
                    index++;
                }
                
                // Intercompany is never expanded, so next stays empty and the loop ends after one
                // pass.
                if (!dim.equals(DimEntityNumEnum.INTERCOMPANY.getNumber())) {
                    for (List<DataTraceNode> re : currentLevel) {
                        DataTraceNode node = re.get(index);
                        if (!node.isLeaf()) {
                            List<IDNumberTreeNode> list = getIDNumberTreeNode(node).getChildren().stream()
                                    .filter(child -> !AggOprtEnum.SKIP.name.equals(child.getAggOprt()))
                                    .collect(Collectors.toList());
                            for (IDNumberTreeNode treeNode : list) {
                                List<DataTraceNode> row = new ArrayList<>(10);
                                for (int i = 0; i < re.size(); i++) {
                                    if (i == index) {
                                        row.add(getDataTraceNode(treeNode));
                                    } else {
                                        row.add(re.get(i));
                                    }
                                }
                                next.add(row);
                            }
                        }
                    }
                }
            } else {
                // Entity levels follow the scheme, with entity, process and currency at positions
                // 0, 1 and 2.
                for (List<DataTraceNode> re : currentLevel) {
                    List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(re.get(0),
                            re.get(1).getNumber(), re.get(2).getNumber());
                    next.addAll(nextLevel);
                }
            }
            
            res.addAll(next);
            currentLevel = next;
        }
    }

    /**
     * Recursive Cartesian product taking one member per layer. Empty layers are skipped instead of
     * emptying the result, so [[a,b],[],[c]] gives [a,c] and [b,c]. An empty allNodes yields
     * nothing.
     */
    public void descartes(List<List<DataTraceNode>> allNodes, List<List<DataTraceNode>> result, int layer, List<DataTraceNode> currentList) {
        if (layer < allNodes.size() - 1) {
            if (allNodes.get(layer).isEmpty()) {
                descartes(allNodes, result, layer + 1, currentList);
                return;
            } else {
                for (int i = 0; i < allNodes.get(layer).size(); i++) {
                    List<DataTraceNode> list = new ArrayList<>(currentList);
                    list.add(allNodes.get(layer).get(i));
                    descartes(allNodes, result, layer + 1, list);
                }
            }
        } else if (layer == allNodes.size() - 1) {
            if (allNodes.get(layer).isEmpty()) {
                // When the last layer is empty, currentList itself is added, not a copy.
                result.add(currentList);
            } else {
                for (int i = 0; i < allNodes.get(layer).size(); i++) {
                    List<DataTraceNode> list = new ArrayList<>(currentList);
                    list.add(allNodes.get(layer).get(i));
                    result.add(list);
                }
            }
        }

    }

    private long getPageDimId(String dimNum) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
        long id = 0L;
        // Returns 0 when the page has no field for the dimension or its value is not a
        // DynamicObject.
        if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
            Object value = getModel().getValue(f7Key);
            if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getLong("id");
            }
        }
        return id;
    }

    private String getPageDimNum(String dimNum) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);

        // Returns an empty string under the same conditions in which getPageDimId returns 0.
        String num = "";
        if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
            Object value = getModel().getValue(f7Key);
            if (value instanceof DynamicObject) {
                num = ((DynamicObject) value).getString("number");
            }

        }
        return num;
    }
}
