package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 数据追溯主界面插件
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    /**
     * Returns the member combinations that have data in result. This is either dimAndMember
     * filtered, or, when that is empty, lists built from the result keys.
     */
    private List<List<DataTraceNode>> doFilter(List<List<DataTraceNode>> dimAndMember
            , Map<String, Object> memberMap, boolean isRow
            , int r, int c, Map<String, Object> result) {

        // This throws if no head object exists at (r, c).
        String dimNum = Objects.requireNonNull(MDQADataQueryHelper.getHeadObjectTuple(r, c, getEffectiveSheet())).p2;

        boolean isEntity = SysDimensionEnum.Entity.getNumber().equals(dimNum);
        boolean entityIsRow = getEffectiveSheet().getRowHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber());

        if (CollectionUtils.isNotEmpty(dimAndMember)) {
            Sheet sheet = getEffectiveSheet();

            Object value = getModel().getValue("iscontainson");
            getPageCache().put("iscontainson", String.valueOf(value));
            // Filtering happens only when the value is Boolean false. True, null or any other type
            // returns dimAndMember unchanged. The raw value is cached as a string first in every
            // case.
            if (value instanceof Boolean && !((Boolean) value)) {
                List<HeadObject> headObjects = isRow ? sheet.getColHeader().getObjects() : sheet.getRowHeader().getObjects();
                List<List<String>> pairs = new ArrayList<>(10);
                headObjects.forEach(headObject -> {
                    if (null != headObject) {
                        List<IDNumberTreeNode> pair = new ArrayList<>(10);

                        for (String d : sheet.getHeader(!isRow).getDimNums()) {
                            Object _id = headObject.getAllMemberMap().get(d).get("id");
                            pair.add(MemberReader.findMemberById(getModelId(),
                                    MemberReader.getEntityNumberByDim(getModelNumber(), d),
                                    (Long) _id
                            ));
                        }

                        Header header = sheet.getHeader(!isRow);
                        List<String> dimNums = header.getDimNums();

                        List<String> list = new ArrayList<>(10);

                        // This assumes the header with the entity dimension lists entity, process
                        // and currency first, in that order. The same parent_son and process
                        // conversion is applied as for candidate nodes, so both halves of the key
                        // line up.
                        if (dimNums.contains(DimEntityNumEnum.ENTITY.getNumber())) {
                            if (OrgRelaProcessMembPool.isRelaProcess(pair.get(1).getNumber())) {
                                list.add(pair.get(0).getParent_SonNumber());
                            } else {
                                list.add(pair.get(0).getNumber());
                            }
                            list.add(switchProcess(pair.get(1).getNumber()));
                            list.add(pair.get(2).getNumber());
                        } else {
                            for (IDNumberTreeNode node : pair) {
                                list.add(node.getNumber());
                            }
                        }

                        pairs.add(list);
                    }
                });
                Map<String, Set<String>> existDataMap = getExistDataMap(getRowAdnColDims(true), getRowAdnColDims(false), result, isRow, isEntity);
                // 获取存在数据的辅助
                Set<String> specialKeys = ThreadCache.get("specialExistDataKey") == null ? Collections.emptySet() : (Set<String>) ThreadCache.get("specialExistDataKey");
                if (!existDataMap.isEmpty()) {
                    List<List<DataTraceNode>> afterFilter = new ArrayList<>(10);

                    for (List<DataTraceNode> idNumberTreeNodes : dimAndMember) {
                        boolean go = true;
                        boolean exist = false;
                        for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                            if (go) {
                                // Every dimension of a candidate node list must have an entry in
                                // existDataMap, or get() returns null here. The first member with
                                // no data rejects the list, and the break skips the rest.
                                if (!existDataMap.get(idNumberTreeNode.getDimNumber()).contains(idNumberTreeNode.getNumber())) {
                                    go = false;
                                }
                            } else {
                                break;
                            }
                        }
                        if (go) {
                            if (isRow) {
                                StringJoiner start = new StringJoiner("|");
                                // When the entity dimension is in the row header, the row nodes
                                // are read as entity, process, currency in positions 0, 1, 2. The
                                // entity uses its parent_son number under a relation process, and
                                // the process is converted, so the key matches how the data was
                                // stored.
                                if (entityIsRow) {
                                    DataTraceNode processNode = idNumberTreeNodes.get(1);
                                    if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                        start.add(idNumberTreeNodes.get(0).getParentSonNum());
                                    } else {
                                        start.add(idNumberTreeNodes.get(0).getNumber());
                                    }
                                    start.add(switchProcess(processNode.getNumber()));
                                    start.add(idNumberTreeNodes.get(2).getNumber());
                                } else {
                                    for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                        start.add(idNumberTreeNode.getNumber());
                                    }
                                }

                                for (List<String> pair : pairs) {
                                    StringJoiner end = new StringJoiner("|");
                                    for (String s : pair) {
                                        end.add(s);
                                    }
                                    // The key must match the OLAP result key: row members first,
                                    // then column members, all joined by "|". For example, row
                                    // nodes A, P, C and column pair Acct1 give "A|P|C|Acct1". With
                                    // no column dimensions, end is empty and the key is just
                                    // "A|P|C".
                                    String key = start.toString();
                                    if (end.length() > 0) {
                                        key += "|" + end;
                                    }
                                    if (result.containsKey(key)) {
                                        exist = true;
                                        break;
                                    }
                                }
                            } else {

                                for (List<String> pair : pairs) {
                                    StringJoiner start = new StringJoiner("|");
                                    for (String s : pair) {
                                        start.add(s);
                                    }
                                    StringJoiner end = new StringJoiner("|");
                                    // This mirrors the row case. Here the candidate nodes are the
                                    // column part of the key, so the entity rule applies only when
                                    // the entity dimension is not in the rows.
                                    if (!entityIsRow) {
                                        DataTraceNode processNode = idNumberTreeNodes.get(1);
                                        if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                            end.add(idNumberTreeNodes.get(0).getParentSonNum());
                                        } else {
                                            end.add(idNumberTreeNodes.get(0).getNumber());
                                        }
                                        end.add(switchProcess(processNode.getNumber()));
                                        end.add(idNumberTreeNodes.get(2).getNumber());
                                    } else {
                                        for (DataTraceNode idNumberTreeNode : idNumberTreeNodes) {
                                            end.add(idNumberTreeNode.getNumber());
                                        }
                                    }

                                    String key = start.toString();
                                    if (end.length() > 0) {
                                        key += "|" + end;
                                    }
                                    if (result.containsKey(key)) {
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (exist) {
                            afterFilter.add(idNumberTreeNodes);
                        } else {
                            // 获取需要辅助过滤实体
                            if (isEntity && CollectionUtils.isNotEmpty(specialKeys)) {
                                //获取当前组织、过程、币别
                                DataTraceNode entityNode = idNumberTreeNodes.get(0);
                                DataTraceNode processNode = idNumberTreeNodes.get(1);
                                DataTraceNode currencyNode = idNumberTreeNodes.get(2);
                                // 获取当前过程下一层级
                                List<List<DataTraceNode>> nextLevelByScheme = getNextLevelByScheme(entityNode, processNode.getNumber(), currencyNode.getNumber());

                                for (List<DataTraceNode> nextNodes : nextLevelByScheme) {
                                    StringJoiner start = new StringJoiner("|");
                                    start.add(nextNodes.get(0).getNumber());
                                    start.add(switchProcess(nextNodes.get(1).getNumber()));
                                    start.add(nextNodes.get(2).getNumber());
                                    if (specialKeys.contains(start.toString())) {
                                        exist = true;
                                        afterFilter.add(idNumberTreeNodes);
                                        break;
                                    }
                                }
                                // 过程可展开到IRpt或RAdj的，判断其自身或下级是否存在数据
                                if (!exist) {
                                    boolean can1 = canExpandToChildIRpt(processNode);
                                    boolean can2 = canExpandToChildRAdj(processNode);
                                    if (can1 || can2) {
                                        if (entityNode.isLeaf()) {
                                            StringJoiner start1 = new StringJoiner("|");
                                            start1.add(idNumberTreeNodes.get(0).getNumber());
                                            start1.add("IRpt");
                                            start1.add(idNumberTreeNodes.get(2).getNumber());
                                            StringJoiner start2 = new StringJoiner("|");
                                            start2.add(idNumberTreeNodes.get(0).getNumber());
                                            start2.add("RAdj");
                                            start2.add(idNumberTreeNodes.get(2).getNumber());
                                            if (can1 && specialKeys.contains(start1.toString())) {
                                                // 添加
                                                afterFilter.add(idNumberTreeNodes);
                                            } else if (can2 && specialKeys.contains(start2.toString())) {
                                                // 添加
                                                afterFilter.add(idNumberTreeNodes);
                                            }
                                        } else {
                                            boolean match = getValidChildNodeList(entityNode).stream().anyMatch(child -> {
                                                StringJoiner start1 = new StringJoiner("|");
                                                start1.add(child.getNumber());
                                                start1.add("IRpt");
                                                start1.add(idNumberTreeNodes.get(2).getNumber());
                                                StringJoiner start2 = new StringJoiner("|");
                                                start2.add(child.getNumber());
                                                start2.add("RAdj");
                                                start2.add(idNumberTreeNodes.get(2).getNumber());
                                                return (can1 && specialKeys.contains(start1.toString())) || (can2 && specialKeys.contains(start2.toString()));
                                            });
                                            if (match) {
                                                afterFilter.add(idNumberTreeNodes);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return afterFilter;
                } else {
                    // When no dimension has data, null is returned, not an empty list. Callers
                    // must tell null apart from "filtered to nothing".
                    return null;
                }
            } else {
                return dimAndMember;
            }
        } else {
            // This branch runs when dimAndMember is empty. It rebuilds candidate lists from the
            // keys of the OLAP result under the clicked InternalCompany member, and it needs
            // memberMap to hold "number".
            String num = memberMap.get("number").toString();
            IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(getModelNumber(), SysDimensionEnum.InternalCompany.getNumber(), num);

            Header header = getEffectiveSheet().getHeader(isRow);

            Map<String, Map<String, Object>> allMemberMap = header.getObjects().get(isRow ? r : c).getAllMemberMap();

            List<List<DataTraceNode>> res = new ArrayList<>(10);

            // In row mode the key positions for the row dimensions start at 0. In column mode they
            // start after all row dimensions. For example, with 2 row dimensions, column members
            // begin at split index 2.
            int start = isRow ? 0 : getEffectiveSheet().getRowHeader().getDimNums().size();
            Set<String> keys = new HashSet<>(16);
            // 任一维度成员不匹配时跳过整条数据
            entryLoop:
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String[] splits = entry.getKey().split("\\|");
                List<DataTraceNode> nodes = new ArrayList<>(10);
                StringJoiner key = new StringJoiner("|");
                if (isRow) {
                    for (int i = start; i < header.getDimNums().size(); i++) {
                        String mem = splits[i];
                        String dim = header.getDimNums().get(i);
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dim, mem);
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                            // An InternalCompany member is kept only if it has a parent and is
                            // either a direct child of parentNode or has share nodes. Otherwise
                            // the whole result entry is skipped.
                            if (node.getParent() == null || (!node.getParent().getId().equals(parentNode.getId()) && node.getShareNodes().isEmpty())) {
                                continue entryLoop;
                            }
                        } else {
                            // Any non-InternalCompany member must equal the member of the clicked
                            // header object, or the entry is dropped.
                            if (!allMemberMap.get(dim).get("number").equals(mem))
                                continue entryLoop;
                        }
                        nodes.add(getDataTraceNode(node));
                    }
                } else {
                    // In column mode only the InternalCompany member is checked. Members of the
                    // other dimensions are taken as they appear in the key.
                    for (int i = start; i < splits.length; i++) {
                        String mem = splits[i];
                        // Subtracting start maps the key position back to the column dimension
                        // index.
                        String dim = header.getDimNums().get(i - start);

                        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dim, mem);
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                            if (node.getParent() == null || (!node.getParent().getId().equals(parentNode.getId()) && node.getShareNodes().isEmpty())) {
                                continue entryLoop;
                            }
                        }
                        nodes.add(getDataTraceNode(node));
                    }
                }
                nodes.forEach(node -> key.add(node.getNumber()));
                // Lists are deduplicated by their joined member numbers, and only the first
                // occurrence is kept.
                if (keys.add(key.toString())) {
                    res.add(nodes);
                }
            }

            return res;
        }
    }


    // 刷新spread数据
    private void refreshSpreadData(int beginRow, final int maxRowCount) {
        Sheet sheet = getEffectiveSheet();

        Map<String, Object> result;
        // A query result already held in the thread cache is reused instead of querying again.
        if (ThreadCache.get("olapDataCache") == null) {
            SelectCommandInfo queryInfo = getAllSelectCommandInfo(sheet, getRowAdnColDims(true), getRowAdnColDims(false), Collections.emptyList());
            result = OlapServiceHelper.queryData(queryInfo, (MemberReader.findModelNumberById(getModelId())));
        } else {
            result = (Map<String, Object>) ThreadCache.get("olapDataCache");
        }
        // The end row is inclusive, so one is subtracted from the count.
        List<Map<String, Object>> cellValues = updateCellValues(result, sheet, beginRow, maxRowCount - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), getSpreadKey(), sheet, cellValues);

        // Masking runs after the values are written, so it overwrites them. Caching runs last, so
        // the cached model holds the final state.
        dealNoPermData();

        if (isShowDataSourceTag()) {
            setCornerMark();
        }

        // 缓存spread模型
        cacheSpreadModel();
    }

    //处理无权限的单元格
    private void dealNoPermData() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        Sheet sheet = this.getEffectiveSheet();
        // In batch mode the updates are queued and sent only by startToInvoke at the end.
        invoker.setBatch(true);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        List<Integer> typeNoPerm = new ArrayList(16);
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        comm.setBizStatusQueryTypes(typeNoPerm);
        //添加页面维度和隐藏维度
        Map<String, Pair<Long, String>> hiddenMap = getPageAndHideDimMapNow();
        for (Map.Entry<String, Pair<Long, String>> entry : hiddenMap.entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            String memNum = v.p2;
            comm.addFixDimension(k, memNum);
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        // The order is row dimensions, then column dimensions. It must match the key packer and
        // the lookup key built below, or no status will be found.
        List<String> rowColDims = new ArrayList(rowDims);
        rowColDims.addAll(colDims);
        comm.setCrossDimensions(rowColDims);

        // Header objects without a member for every dimension are never sent to the status query.
        rowHeader.iteratorObjects((r) -> {
            if (MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims)) {
                return;
            }
            List<String> list1 = r.getCombineList(rowDims);
            colHeader.iteratorObjects((c) -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
                    return;
                }
                List<String> mems = new ArrayList(16);
                mems.addAll(list1);
                mems.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(mems);
            });
        });

        // The packer orders each returned member map by rowColDims, so its keys equal the keys
        // rebuilt in the loop below.
        comm.setKeyPacker((membs) -> {
            List<String> members = new ArrayList(16);
            rowColDims.forEach((dim) -> {
                members.add((String) membs.get(dim));
            });
            return this.getCombineKey(rowColDims, members);
        });
        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        BizStatusContext ct = new BizStatusContext(comm);
        Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);
        // The row header objects are indexed by sheet row, so data rows start after the
        // column-dimension rows. Data columns likewise start after the row-dimension columns. For
        // example, 2 column dimensions and 3 row dimensions mean data starts at row 2, column 3.
        for (int i = colDimSize; i < rc; ++i) {
            HeadObject rObj = rowHeader.get(i, false);
            List<String> list = rObj.getCombineList(rowDims);
            for (int j = rowDimSize; j < cc; ++j) {
                HeadObject cObj = colHeader.get(j, false);
                List<String> mems = new ArrayList(16);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                String colDimMem = this.getCombineKey(rowColDims, mems);
                if (re.containsKey(colDimMem) && BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == re.get(colDimMem).getStatusCode()) {
                    invoker.updataValue(i, j, "******");
                    Map<String, Object> styleMap = new HashMap(16);
                    styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
                    invoker.setStyle(i, j, i, j, styleMap);
                    Cell cell = sheet.getCell(i, j);
                    // The mask is written to the sheet model as well, so a later cached model
                    // keeps it.
                    cell.setValue("******");
                }
            }
        }

        invoker.startToInvoke();
    }

    // 查询取值数据源
    private MDResultSet queryOlap(String modelNum, Set<String> allDims, Map<String, Set<String>> filter) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
        sql.addSelectField(allDims.toArray(new String[0]));
        filter.forEach((k, v) -> {
            Set<String> set = new HashSet<>(v);
            // Empty member sets add no filter, so that dimension is left unrestricted.
            if (set.size() > 0) {
                sql.addFilter(k, set.toArray(new String[0]));
            }
        });
        // The builder hook runs before the query, so any change it makes applies to this query.
        changeSQLBuilder(sql);
        return OlapServiceHelper.queryData(sql);
    }

    private void setCornerMark() {
        // The insertion order keeps row dimensions before column dimensions, and duplicates
        // collapse.
        Set<String> allDims = new LinkedHashSet<>(16);
        Map<String, Set<String>> filter = new HashMap<>(16);
        allDims.addAll(getRowAdnColDims(true));
        allDims.addAll(getRowAdnColDims(false));

        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = switchProcess(memNum);
                    }
                    // Page dimensions get an immutable singleton set. This relies on them not also
                    // appearing in a header, because adding to that set below would throw.
                    filter.put(entry.getKey(), Collections.singleton(memNum));
                }
            }
        }

        Sheet sheet = getEffectiveSheet();
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        headObjects.forEach(headObject -> {
            if (null != headObject) {
                headObject.getAllMemberMap().forEach((key, val) -> {
                    // Each dimension collects every header member. The entity also adds
                    // "parent_number", for example P1_E1, and the process adds its converted form,
                    // so stored data in either form matches.
                    filter.putIfAbsent(key, new HashSet<>(16));
                    filter.get(key).add(val.get("number").toString());
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber())) {
                        if (!Objects.isNull(val.get("parentNum")) && StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                            filter.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                        }
                    } else if (key.equals(DimEntityNumEnum.PROCESS.getNumber())) {
                        filter.get(key).add(switchProcess(val.get("number").toString()));
                    }
                });
            }
        });

        List<Map<String, Object>> allCells = new ArrayList<>();
        MDResultSet resultSet = queryOlap(getModelNumber(), allDims, filter);
        Map<String, Object> resulSetMap = resultSet.asMap();
        int beginRow = sheet.getColHeader().getDimNums().size();
        int endRow = sheet.getMaxRowHeaderSize() - 1;
        List<Map<String, Object>> sourceValues = updateCellValues(resulSetMap, sheet, beginRow, endRow, false);
        // All corner marks on data cells are cleared first. Marks are then added back only for
        // cells that have a source value.
        for (int j = beginRow; j <= endRow; j++) {
            for (int i = sheet.getRowHeader().getDimNums().size(); i < sheet.getMaxColHeaderSize(); i++) {
                allCells.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, ""));
            }
        }
        addOrDelCorner(allCells, false);
        if (!sourceValues.isEmpty()) {
            addOrDelCorner(sourceValues, true);
        }
    }

}
