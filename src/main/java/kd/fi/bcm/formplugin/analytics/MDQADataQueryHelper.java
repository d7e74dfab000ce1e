/*
 * Static helpers for a multidimensional query sheet whose row header fills the first columns and
 * whose column header fills the first rows, so the data area starts at row colDimSize and column
 * rowDimSize. Headers are built as cross products of dimension members (buildRowColHeader,
 * getCurIndex, getHeadMap). On the read side, queryData or refreshData build a SelectCommandInfo
 * from page and header members, and updateCellValues writes the results into the Sheet by
 * pipe-joined member keys. On the write side, saveDataForMDQAD gathers edited cells through
 * getCellSet, drops combinations that come back from a status query, and saves the rest. The
 * ThreadCache entries "null_value_notupdate" and "WPVerDataSnapshotModel" change how values are
 * read and sent.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCResultsMap;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.vo.MultQueryRowColMem;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.workingpaper.version.WPVerDataSnapshotModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.util.ReportSourceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static. The only class-level state is the constant msvs list of "more" marker
 * texts that isMoreCells reads.
 */
public class MDQADataQueryHelper {

    /**
     * Writes the edited data-area cells of the sheet to the money measure. The cross dimensions
     * are the row dims followed by the column dims, and page dims outside that list become fixed
     * dimensions. Currency, process and entity are resolved either once for the whole page or per
     * cell in getCellSet, depending on whether all three sit on the page. Every status-query
     * result removes its member combination from the CellSet before OlapServiceHelper.saveData
     * runs.
     */
    public static VerifyResult saveDataForMDQAD(Sheet sheet, long modelId,
        Map<String, Pair<Long, String>> pageDims) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // This is a copy of the header's list, so appending dcdims below leaves the header's own
        // dimension list unchanged.
        List<String> rcDims = new ArrayList<>(sheet.getRowHeader().getDimNums());
        rcDims.addAll(sheet.getColHeader().getDimNums());
        String currency = null;
        Pair<Long, String> orgPair = pageDims.get(PresetConstant.ENTITY_DIM);
        Pair<Long, String> processPair = pageDims.get(PresetConstant.PROCESS_DIM);
        Pair<Long, String> curPair = pageDims.get(PresetConstant.CURRENCY_DIM);
        QueryStatusCommandInfo qscinfo = new QueryStatusCommandInfo(modelNum);
        String proNum = null;
        boolean isNeedChange;
        // When entity, process and currency are all page dims, they are resolved here once. For
        // example, a page currency of "DC" becomes whatever replaceCurrency returns for the page
        // org and process. proNum is kept so the entity can be resolved later in the page loop.
        if(orgPair != null && processPair != null && curPair != null){
            currency = curPair.p2;
            currency = replaceCurrency(currency, orgPair.p2, processPair.p2, modelId);
            isNeedChange = false;
            proNum = processPair.p2;
        } else {
            // Without all three page dims, each dcdims entry missing from the cross dims is
            // appended. getCellSet then fills those dims per cell from pageMap and resolves them
            // with isNeedChange set to true.
            DCQueryHelper.dcdims.forEach(k->{
                if(!rcDims.contains(k)) {
                    rcDims.add(k);
                }
            });
            isNeedChange = true;
        }
        // pageMap receives the raw number of every page dim, including dims that are also cross
        // dims. In the per-cell branch, getCellSet lays these values over the header members.
        Map<String, String> pageMap = new HashMap<>(16);
        for (Map.Entry<String, Pair<Long, String>> entry : pageDims.entrySet()) {
            String number = entry.getValue().p2;
            String k = entry.getKey();
            pageMap.put(k, number);
            if (rcDims.contains(k)) {
                continue;
            }
            // lockNumber is the value sent to the status query. It keeps the raw process and
            // entity numbers, while the currency uses the replaced value in both the save command
            // and the status query.
            String lockNumber = number;
            // currency is non-empty only after the all-three branch above ran. In the other branch
            // the currency page value is passed through unchanged.
            boolean isChangeCur = PresetConstant.CURRENCY_DIM.equals(k) && StringUtils.isNotEmpty(currency);
            if (isChangeCur) {
                number = currency;
                lockNumber = currency;
            } else if (PresetConstant.PROCESS_DIM.equals(k)) {
                number = replaceProcess(number);
            } else if (PresetConstant.ENTITY_DIM.equals(k)) {
                // The entity number is reduced to the part after "_" unless proNum is a
                // rela-process (see getRealOrgNum).
                number = getRealOrgNum(number, proNum);
            }
            info.addfixedDimension(new String[] {k, number});
            qscinfo.addFixDimension(k, lockNumber);

        }
        info.setDimensions(rcDims);
        qscinfo.setCrossDimensions(rcDims);
        // getCellSet fills the CellSet and the status query's cross members from the same changed
        // cells. The removal below can therefore match status keys against CellSet entries.
        CellSet cellSet = MDQADataQueryHelper.getCellSet(sheet, modelId, isNeedChange, pageMap,
            rcDims, qscinfo);
        // A status result key is read as ";"-separated "dim,member" pieces, and only two-part
        // pieces are kept. processIndex and orgIndex are positions in rcDims, so the code relies
        // on the key listing its members in rcDims order.
        if(cellSet.getCount() > 0) {//remove is bizstauts
            MDQueryAnalysisStyleHandle styleHandle = new MDQueryAnalysisStyleHandle();
            styleHandle.setKeyPacker(qscinfo, rcDims);
            styleHandle.setBizStatusQueryTypes(qscinfo, true);
            Map<String, StatusResult> resultMap = styleHandle.queryStatus(qscinfo);
            if(!resultMap.isEmpty()) {
                int processIndex = rcDims.indexOf(DimTypesEnum.PROCESS.getNumber());
                int orgIndex = rcDims.indexOf(DimTypesEnum.ENTITY.getNumber());
                resultMap.forEach((k,v)->{
                    List<String> mems = new ArrayList<>(16);
                    for (String dim : k.split(";")) {
                        String[] split = dim.split(",");
                        if(split.length == 2) {
                            mems.add(split[1]);
                        }
                    }
                    // The status query received raw process numbers, while the CellSet holds
                    // numbers mapped by replaceProcess. The process member is mapped the same way
                    // so the removal key matches.
                    if(processIndex != -1) {
                        String processNum = mems.get(processIndex);
                        mems.set(processIndex, replaceProcess(processNum));
                    }
                    // The combination is removed first with the entity exactly as returned. If the
                    // entity has the form "a_b", it is removed again using "b", because
                    // getRealOrgNum may have stored the stripped form. For example, "P_E1" removes
                    // both the "P_E1" and the "E1" combinations.
                    cellSet.remove(mems.toArray(new String[] {}));
                    if(orgIndex != -1) {
                        String orgNum  = mems.get(orgIndex);
                        if (orgNum.split("_").length == 2) {
                            mems.set(orgIndex, orgNum.split("_")[1]);
                            cellSet.remove(mems.toArray(new String[] {}));
                        }
                    }
                });
            }
        }
        // The M1 source measure is added to the save command just before the save call.
        OlapCommandUtil.addSourceMeasure(modelNum, info, OlapSourceEnum.M1);
        return OlapServiceHelper.saveData(info, cellSet, modelNum);
    }

    /**
     * Returns the number unchanged for a rela-process. Otherwise a two-part "x_y" number becomes
     * "y". Null, empty, underscore-free numbers and numbers with more than one underscore are
     * returned as they are; for example, "A_B_C" splits into 3 parts and is kept.
     */
    private static String getRealOrgNum(String orgNum, String proNum) {
        if(OrgRelaProcessMembPool.isRelaProcess(proNum)) {
            return orgNum;
        }
        if (StringUtils.isNotEmpty(orgNum) && orgNum.split("_").length == 2) {
            orgNum = orgNum.split("_")[1];
        }
        return orgNum;
    }

    /**
     * Visits the data area and keeps only cells flagged as changed whose row and column header
     * entries are complete. Each kept cell adds its money value under its member combination to a
     * new CellSet, and adds its raw lock members to qscinfo's cross members.
     */
    private static CellSet getCellSet(Sheet sheet, long modelId,
        boolean isNeedChange, Map<String, String> pageMap, List<String> rcDims, QueryStatusCommandInfo qscinfo) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        int rDimSzie = rowDims.size();
        int cDimSzie = colDims.size();
        CellSet cellSet = new CellSet(rcDims.toArray(new String[]{}), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // The CellSet is marked as not coming from a query; it carries user edits only.
        cellSet.setFromQuery(false);
        sheet.iteratorRangeCells(cDimSzie,
                rowHeader.getObjects().size(),
                rDimSzie,
                colHeader.getObjects().size(), cell -> {
                    // Only edited cells are saved. updateCellValues clears this flag outside
                    // working-paper mode, so values loaded from a query never land here.
                    if (cell.isChangeVal()) {
                        HeadObject rHeadObject = rowHeader.get(cell.getRow(), false);
                        if (isNotCompleteDimMem(rHeadObject, rowDims)) {
                            return;
                        }
                        HeadObject cHeadObject = colHeader.get(cell.getCol(), false);
                        if (isNotCompleteDimMem(cHeadObject, colDims)) {
                            return;
                        }
                        // Row members come first and column members are put over them, so a dim
                        // present in both headers takes the column value.
                        Map<String, String> map = rHeadObject.getCombineMap(rowDims);
                        map.putAll(cHeadObject.getCombineMap(colDims));
                        List<String> combineList = new ArrayList<>(rcDims.size());
                        List<String> lockMemList = new ArrayList<>(rcDims.size());
                        if(isNeedChange) {
                            // Page values are put last, so for the same dim a page value replaces
                            // the header value.
                            map.putAll(pageMap);
                            rcDims.forEach(k -> {
                                String memNum = map.get(k);
                                String lockNum = memNum;
                                boolean isCurc = PresetConstant.CURRENCY_DIM.equals(k);
                                if (isCurc) {
                                    // The currency is resolved from this cell's own entity and
                                    // process, whether they come from a header or from the page.
                                    // Cells for different orgs can therefore get different
                                    // currencies.
                                    memNum = replaceCurrency(memNum, map.get(PresetConstant.ENTITY_DIM),
                                            map.get(PresetConstant.PROCESS_DIM), modelId);
                                    lockNum = memNum;
                                } else if (PresetConstant.PROCESS_DIM.equals(k)) {
                                    memNum = replaceProcess(memNum);
                                } else if (PresetConstant.ENTITY_DIM.equals(k)){
                                    memNum = getRealOrgNum(memNum, map.get(PresetConstant.PROCESS_DIM));
                                }
                                // An empty resolved number is left out of the save key but still
                                // added to the lock list. In that case the save key is shorter
                                // than rcDims.
                                if (StringUtils.isNotEmpty(memNum)) {
                                    combineList.add(memNum);
                                }
                                lockMemList.add(lockNum);
                            });
                        } else {
                            // Without per-cell resolution, the save key and the lock key are the
                            // same raw members in rcDims order.
                            rcDims.forEach(k -> combineList.add(map.get(k)));
                            rcDims.forEach(k -> lockMemList.add(map.get(k)));
                        }
                        cellSet.set(combineList.toArray(new String[] {}),
                                FacTabFieldDefEnum.FIELD_MONEY.getField(),
                                cell.getValue());
                        qscinfo.addCrossMembers(lockMemList);
                    }
                });
        return cellSet;
    }

    /**
     * Only "DC" and "EC" are resolved; any other value, including null, is returned unchanged. The
     * lookup is cached in ThreadCache under "changeCurrency" joined with the currency, org,
     * process and modelId. Repeated cells in the same thread therefore reuse the first result. If
     * the translation lookup gives an empty currency, the input value is returned.
     */
    private static String replaceCurrency(String currency, String orgNum, String process, long modelId) {
        if (Arrays.asList("DC", "EC").contains(currency)) {
            final String result = currency;
            return (String) ThreadCache.get(String.join(",", "changeCurrency", currency, orgNum, process, modelId + ""), () -> {
                String modelNum = MemberReader.findModelNumberById(modelId);
                Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache.findMemberByNum(modelNum,
                        PresetConstant.ENTITY_DIM, orgNum), modelId, process, result);
                if (StringUtils.isNotEmpty(pair.p2)) {
                    return pair.p2;
                }
                return result;
            });
        }
        return currency;
    }

    /**
     * Maps "ERpt" to "Rpt", "EIRpt" to "IRpt" and "ERAdj" to "RAdj". Any other number, including
     * null, passes through unchanged.
     */
    private static String replaceProcess(String number) {
        if ("ERpt".equals(number)) {
            number = "Rpt";
        } else if ("EIRpt".equals(number)) {
            number = "IRpt";
        } else if ("ERAdj".equals(number)) {
            number = "RAdj";
        }
        return number;
    }

    /**
     * Builds header entries for the cross product of the member lists. totalSize is the product of
     * the sizes of the non-empty lists, and each combination idx is written to header index idx +
     * index. For sizes 2 and 3, totalSize is 6 and the entries are
     * (0,0),(0,1),(0,2),(1,0),(1,1),(1,2). The inner loop reads the first node of every list, so
     * each list must hold at least one node. Returns totalSize.
     */
    public static int buildRowColHeader(Sheet sheet,
            List<IDNumberTreeNode>[] dimAndMember, boolean isRow,
            Map<String, String> orgNameByFYAndPeriod, int index, boolean isLoadAll, String openParent) {
        int totalSize = 1;
        List<String> dimNums = new ArrayList<>(16);
        for (int i = 0; i < dimAndMember.length; i++) {
            List<IDNumberTreeNode> nodeList = dimAndMember[i];
            if (!nodeList.isEmpty()) {
                totalSize *= nodeList.size();
                dimNums.add(nodeList.get(0).getDimNumber());
            }
        }
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        // A full load clears the header first. A partial load writes into the slots starting at
        // index, and every member it writes is tagged with openParent as the cellFlag of the
        // expanded parent.
        if (isLoadAll) {
            header.clear();
        }
        header.setDimNums(dimNums);
        for (int idx = 0; idx < totalSize; idx++) {
            HeadObject headObject = header.get(idx + index, true);
            for (int i = 0; i < dimAndMember.length; i++) {
                IDNumberTreeNode treeNode = dimAndMember[i].get(0);
                String dimNum = treeNode.getDimNumber();
                IDNumberTreeNode node = dimAndMember[i].get(getCurIndex(idx, totalSize, i, dimAndMember));
                headObject.addMember(dimNum, getHeadMap(node, orgNameByFYAndPeriod));
                if(!isLoadAll && StringUtils.isNotEmpty(openParent)) {
                    headObject.getSingleDimMember(dimNum).put("openParent", openParent);
                }
            }
        }
        return totalSize;
    }

    /**
     * Builds the same cross product but keeps only combinations found in members, either in full
     * form or in without-parent form. headIndex advances only on a match, so a rejected candidate
     * is overwritten by the next one in the same slot. Returns the count of kept entries.
     */
    public static int buildRowColHeader4filterZero(Sheet sheet, List<IDNumberTreeNode>[] dimAndMember, boolean isRow,
            int otherDimSize, Map<String, String> orgNameByFYAndPeriod, Set<String> members) {
        int totalSize = 1;
        List<String> dimNums = new ArrayList<>(16);
        for(int i = 0; i < dimAndMember.length; i++) {
            List<IDNumberTreeNode> nodeList = dimAndMember[i];
            if(!nodeList.isEmpty()) {
                totalSize *= nodeList.size();
                dimNums.add(nodeList.get(0).getDimNumber());
            }
        }
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        header.setDimNums(dimNums);
        int headIndex = 0;
        for(int idx = 0; idx < totalSize; idx++) {
            // Entries are placed after otherDimSize leading slots. For example, with 3 candidates
            // where only the second matches: the first is written to slot 0 and not kept, the
            // second overwrites slot 0 and is kept, and the third is written to slot 1.
            HeadObject headObject = header.get(headIndex + otherDimSize, true);
            for(int i = 0; i < dimAndMember.length; i++) {
                IDNumberTreeNode treeNode = dimAndMember[i].get(0);
                String dimNum = treeNode.getDimNumber();
                IDNumberTreeNode node = dimAndMember[i].get(getCurIndex(idx, totalSize, i, dimAndMember));
                headObject.addMember(dimNum, getHeadMap(node, orgNameByFYAndPeriod));
            }
            if(members.contains(String.join("|",headObject.getCombineList(dimNums))) ||
                members.contains(String.join("|",headObject.getCombineListWithOutParent(dimNums)))){
                headIndex ++;
            }
        }
        // The slot just past the kept entries may still hold the last rejected candidate. It is
        // removed unless its full combination is in members; the without-parent form is not
        // checked here.
        HeadObject headObject = header.get(headIndex + otherDimSize, false);
        if (headObject == null){
            return headIndex;
        }
        if(!members.contains(String.join("|",headObject.getCombineList(dimNums)))) {
            header.remove(headIndex + otherDimSize);
        }
        return headIndex;
    }

    /**
     * 获取每次循环时成员对应的 index
     * @param cuRow 当前处理的行号
     * @param totalSize 总元素个数
     * @param dimIndex 当前维度的下标
     * @param dimAndMember
     * @return
     */
    public static int getCurIndex(int cuRow, int totalSize, int dimIndex, List<IDNumberTreeNode>[] dimAndMember) {
        // Decodes row cuRow of the cross product into a member index for dimIndex, with the last
        // dimension varying fastest. For sizes [2,3,4] and totalSize 24, row 17 gives dim0
        // 17/12=1, dim1 (17/4)%3=1 and dim2 17%4=1, and 1*12+1*4+1=17. The dim0 branch divides
        // totalSize by its own size, which equals the product of the later sizes only when every
        // list is non-empty. With a single dimension the first branch applies and the index is
        // cuRow % size.
        int index = 0;
        int dimSize = dimAndMember.length;
        List<IDNumberTreeNode> nodeList = dimAndMember[dimIndex];
        int curMemSize = nodeList.size();
        int otherCount = 1;
        if (dimIndex == dimSize - 1) {
            index = cuRow % curMemSize;
        } else if (dimIndex == 0) {
            otherCount = totalSize / curMemSize;
            index = cuRow / otherCount;
        } else {
            for (int i = dimIndex + 1; i < dimSize; i++) {
                otherCount *= dimAndMember[i].size();
            }
            index = (cuRow / otherCount) % curMemSize;
        }
        return index;
    }

    /**
     * An entity node's name is taken from orgNameByFYAndPeriod when that map holds the node's
     * number, so the map must not be null. "isleaf" is stored only for non-leaf nodes, as false,
     * so a missing key means the node is a leaf. Each entry gets a fresh cellFlag, which
     * openParent values in later entries point to.
     */
    public static Map<String, Object> getHeadMap(IDNumberTreeNode node,  Map<String, String> orgNameByFYAndPeriod) {
        Map<String, Object> map = new HashMap<>(16);
        String name = node.getName();
        if (DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber()) && orgNameByFYAndPeriod.get(node.getNumber()) != null) {
            name = orgNameByFYAndPeriod.get(node.getNumber());
        }
        map.put("memName", name);
        map.put("number", node.getNumber());
        if (node.getParent() != null) {
            map.put("parentNum", node.getParent().getNumber());
        }
        if (!node.isLeaf()) {
            map.put("isleaf", node.isLeaf());
        }
        map.put("id", node.getId());
        map.put("level", node.getLevel());
        map.put("cellFlag", GlobalIdUtil.genStringId());
        return map;
    }

    /**
     * 优化查询，获取有满足条件数据的成员，防止后面还要过滤
     *
     * @param map
     * @param rowDims
     * @param colDims
     * @param rowMemNum
     * @param colMemNum
     * @return
     */
    public static Map<String, Set<String>> getExitDataDimMembers(Map<String, Object> map, List<String> rowDims,
        List<String> colDims, Set<String> rowMemNum, Set<String> colMemNum) {
        // Only the keys of map are read. Each key is split on "|", and keys with fewer parts than
        // the row plus column dims are ignored. The first rowSize parts are row members and the
        // next colSize parts are column members. For example, rowDims [Entity, Process], colDims
        // [Account] and key "E1|IRpt|A1" give Entity {E1}, Process {IRpt, EIRpt} and Account {A1}.
        // rowMemNum receives "E1|IRpt" and "E1|EIRpt", and colMemNum receives "A1".
        Map<String, Set<String>> exitDataMap = new HashMap<>(16);
        int rowSize = rowDims.size();
        int colSize = colDims.size();
        int rowColDimSize = rowSize + colSize;
        map.forEach((k, v) -> {
            String[] split = k.split("\\|");
            if (split.length >= rowColDimSize) {
                getExitDataDimMembers(rowDims, rowMemNum, exitDataMap, rowSize, split, 0);
                getExitDataDimMembers(colDims, colMemNum, exitDataMap, colSize, split, rowSize);
            }
        });
        return exitDataMap;
    }

    private static void getExitDataDimMembers(List<String> rowDims, Set<String> rowMemNum,
            Map<String, Set<String>> exitDataMap, int rowSize, String[] split, int otherDimSize) {
        // Reads the parts from offset otherDimSize onward, adding each member to its dim's set and
        // to the joined combination. For the process dim, "IRpt" also brings in "EIRpt", so
        // headers using the E-form still find data. In that case the joined key gets a second copy
        // with "IRpt" replaced by "EIRpt".
        boolean containIRPT = false;
        List<String> memNums = new ArrayList<>(16);
        for (int i = 0 + otherDimSize; i < rowSize + otherDimSize; i++) {
            String dimNum = rowDims.get(i - otherDimSize);
            Set<String> members = exitDataMap.computeIfAbsent(dimNum, e -> new HashSet<>(16));
            String memNum = split[i];
            members.add(memNum);
            memNums.add(memNum);
            if (DimTypesEnum.PROCESS.getNumber().equals(dimNum) && "IRpt".equals(memNum)) {
                members.add("EIRpt");
                containIRPT = true;
            }
        }
        String memberNumsKey = String.join("|", memNums);
        rowMemNum.add(memberNumsKey);
        if (containIRPT) {
            String replaceKey = memberNumsKey.replace("IRpt", "EIRpt");
            rowMemNum.add(replaceKey);
        }
    }

    /**
     * Fills rows beginRow through endRow inclusive and columns rowDimSize to maxColCount-1 from
     * result. The key is the row combination joined to the column combination with "|", the same
     * layout getExitDataDimMembers splits. Returns the client update maps in row-major order.
     * Cells are flagged unchanged outside working-paper mode, so hasChange and saveDataForMDQAD
     * ignore loaded values.
     */
    public static List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow,
        int endRow, boolean isWp, SpreadManager sm) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();
        // While "null_value_notupdate" is present in ThreadCache, null values are not sent to the
        // client. The matching cell in the sheet is still set to null.
        boolean flag = ThreadCache.get("null_value_notupdate") != null;
        // With a snapshot model in ThreadCache and a DCResultsMap result, the map is given a query
        // info holding only the row and column dims before any lookup runs.
        boolean isSnapshot = ThreadCache.exists("WPVerDataSnapshotModel");
        if (isSnapshot && result instanceof DCResultsMap){
            List<String> allRCDim = new ArrayList<>(rowDimNums);
            allRCDim.addAll(colDimNums);
            SelectCommandInfo info = new SelectCommandInfo();
            // 这里只设置了行列维度
            info.setDimensions(allRCDim);
            ((DCResultsMap)result).setQueryInfo(info);
        }
        for (int j = beginRow; j <= endRow; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            if(isNotCompleteDimMem(rowHeadObj, rowDimNums, isWp)){
                continue;
            }
            for (int i = rowDimSize; i < maxColCount; i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                if(isNotCompleteDimMem(colHeadObj, colDimNums, isWp)){
                    continue;
                }
                Object value = null;
                if (rowHeadObj != null && colHeadObj != null) {
                    List<String> combineList = rowHeadObj.getCombineList(rowDimNums);
                    // In working-paper mode, a "CurrentYear" or "LastYear" row member is swapped
                    // for the SpreadManager's concrete year, so the key matches the queried data.
                    getCurrentYearAndLastYear(isWp, sm, rowDimNums, combineList);
                    combineList.addAll(colHeadObj.getCombineList(colDimNums));
                    String key = String.join("|", combineList);
                    value = result.get(key);
                }
                // The cell is written only when sheet.getCell returns one. The client update is
                // sent independently of that.
                Cell cell = sheet.getCell(j, i, value != null);
                if(!flag || value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (cell != null) {
                    cell.setValue(value);
                    if(!isWp){
                        cell.setChangeVal(false);
                    }
                }
            }
        }
         return cellValues;
    }

    /**
     * Same filling as the row-range overload, but rows come from the window's top to bottom rows
     * and columns run from rowDimSize to the window's right column, all inclusive. It has no
     * snapshot handling.
     */
    public static List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet,
        MultiDimQueryAnalysisPlugin.RangeWindow rangeWindow,
        boolean isWp, SpreadManager sm) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();
        boolean flag = ThreadCache.get("null_value_notupdate") != null;
        for (int j = rangeWindow.getTopRow(); j <= rangeWindow.getBottomRow(); j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            if(isNotCompleteDimMem(rowHeadObj, rowDimNums, isWp)){
                continue;
            }
            for (int i = rowDimSize; i <= rangeWindow.getRightCol(); i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                if(isNotCompleteDimMem(colHeadObj, colDimNums, isWp)){
                    continue;
                }
                Object value = null;
                if (rowHeadObj != null && colHeadObj != null) {
                    List<String> combineList = rowHeadObj.getCombineList(rowDimNums);
                    getCurrentYearAndLastYear(isWp, sm, rowDimNums, combineList);
                    combineList.addAll(colHeadObj.getCombineList(colDimNums));
                    String key = String.join("|", combineList);
                    value = result.get(key);
                }
                Cell cell = sheet.getCell(j, i, value != null);
                if(!flag || value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (cell != null) {
                    cell.setValue(value);
                    if(!isWp){
                        cell.setChangeVal(false);
                    }
                }
            }
        }
        return cellValues;
    }

    /**
     * Builds keys by plain concatenation with no separator: the row members' values, then the
     * column members', then the fmoney number. The fmoney number comes from the row entry if the
     * row header carries fmoney, otherwise from the column entry if the column header does. For
     * example, rows "E1","Rpt", column "A1" and row fmoney "M" give "E1RptA1M". Only non-null
     * values are sent to the client, and every visited cell is flagged unchanged.
     */
    public static List<Map<String, Object>> updateCellValues4ext(Map<String, Object> datas, Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowHeader.getDimNumsSize();
        int colDimSize = colHeader.getDimNumsSize();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();
        int maxRowCount = sheet.getMaxRowHeaderSize();
        boolean inRow = rowHeader.isWithFmoney();
        boolean inCol = colHeader.isWithFmoney();
        for(int j = colDimSize; j < maxRowCount; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            if (rowHeadObj == null) {
                continue;
            }
            String rowFmoneyNum = (String) rowHeadObj.get("fmoney");
            StringBuilder sb = new StringBuilder();
            Map<String, Map<String, Object>> rowAllMemberMap = rowHeadObj.getAllMemberMap();
            for(String rowDimNum: rowDimNums) {
                MultQueryRowColMem mem = (MultQueryRowColMem) rowAllMemberMap.get(rowDimNum);
                if(mem != null) {
                    sb.append(mem.getValue());
                }
            }
            for (int i = rowDimSize; i < maxColCount; i++) {
                StringBuilder key = new StringBuilder(sb);
                HeadObject colHeadObj = colHeader.get(i, false);
                Map<String, Map<String, Object>> colAllMemberMap = colHeadObj != null ? colHeadObj.getAllMemberMap() : null;
                Object value = null;
                if (colHeadObj != null) {
                    for(String colDimNum: colDimNums) {
                        MultQueryRowColMem mem = (MultQueryRowColMem) colAllMemberMap.get(colDimNum);
                        if(mem != null) {
                            key.append(mem.getValue());
                        }
                    }
                    if(inRow) {
                        key.append(rowFmoneyNum);
                    } else if(inCol) {
                        key.append(colHeadObj.get("fmoney"));
                    }
                    value = datas.get(key.toString());
                }
                Cell cell = sheet.getCell(j, i, value != null);
                if(value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (cell != null) {
                    cell.setValue(value);
                    cell.setChangeVal(false);
                }
            }
        }
        return cellValues;
    }

    /**
     * Acts only in working-paper mode with a SpreadManager and a "Year" row dim. The Year slot of
     * combineList is replaced in place with sm's current or last year, matched case-insensitively.
     * Nothing changes if sm gives an empty year or the list is too short to reach the Year slot.
     */
    private static void getCurrentYearAndLastYear(boolean isWp, SpreadManager sm, List<String> rowDimNums,
        List<String> combineList) {
        if(isWp && sm != null && rowDimNums.contains("Year")) {
            int yearIndex  = rowDimNums.indexOf("Year");
            if (yearIndex >= combineList.size()) {
                return;
            }
            if("CurrentYear".equalsIgnoreCase(combineList.get(yearIndex))) {
                String currentYear = sm.getCurrentYear();
                if (StringUtils.isNotEmpty(currentYear)) {
                    combineList.set(yearIndex, currentYear);
                }
            } else if ("LastYear".equalsIgnoreCase(combineList.get(yearIndex))) {
                String lastYear = sm.getLastYear();
                if (StringUtils.isNotEmpty(lastYear)) {
                    combineList.set(yearIndex, lastYear);
                }
            }
        }
    }

    /**
     * Collects, for each header dim, the set of member numbers from every complete header entry,
     * with working-paper years made concrete, and adds one filter per dim. Returns false when
     * nothing was collected, which happens for a null header or when no entry is complete.
     * queryData then skips querying.
     */
    public static boolean addRCFilterFromHeader(SelectCommandInfo queryInfo, Header header, boolean isWp, SpreadManager sm) {
        Map<String, Set<String>> memberMap = new HashMap<>(16);
        if (header != null) {
            List<String> dims = header.getDimNums();
            header.iteratorObjects(h -> {
                if (isNotCompleteDimMem(h, dims, isWp)) {
                    return;
                }
                dims.forEach(s -> {
                    Set<String> mems = memberMap.computeIfAbsent(s, k -> new HashSet<>(16));
                    String memNum = h.getMemberNum(s);
                    memNum = getCurrentYearAndLastYear(sm, s, memNum,isWp);
                    mems.add(memNum);
                });
            });
        }
        if(!memberMap.isEmpty()) {
            memberMap.forEach((k,v)-> {
                queryInfo.addFilter(k, v.toArray(new String[] {}));
            });
            return true;
        }
        return false;
    }

    /**
     * The single-value form of the year swap, applied only when the dim is "Year" in working-paper
     * mode with a SpreadManager. Any other number is returned unchanged.
     */
    private static String getCurrentYearAndLastYear(SpreadManager sm, String s, String memNum, boolean isWp) {
        if (isWp && sm != null && "Year".equalsIgnoreCase(s)) {
            if ("CurrentYear".equalsIgnoreCase(memNum)) {
                String currentYear = sm.getCurrentYear();
                if (StringUtils.isNotEmpty(currentYear)) {
                    memNum = currentYear;
                }
            } else if ("LastYear".equalsIgnoreCase(memNum)) {
                String lastYear = sm.getLastYear();
                if (StringUtils.isNotEmpty(lastYear)) {
                    memNum = lastYear;
                }
            }
        }
        return memNum;
    }

    /**
     * Adds one filter per member list, on the dim of its first node, so each list must be
     * non-empty. An entity node with a parent-son number contributes that number ahead of its own
     * number.
     */
    public static void addRCFilterFromMember(SelectCommandInfo queryInfo, List<IDNumberTreeNode>[] rowDimMember) {
        for (List<IDNumberTreeNode> nodeList : rowDimMember) {
            List<String> mems = new ArrayList<>(nodeList.size());
            nodeList.forEach(e -> {
                String dimNum = e.getDimNumber();
                if(DimTypesEnum.ENTITY.getNumber().equals(dimNum) && e.getParent_SonNumber() != null){
                    mems.add(e.getParent_SonNumber());
                }
                mems.add(e.getNumber());
            });
            queryInfo.addFilter(nodeList.get(0).getDimNumber(), mems.toArray(new String[] {}));
        }
    }
    /**
     * 获取单元格上的某个行方向维度成员 Map 和 是否是行方向 is
     *
     * @param r
     * @param c
     * @param sheet
     * @return
     */
    public static Pair<Map<String, Object>, Boolean> getSingleDimMemPair(int r, int c, Sheet sheet) {
        // A cell outside both header areas yields an empty map and false. A header cell with no
        // entry at its position yields the value of getSingleDimMember on the null entry's side,
        // which is never reached here, because the p1 null check keeps the empty map.
        Map<String, Object> rMemMap = new HashMap<>(16);
        Tuple<HeadObject, String, Boolean> tuple = getHeadObjectTuple(r, c, sheet);
        boolean isRow = false;
        if (tuple != null && tuple.p1 != null) {
            rMemMap = tuple.p1.getSingleDimMember(tuple.p2);
            isRow = tuple.p3;
        }
        return Pair.onePair(rMemMap, isRow);
    }
    /**
     * 通过 getHeadObjectTuple 得到三元组（HeadObject, DimNum, isRow）
     *
     * @param r
     * @param c
     * @param sheet
     * @return
     */
    public static Tuple<HeadObject, String, Boolean> getHeadObjectTuple(int r, int c, Sheet sheet) {
        // Row header area: c below rowDimSize and r from colDimSize up to maxRowHeaderSize. The
        // column picks the dim and the row picks the entry. For example, with rowDims [Entity,
        // Account] and colDims [Period], cell (3,1) gives the row header, Account and entry 3. The
        // column area is the mirror case. The corner and the data area return null, and the
        // HeadObject is null when no entry exists at that index.
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        Header header = null;
        boolean isRow = true;
        int rcIndex;
        int memIndex;
        if (c < rowDimSize && r >= colDimSize && r < sheet.getMaxRowHeaderSize()) {
            header = sheet.getRowHeader();
            rcIndex = c;
            memIndex = r;
        } else if (r < colDimSize && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) {
            header = sheet.getColHeader();
            rcIndex = r;
            memIndex = c;
            isRow = false;
        } else {
            return null;
        }
        HeadObject headObject = null;
        String dimNum = null;
        if (header != null) {
            dimNum = header.getDimNums().get(rcIndex);
            headObject = header.get(memIndex, false);
        }
        return Tuple.create(headObject, dimNum, isRow);
    }

    /**
     * Returns the default for a null or empty map and for a missing or null value. The cast is
     * unchecked, so a stored value of another type fails only where the caller uses it as T.
     */
    public static <T> T getValue(Map<String, Object> memberMap, String key, T defaultValue) {
        if (memberMap == null || memberMap.isEmpty()) {
            return defaultValue;
        }
        Object v = memberMap.get(key);
        return (T) (v == null ? defaultValue : v);
    }

    /**
     * Writes a "more" marker entry at header index idx + insertCount. For each header dim it
     * copies number, id, level and ti from the start entry, with a new cellFlag. The clicked dim
     * also gets the "+" marker text and moves solution_currentcell over from the start entry. The
     * marker text goes only into the clicked dim's cell and the other cells are cleared. For
     * example, isRow with r=5, c=1 and insertCount 3 fills row 8 and puts the marker at (8,1).
     */
    public static void fillMoreCell(Sheet sheet, boolean isRow, int insertCount,int r, int c, SpreadEasyInvoker invoker) {
        Header header = sheet.getHeader(isRow);
        int idx = isRow ? r : c;
        HeadObject startHeadObj = header.get(idx, true);
        int dimIndex = isRow ? c : r;
        List<String> dimNums = header.getDimNums();
        HeadObject endHeadObj = header.get(idx + insertCount, true);
        String value = "+  " + AnalyticsSolutionDataConstant.getMoreMessage();
        Map<String, Object> map = startHeadObj.getSingleDimMember(dimNums.get(isRow ? c : r));
        String openParent;
        // If the start entry is itself a marker, the new marker inherits its openParent. Otherwise
        // it points to the start member's cellFlag, so later count updates can find the expanded
        // parent.
        if(isMoreCells(startHeadObj)) {
            openParent = getValue(map, "openParent", "");
        } else {
            openParent = getValue(map, "cellFlag", "");
        }
        for (int i = 0; i < dimNums.size(); i++) {
            String dimNum = dimNums.get(i);
            map = startHeadObj.getSingleDimMember(dimNum);
            Map<String, Object> moreMap = new HashMap<>(16);
            moreMap.put("number", map.get("number"));
            moreMap.put("id", map.get("id"));
            moreMap.put("level", map.get("level"));
            moreMap.put("ti", map.get("ti"));
            moreMap.put("cellFlag", GlobalIdUtil.genStringId());
            int curr = isRow ? r + insertCount : i;
            int cucc = isRow ? i : c + insertCount;
            Object v = value;
            if (i == dimIndex) {
                moreMap.put("msv", value);
                // solution_currentcell is removed from the start member after being copied, so
                // only the marker entry keeps it.
                Integer curCol = getValue(map, "solution_currentcell", 0);
                map.remove("solution_currentcell");
                moreMap.put("solution_currentcell", curCol);
                moreMap.put("isleaf", map.get("isleaf"));
                moreMap.put("openCount", map.get("openCount"));
            } else {
                v = null;
            }
            Cell cell = sheet.getCell(curr, cucc);
            cell.setValue(v);
            cell.setChangeVal(false);
            invoker.updataValue(curr, cucc, v);
            moreMap.put("openParent", openParent);
            endHeadObj.addMember(dimNum, moreMap);
        }
    }

    /**
     * Scans entries from statrt to end for a dim map whose cellFlag equals map's openParent, and
     * adds or subtracts newOpenCount on its openCount. If that parent has its own openParent, the
     * search repeats over entries 0 to the parent's index, so every ancestor gets the same change.
     * For example, opening 3 rows under a child adds 3 to both its parent and its grandparent.
     * Counts below 1, an end of 0 or an empty openParent do nothing.
     */
    public static void updateParenOpenRowCount(Header header, Map<String, Object> map, int newOpenCount, boolean isAdd, int statrt, int end) {
        if(newOpenCount < 1 || end == 0) {
            return;
        }
        String openParent = getValue(map, "openParent", "");
        if(StringUtils.isNotEmpty(openParent)) {
            List<String> dimNums = header.getDimNums();
            header.iteratorObjects(statrt, end, e -> {
                Map<String, Map<String, Object>> allMemberMap = e.getAllMemberMap();
                if (!allMemberMap.isEmpty()) {
                    dimNums.forEach(s -> {
                        Map<String, Object> singleMap = allMemberMap.get(s);
                        if(openParent.equals(singleMap.get("cellFlag"))) {
                            updateSingleParentOpenRowCount(newOpenCount, singleMap, isAdd);
                            if(singleMap.get("openParent") != null){
                                updateParenOpenRowCount(header, singleMap, newOpenCount, isAdd, e.getIndex());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Searches from index 0 up to end, with the same guards as the ranged form.
     */
    public static void updateParenOpenRowCount(Header header, Map<String, Object> map, int newOpenCount, boolean isAdd, int end) {
        if(newOpenCount < 1 || end == 0) {
            return;
        }
        updateParenOpenRowCount(header, map, newOpenCount, isAdd, 0, end);
    }

    /**
     * A missing openCount counts as 0. Subtraction applies no lower bound, so the count can go
     * negative.
     */
    private static void updateSingleParentOpenRowCount(int newOpenCount, Map<String, Object> map, boolean isAdd) {
        int oldOpenRowCount = 0;
        if (map.get("openCount") != null) {
            oldOpenRowCount = getValue(map, "openCount", 0);
        }
        if (isAdd) {
            map.put("openCount", oldOpenRowCount + newOpenCount);
        } else {
            map.put("openCount", oldOpenRowCount - newOpenCount);
        }
    }

    /**
     * The two marker texts ("+" and "-" followed by the more message) that isMoreCells matches
     * against a member's "msv" value.
     */
    private static final List<String> msvs = Lists.newArrayList("+  " +
        AnalyticsSolutionDataConstant.getMoreMessage(), "-  " + AnalyticsSolutionDataConstant.getMoreMessage());

    /**
     * True when the entry is null or when any of its dim maps has an msv equal to one of the
     * marker texts. Because null counts as a marker, callers treat a missing entry the same as a
     * marker row or column.
     */
    public static boolean isMoreCells(HeadObject headObject) {
        Predicate<Map.Entry<String, Map<String, Object>>> predicate = new Predicate<Map.Entry<String, Map<String, Object>>>() {
            @Override
            public boolean test(Map.Entry<String, Map<String, Object>> e) {
                return msvs.contains(getValue(e.getValue(), "msv", ""));
            }
        };
        return headObject == null || headObject.getAllMemberMap().entrySet().stream().anyMatch(predicate);
    }
    /**
     * 获取某个单元格对应的成员List
     *
     * @param modelId
     * @param rHeader
     * @param cHeader
     * @param r
     * @param c
     * @param pageDimMap
     * @param rangeModel
     * @param specialYear
     * @return
     */
    public static Map<String, String> getCellDimMemberMap(long modelId, Header rHeader, Header cHeader, int r, int c,
        Map<String, String> pageDimMap, RangeModel rangeModel, Map<String, Pair<String, String>> specialYear) {
        // Returns an empty map when the cell's headers are incomplete, which gives empty info, or
        // when the cell lies outside the default range, which gives null info that getValue
        // replaces with the default.
        Map<String, Object> cellInfo = getCellInfo(modelId, rHeader, cHeader, r, c, pageDimMap, false, null, null,
            false, false, rangeModel, specialYear);
        return getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>(16));
    }

    /**
     * 获取单元格的详细信息
     *
     * @param modelId
     * @param rHeader
     * @param cHeader
     * @param r
     * @param c
     * @param pageDimMap 单据条件
     * @param isNeedInfo 是否需要拼接名称信息
     * @param separate1 分割符 key 存在的为 separate1
     * @param separate2 分割符 key-value 之间的
     * @param isParSon
     * @param isOnlyRC isNeedInfo：当为true时，只拼接行列维度成员信息；当为false时，拼接所有维度成员信息
     * @param rangeModel
     * @param specialYear
     * @return
     */
    public static Map<String, Object> getCellInfo(long modelId, Header rHeader, Header cHeader, int r, int c,
                                                        Map<String, String> pageDimMap, boolean isNeedInfo,
                                                        String separate1, String separate2, boolean isParSon, boolean isOnlyRC,
                                                        RangeModel rangeModel,
                                                        Map<String, Pair<String, String>> specialYear
    ) {
        // Returns null outside the range and an empty map when either header entry is incomplete.
        // Otherwise memMap lists the page members and then the header numbers, and a header value
        // replaces a page value for the same dim. "DC"/"EC" currencies are resolved here without
        // the ThreadCache used by replaceCurrency. The entity stored at the end is the possibly
        // stripped number.
        List<String> rDimNums = rHeader.getDimNums();
        List<String> cDimNums = cHeader.getDimNums();
        int rowDimSize = rDimNums.size();
        int colDimSize = cDimNums.size();
        AtomicBoolean isMDQA = new AtomicBoolean(false);
        // Without a range, a default one is built from the header sizes and isMDQA is set. The
        // parent-org line below is written only in that case.
        if (rangeModel == null) {
            rangeModel = new RangeModel(rowDimSize, cHeader.getObjects().size() - 1, colDimSize,
                rHeader.getObjects().size() - 1);
            isMDQA.set(true);
        }
        if (rangeModel.isColInArea(c) && rangeModel.isRowInArea(r)) {
            Map<String, Object> cellInfo = new HashMap<>(16);
            Map<String, String> memMap = new LinkedHashMap<>(16);
            HeadObject rHeadObj = rHeader.get(r, false);
            HeadObject cHeadObj = cHeader.get(c, false);
            if (isNotCompleteDimMem(rHeadObj, rDimNums) || isNotCompleteDimMem(cHeadObj, cDimNums)) {
                return cellInfo;
            }
            memMap.putAll(pageDimMap);
            Map<String, Pair<String, String>> map = new LinkedHashMap<>(16);
            map.putAll(rHeadObj.getNumberNameMap(rDimNums));
            map.putAll(cHeadObj.getNumberNameMap(cDimNums));
            map.forEach((k,p) -> {
                memMap.put(k, p.p1);
                // specialYear maps a year number to a number-and-name pair. Both memMap and the
                // name map are updated, so the key number and the displayed name follow the
                // replacement.
                if ("Year".equalsIgnoreCase(k) && MapUtils.isNotEmpty(specialYear)
                    && specialYear.containsKey(p.p1)) {
                    memMap.put(k, specialYear.get(p.p1).p1);
                    map.put(k, specialYear.get(p.p1));
                }
            });
            String currencyNum = memMap.get(PresetConstant.CURRENCY_DIM);
            String modelNumber = MemberReader.findModelNumberById(modelId);
            String orgNum = memMap.get(PresetConstant.ENTITY_DIM);
            String processNum = memMap.get(PresetConstant.PROCESS_DIM);

            if (Lists.newArrayList("DC", "EC").contains(currencyNum) &&
                StringUtils.isNotEmpty(orgNum) && StringUtils.isNotEmpty(processNum)) {
                Pair<String, String> pair = TransMemberUtil
                    .getTransOrgAndCurbyOrgId(BcmThreadCache.findMemberByNum(modelNumber,
                        PresetConstant.ENTITY_DIM, orgNum), modelId, processNum, currencyNum);
                if (StringUtils.isNotEmpty(pair.p2)) {
                    memMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
                }
            }
            // The "x_y" entity number is reduced to "y" unless isParSon is set or the process is a
            // rela-process, as in getRealOrgNum.
            if (!isParSon && !OrgRelaProcessMembPool.isRelaProcess(processNum)
                && StringUtils.isNotEmpty(orgNum) && orgNum.split("_").length == 2) {
                orgNum = orgNum.split("_")[1];
            }
            // Each line reads dim name, separate1, member number, two spaces, member name,
            // separate2. Dims with no name in the model's dim map are left out. isOnlyRC limits
            // the lines to row and column dims.
            if (isNeedInfo) {
                StringBuilder info = new StringBuilder();
                Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);
                String finalOrgNum = orgNum;
                memMap.forEach((k, v) -> {
                    if (isOnlyRC && !rDimNums.contains(k) && !cDimNums.contains(k)) {
                        return;
                    }
                    String dimName = tempMap.get(k);
                    if (StringUtils.isNotEmpty(dimName)) {
                        // The header's own name is preferred, and a member lookup runs only for
                        // page dims. An unresolved member gets an empty name.
                        Pair<String,String> pair = map.get(k);
                        String name = "";
                        IDNumberTreeNode node = null;
                        if(pair != null) {
                            name = pair.p2;
                        } else {
                            node = BcmThreadCache.findMemberByNum(modelNumber, k, v);
                            if(node != IDNumberTreeNode.NotFoundTreeNode) {
                                name = node.getName();
                            }
                        }
                        boolean isEntity = PresetConstant.ENTITY_DIM.equals(k);
                        // The entity line shows the stripped number, while the name lookups above
                        // use the original number.
                        info.append(dimName).append(separate1).append(isEntity ? finalOrgNum : v).append("  ").append(name).append(separate2);
                        // The parent organisation line is added only for the entity, only with the
                        // ";\n" separator, and only when the default range was used.
                        if(isEntity && ";\n".equals(separate2) && isMDQA.get()) {
                            if(node == null) {
                                node = BcmThreadCache.findMemberByNum(modelNumber, k, v);
                            }
                            IDNumberTreeNode parent = node.getParent();
                            if(parent != null) {
                                info.append(ResManager.loadKDString("上级组织|", "MultiDimQueryAnalysisPlugin_26",
                                        "fi-bcm-formplugin"))
                                        .append(parent.getNumber()).append("  ").append(parent.getName()).append(separate2);
                            }
                        }
                    }
                });
                if(isOnlyRC && StringUtils.isNotEmpty(separate2) && info.length() != 0) {
                    info.deleteCharAt(info.lastIndexOf(separate2));
                }
                if (!isOnlyRC) {
                    // The data-source line is added only for full info and only when the resolved
                    // source is non-zero.
                    long fsource = ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId), memMap);
                    if (fsource != 0L) {
                        info.append("\n").append(String.format(ResManager.loadKDString("数据来源：%s", "SpreadMemberUtil_1",
                            "fi-bcm-business"), OlapSourceEnum.getName(fsource)))
                            .append(";\n");
                    }
                }
                cellInfo.put("infoText", info);
            }
            memMap.put(DimTypesEnum.ENTITY.getNumber(), orgNum);
            cellInfo.put("dimNumber2MembNumber", memMap);
            return cellInfo;
        }
        return null;
    }

    /**
     * 获取单元格的详细信息
     *
     * @param modelId
     * @param rHeader
     * @param cHeader
     * @param r
     * @param c
     * @param pageDimMap 单据条件
     * @param isNeedInfo 是否需要拼接名称信息
     * @param separate1 分割符 key 存在的为 separate1
     * @param separate2 分割符 key-value 之间的
     * @param isParSon
     * @param isOnlyRC isNeedInfo：当为true时，只拼接行列维度成员信息；当为false时，拼接所有维度成员信息
     * @return
     */
    public static Map<String, Object> getCellInfo(long modelId, Header rHeader, Header cHeader, int r, int c,
        Map<String, String> pageDimMap, boolean isNeedInfo,
        String separate1, String separate2, boolean isParSon, boolean isOnlyRC
    ) {
        // Passes no range and no special years, so the default range is used and the parent-org
        // line can appear.
        return getCellInfo(modelId, rHeader, cHeader, r, c, pageDimMap, isNeedInfo,
            separate1, separate2, isParSon, isOnlyRC, null, null);
    }

    /**
     * Full info with "|" and ";\n" separators and entities stripped, over the given range, with no
     * special years.
     */
    public static Map<String, Object> getCellInfo(long modelId, Sheet sheet,int r,int c, Map<String, String> pageDimMap, RangeModel RangeModel) {
        return getCellInfo(modelId, sheet.getRowHeader(), sheet.getColHeader(), r, c,
            pageDimMap, true, "|", ";\n", false, false, RangeModel, null);
    }

    /**
     * The same as the sheet form above, with special-year replacement added.
     */
    public static Map<String, Object> getCellInfo4wp(long modelId, Sheet sheet,int r,int c,
        Map<String, String> pageDimMap, RangeModel rangeModel, Map<String, Pair<String, String>> specialYear) {
        return getCellInfo(modelId, sheet.getRowHeader(), sheet.getColHeader(), r, c,
            pageDimMap, true, "|", ";\n", false, false, rangeModel, specialYear);
    }

    /**
     * The header areas here are bounded only by the dim counts, not by the max header sizes, while
     * the data area is bounded by both. For example, with 2 row dims and 1 column dim, (0,1) is
     * ONCOL's corner case and returns null, (3,1) is ONROW and (3,4) is ONCROSS when within the
     * sizes. Anything else returns null.
     */
    public static PositionTypeEnum getPositionTypeEnum(int r, int c, Sheet sheet) {
        int colDimSize = sheet.getColHeader().getDimNums().size();
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int maxRowSize = sheet.getMaxRowHeaderSize();
        int maxColSize = sheet.getMaxColHeaderSize();
        PositionTypeEnum positionTypeEnum = null;
        if (c < rowDimSize && r >= colDimSize) {
            positionTypeEnum = PositionTypeEnum.ONROW;
        } else if (r < colDimSize && c >= rowDimSize) {
            positionTypeEnum = PositionTypeEnum.ONCOL;
        } else if (colDimSize <= r && r < maxRowSize && rowDimSize <= c && c < maxColSize) {
            positionTypeEnum = PositionTypeEnum.ONCROSS;
        }
        return positionTypeEnum;
    }

    /**
     * Uses the same area bounds as getHeadObjectTuple: the column index picks the row-header dim
     * and the row index picks the column-header dim. Returns null outside both header areas.
     */
    public static String getDimNum(Sheet sheet, int r, int c) {
        List<String> rDimNums = sheet.getRowHeader().getDimNums();
        int rowDimSize = rDimNums.size();
        List<String> cDimNums = sheet.getColHeader().getDimNums();
        int colDimSize = cDimNums.size();
        String dimNum = null;
        if (c < rowDimSize && r >= colDimSize && r < sheet.getMaxRowHeaderSize()) {
            dimNum = rDimNums.get(c);
        } else if (r < colDimSize && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) {
            dimNum = cDimNums.get(r);
        } else {
            return null;
        }
        return dimNum;
    }

    /**
     * 表头的【成员】不完整的，认为是不完整的
     * @param headObject
     * @param dimNums
     * @return
     */
    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums) {
        // Uses the non-working-paper rule, so marker entries count as incomplete.
        return isNotCompleteDimMem(headObject, dimNums, false);
    }

    /**
     * An entry is incomplete when it is null, when its member count differs from the dim count, or
     * when any dim is missing from it. Outside working-paper mode, marker entries are incomplete
     * too, so saving, filling and filtering skip them.
     */
    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums, boolean isWp) {
        if (headObject == null) {
            return true;
        }
        if(isWp) {
            return headObject.size() != dimNums.size() ||
                    dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        } else {
            return isMoreCells(headObject) ||
                    headObject.size() != dimNums.size() ||
                    dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        }
    }

    /**
     * The predicate returns true on the first changed cell, which stops the scan early; an
     * untouched sheet scans the whole data area.
     */
    public static boolean hasChange(Sheet sheet) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        int rDimSzie = rowDims.size();
        int cDimSzie = colDims.size();
        AtomicBoolean isChange = new AtomicBoolean(false);
        sheet.iteratorRangeByPredicateBreak(cDimSzie,
                rowHeader.getObjects().size(),
                rDimSzie,
                colHeader.getObjects().size(), cell -> {
                    if(cell.isChangeVal()) {
                        isChange.set(true);
                        return true;
                    } else {
                        return false;
                    }
                });
        return isChange.get();
    }

    /**
     * 清空数据区域的值，只改 cell value 不改 valueMap
     * @param view
     * @param spreadKey
     * @param sheet
     */
    public static void cleanValueForDataRange(IClientViewProxy view, String spreadKey, Sheet sheet) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        sheet.iteratorRangeCells(colHeader.getDimNums().size(),
            rowHeader.getObjects().size() - 1,
            rowHeader.getDimNums().size(),
            colHeader.getObjects().size() - 1, cell -> {
                if(cell.getValue() != null) {
                    invoker.updataValue(cell.getRow(), cell.getCol(), null);
                    cell.setValue(null);
                }
            });
        invoker.startToInvoke();
    }

    /**
     * Uses the data of a snapshot model held in ThreadCache when present, otherwise queries live
     * data. The values are written in working-paper mode to sheet 0 over the data-range rows, and
     * the same map is returned.
     */
    public static Map<String, Object> refreshData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> orgSupplier) {
        Map<String, Object> data;
        if(ThreadCache.exists("WPVerDataSnapshotModel")) {
            WPVerDataSnapshotModel snapshotModel = (WPVerDataSnapshotModel) ThreadCache.get("WPVerDataSnapshotModel");
            data = snapshotModel.getData();
        } else {
            data = queryData(sm, modelNum, orgSupplier);
        }
        RangeModel rangeModel = AnalyticsSolutionHelper.getDataRangeModel(sm);
        updateCellValues(data, sm.getBook().getSheet(0), rangeModel.getY_start(), rangeModel.getY_end(), true, sm);
        return data;
    }

    /**
     * Returns an empty map when there are no column member lists or when the row header yields no
     * filter. Each page dim is filtered to its first member only. orgSupplier must be an
     * OrgRelaMembSupplier, or the cast throws ClassCastException.
     */
    public static Map<String, Object> queryData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> orgSupplier) {
        List<Map<String, Set<String>>> colDimMemList = MDDataHandleService.getColDimMemList(sm);
        Map<String, Object> allSets = new HashMap<>(16);
        if(CollectionUtils.isEmpty(colDimMemList)) {
            return allSets;
        }
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        sm.getFilter().getPageDomain().getDimensions().forEach(p -> {
            queryInfo.addFilter(p.getNumber(), new String[]{p.getMembers().get(0).getNumber()});
        });
        Sheet sheet = sm.getBook().getSheet(0);
        Header rowHeader = sheet.getRowHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();
        queryInfo.addDims(rowDims.toArray(new String[] {}));
        queryInfo.addDims(colDims.toArray(new String[] {}));
        if(!MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, rowHeader, true, sm)) {
            return allSets;
        }
        // Each column member map rewrites the column filters in the shared queryInfo before its
        // query runs. The first non-empty result becomes the returned map, and later results are
        // put into it, so a repeated key keeps the last query's value.
        for(Map<String, Set<String>> map: colDimMemList) {
            MDDataHandleService.replaceColDimMem(map, queryInfo);
            Map<String, Object> data = DCQueryHelper.queryData(queryInfo, modelNum,
                ((OrgRelaMembSupplier) (Object) orgSupplier).get_mainOrgId(), null, true);
            if(MapUtils.isEmpty(allSets)) {
                allSets = data;
            } else {
                allSets.putAll(data);
            }
        }
        return allSets;
    }
}
