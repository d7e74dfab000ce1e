package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the next level of a data-trace chain. Every level is a list of rows, and each row holds
 * one entity, one process and one currency.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    /**
     * Processes skipped for units whose merge data source is CSTE. Units of any other type skip
     * the CSTE process instead.
     */
    private static final Set<String> CSTE_NO_PROCESS = Sets.newHashSet("EJET", "SRPT", "ADJT");
    // 叶子流程到下级单位所开穿流程的映射
    private static final Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap("SADJ", "ADJ", "SCADJ", "CADJ",
            "SCCADJ", "CCADJ", "SEJE", "EJE", "SRPT", "Rpt");

    @SuppressWarnings("unchecked")
    private List<List<String>> getRowsAndCols(boolean isRow) {
        List<String> rowDims = getRowAdnColDims(isRow);
        List<List<String>> res = new ArrayList<>(10);
        Set<String> contains = new HashSet<>(16);
        //取所选单元格上的维度成员，否则取组织、流程、币种；缺少任一维度的单元格跳过
        if ((isRow && !isOpposite()) || (!isRow && isOpposite())) {
            List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) this.getFormCustomParam("selectDimCell");
            cellLoop:
            for (Map<String, Object> cell : selectDimCell) {
                List<String> row = new ArrayList<>(10);
                for (String dim : rowDims) {
                    if (cell.get(dim) == null) {
                        continue cellLoop;
                    }
                    row.add(cell.get(dim).toString());
                }
                // Rows are de-duplicated by their string form, keeping the order of first
                // appearance. Two cells that both give [A, B] add only one row.
                String rowStr = row.toString();
                if (contains.add(rowStr))
                    res.add(row);
            }
        } else {
            for (Tuple<String, String, String> tuple : getOrgProcessCurrency()) {
                List<String> list = new ArrayList<>(3);
                list.add(tuple.p1);
                list.add(tuple.p2);
                list.add(tuple.p3);
                String rowStr = list.toString();
                if (contains.add(rowStr)) {
                    res.add(list);
                }
            }
        }

        return res;
    }

    @SuppressWarnings("unchecked")
    private List<Tuple<String, String, String>> getOrgProcessCurrency() {
        List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) this.getFormCustomParam("selectDimCell");
        getPageAndHideDimMap();
        List<Tuple<String, String, String>> tuples = new ArrayList<>(10);

        // Only the first selected cell's keys decide which path is taken, so an empty selection
        // throws here.
        Set<String> rowColDims = selectDimCell.get(0).keySet();

        Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(getModelId(), orgId);

        if (rowColDims.contains(DimEntityNumEnum.ENTITY.getNumber())
                || rowColDims.contains(DimEntityNumEnum.PROCESS.getNumber()) ||
                rowColDims.contains(DimEntityNumEnum.CURRENCY.getNumber())) {
            for (Map<String, Object> map : selectDimCell) {

                // A dimension the cell does not carry falls back to the page member cached under
                // pageEntity/pageProcess/pageCurrency.
                Object entity = map.getOrDefault(DimEntityNumEnum.ENTITY.getNumber(), getPageCache().get("pageEntity"));
                Object process = map.getOrDefault(DimEntityNumEnum.PROCESS.getNumber(), getPageCache().get("pageProcess"));
                Object currency = map.getOrDefault(DimEntityNumEnum.CURRENCY.getNumber(), getPageCache().get("pageCurrency"));

                IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(getModelNumber(), entity.toString());
                // When the cell's entity number matches the unit from the form's orgId, the node
                // found by id is used instead of the lookup by number.
                if (treeNode.getNumber().equals(entity.toString()))
                    entityNode = treeNode;
                // Entity and currency are replaced by the translated pair. The process number is
                // passed through unchanged.
                Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, getModelId(), process.toString(), currency.toString());
                tuples.add(Tuple.create(pair.p1, process.toString(), pair.p2));
            }
        } else {
            // None of entity, process or currency is on rows or columns, so a single tuple is
            // built from the page members alone.
            tuples.add(Tuple.create(getPageCache().get("pageEntity"),
                    getPageCache().get("pageProcess"),
                    getPageCache().get("pageCurrency")));
        }
        return tuples;
    }

    @SuppressWarnings("unchecked")
    private Map<String, JSONObject> getPageAndHideDimMap() {
        Map<String, JSONObject> pageMemberMap = (Map<String, JSONObject>) getFormCustomParam("pageMemberMap");

        // Hidden members override page members that have the same key.
        Map<String, JSONObject> res = new HashMap<>(pageMemberMap);
        res.putAll((Map<? extends String, ? extends JSONObject>) getFormCustomParam("hideMemberMap"));
        return res;
    }

    // 开穿数据链：非叶子流程按流程结构或特殊规则开穿，叶子流程按特殊规则开穿
    private List<List<DataTraceNode>> getNextLevel(DataTraceNode entityNode, String process, String currency) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
        // The special non-leaf processes return early. Any other non-leaf process falls through
        // the switch and opens by its child processes.
        if (!processNode.isLeaf()) {
            switch (processNode.getNumber()) {
                case "ADJT":
                case "EJET":
                    return openOnEJETOrADJT(entityNode, currency, processNode);
                case "Rpt":
                    return openOnRpt(entityNode, processNode, currency);
                case "ARPT":
                    return openOnARPT(entityNode, currency);
                case "DIF":
                    return openOnDIF(entityNode, currency);
                default:
            }
            //按照流程结构开穿
            return openByProcess(entityNode, processNode, currency);
        } else {//叶子节点
            if ("EIRpt".equals(processNode.getNumber())) {
                return openOnEIRpt(entityNode, currency, processNode);
            }
            if ("IRpt".equals(processNode.getNumber())) {
                return openOnIRpt(entityNode, currency, processNode);
            }
            //SADJ/SCADJ/SCCADJ/SEJE/SRPT 开穿到下级单位的 ADJ/CADJ/CCADJ/EJE/Rpt
            if (TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) {
                return onTransferProcess(entityNode, currency, processNode);
            }
        }
        // A leaf process without a special rule gives an empty list, so the chain stops there.
        return res;
    }

    /**
     * Each valid child unit gets the mapped process with the requested currency. For example, SADJ
     * on a parent becomes ADJ on each child. A unit without valid children gives no rows.
     */
    private List<List<DataTraceNode>> onTransferProcess(DataTraceNode entityNode,
                                                        String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        //SADJ/SCADJ/SCCADJ/SEJE/SRPT 开穿到下级单位的 ADJ/CADJ/CCADJ/EJE/Rpt
        if (TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) {
            for (IDNumberTreeNode entityChild : getValidChildNodeList(entityNode)) {
                res.add(Lists.newArrayList(getDataTraceNode(entityChild),
                        getDataTraceNode(MemberReader.findProcessMemberByNum(getModelNumber(), TRANSFER_PROCESS_1.get(processNode.getNumber()))),
                        getDataTraceNode(currencyNode)));
            }
        }
        return res;
    }

    // 按照方案开穿数据链，未选择方案或方案未配置该流程时按默认规则开穿
    private List<List<DataTraceNode>> getNextLevelByScheme(DataTraceNode entityNode, String process, String currency) {
        //获取当前选中节点
        String selectedNodeId = getPageCache().get("treeFocusNodeId");
        // Without a selected scheme, only the default rules apply.
        if (StringUtils.isEmpty(selectedNodeId)) {//未选择方案
            return getNextLevel(entityNode, process, currency);
        } else {
            //叶子单位的 EIRpt 不再开穿
            if (entityNode.isLeaf() && process.equals("EIRpt")) {
                // An empty result ends the chain at this node.
                return Collections.emptyList();
            }
            //获取配置的穿透路径
            List<String> res = getSchemeProcessList(process, selectedNodeId);

            // The scheme has no entry for this process, or its path is empty, so the default rules
            // apply.
            if (res.isEmpty()) {
                return getNextLevel(entityNode, process, currency);
            } else {
                return transferToNodeList(entityNode, process, res, currency);

            }
        }
    }

    //获取方案中该流程配置的开穿路径，未配置时返回空
    @SuppressWarnings("unchecked")
    private List<String> getSchemeProcessList(String process, String selectedNodeId) {
        // The cache key is built from the process number alone. Within one thread, a second call
        // for the same process returns the first result. Returns null if no scheme id is given,
        // and throws if the scheme no longer exists.
        return (List<String>) ThreadCache.get("scheme:" + process,
                () -> {
                    if (StringUtils.isEmpty(selectedNodeId)) {
                        return null;
                    }
                    DynamicObject scheme = DataTraceSchemeUtils.querySchemeById(getModelId(), selectedNodeId);
                    if (scheme != null) {
                        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
                        if (entryentity.isEmpty()) {
                            return Collections.emptyList();
                        }
                        boolean noneMatch = entryentity.stream().noneMatch(dyn -> process.equals(dyn.getString("process.number")));
                        if (noneMatch) {
                            return Collections.emptyList();
                        }
                        Optional<DynamicObject> first = entryentity.stream().filter(dyn -> process.equals(dyn.getString("process.number"))).findFirst();
                        if (first.isPresent()) {
                            if (StringUtils.isEmpty(first.get().getString("expandpath"))) {
                                return Collections.emptyList();
                            } else {
                                // The path is split on commas without trimming. "Rpt,ADJ" gives
                                // ["Rpt", "ADJ"], but "Rpt, ADJ" gives ["Rpt", " ADJ"]. The list
                                // returned has a fixed size.
                                return (List<String>) Arrays.asList(first.get().getString("expandpath").split(","));
                            }
                        } else {
                            return Collections.emptyList();
                        }
                    } else {
                        throw new KDBizException(ResManager.loadKDString("方案已经删除，请选择新的方案重试。", "LinkDataTracePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private boolean getSchemeProcessIsFinal(String process, String selectedNodeId) {
        // Cached per thread and per scheme id. It is true only when the scheme has an entry for
        // this process with isfinal set, and it throws if the scheme was deleted.
        return ((Set<String>) ThreadCache.get("getSchemeProcessFinalSet" + selectedNodeId,
                () -> {
                    Set<String> set = new HashSet<>(16);
                    DynamicObject scheme = DataTraceSchemeUtils.querySchemeById(getModelId(), selectedNodeId);
                    if (scheme != null) {
                        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");

                        for (DynamicObject dyn : entryentity) {
                            if (dyn.getBoolean("isfinal")) {
                                set.add(dyn.getString("process.number"));
                            }
                        }
                        return set;
                    } else {
                        throw new KDBizException(ResManager.loadKDString("方案已经删除，请选择新的方案重试。", "LinkDataTracePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    }
                })).contains(process);
    }

    // 把多个流程，转成nodelist
    private List<List<DataTraceNode>> transferToNodeList(DataTraceNode entityNode, String srcProcess, List<String> processList, String currency) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Table<String, String, Boolean> allStructInfo = getAllStructInfo();
        Map<Long, String> mdsMap = geAllMergeDs();
        for (String process : processList) {
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            // The type comes from the unit's base node. A unit missing from the map gives null,
            // which counts as non-CSTE.
            if ((MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(process))
                    || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(process)) { // CSTE 单位跳过 EJET/SRPT/ADJT，非 CSTE 单位跳过 CSTE
                continue;
            }

            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
            DataTraceNode processTraceNode = getDataTraceNode(processNode);
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
            DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
            // 从 EIRpt/SRPT/ERpt 开穿到 Rpt，或从 EIRpt 开穿到 CCTotal 时按叶子流程处理
            boolean isFromEIRpt = (srcProcess.equals("EIRpt") || srcProcess.equals("SRPT")
                    || srcProcess.equals("ERpt")) && "Rpt".equals(process);
            boolean isFromEIRptATTotal = srcProcess.equals("EIRpt") && "CCTotal".equals(process);
            // From IRpt, a currency other than the unit's own is replaced by the unit's own
            // currency. The row then skips all leaf and non-leaf rules below.
            if (srcProcess.equals("IRpt") && !currency.equals(entityNode.getCurrency())) {
                res.add(Lists.newArrayList(entityNode,
                        processTraceNode,
                        getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))));
                continue;
            } else if (processNode.isLeaf() || isFromEIRpt || isFromEIRptATTotal) {
                if (entityNode.isLeaf()) {
                    if ("EIRpt".equals(processNode.getNumber()) ||
                            "ERAdj".equals(processNode.getNumber())) {//EIRpt/ERAdj 取单位自身币种
                        res.add(Lists.newArrayList(entityNode,
                                processTraceNode,
                                getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))));
                    } else {
                        res.add(Lists.newArrayList(entityNode,
                                processTraceNode,
                                currencyTraceNode));
                    }

                } else {
                    if (OrgRelaProcessMembPool.isRelaProcess(process) || isFromEIRpt || isFromEIRptATTotal) {//开穿到参与合并的下级单位
                        for (IDNumberTreeNode entityChild : getValidChildNodeList(entityNode)) {
                            Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                            // Only an explicit FALSE in the structure table excludes a child. A
                            // child with no entry (null) is still traced as merging.
                            if (!Boolean.FALSE.equals(isMerge)) {
                                res.add(Lists.newArrayList(getDataTraceNode(entityChild),
                                        processTraceNode,
                                        currencyTraceNode));
                            }
                        }
                    } else {// 当前单位的流程
                        // A non-leaf unit staying on itself switches currency only for EIRpt.
                        // ERAdj keeps the requested currency here, unlike on a leaf unit.
                        if ("EIRpt".equals(processNode.getNumber())) {
                            res.add(Lists.newArrayList(entityNode,
                                    processTraceNode,
                                    getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))));
                        } else {
                            res.add(Lists.newArrayList(entityNode,
                                    processTraceNode,
                                    currencyTraceNode));
                        }

                    }
                }
            } else {
                // A non-leaf target process keeps the same unit and the requested currency.
                res.add(Lists.newArrayList(entityNode,
                        processTraceNode,
                        currencyTraceNode));
            }
        }
        return res;
    }

    //RptDS 开穿到 EIRpt，单位、币种不变
    private List<List<IDNumberTreeNode>> openOnRptDS(IDNumberTreeNode entityNode, String currency) {
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        // Lists.asList gives a fixed-size three-element view of entity, EIRpt and the currency.
        res.add(Lists.asList(entityNode,
                MemberReader.findProcessMemberByNum(modelNum, "EIRpt"),
                new IDNumberTreeNode[]{currencyNode}));
        return res;
    }

    private List<List<DataTraceNode>> openByProcess(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        Table<String, String, Boolean> allStructInfo = getAllStructInfo();
        Map<Long, String> mdsMap = geAllMergeDs();
        for (IDNumberTreeNode child : processNode.getChildren()) {//子流程
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            // Same CSTE filter as in transferToNodeList. With a null ownType a CSTE child process
            // is dropped and EJET/SRPT/ADJT are kept.
            if ((MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(child.getNumber()))
                    || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(child.getNumber())) {
                continue;
            }

            // Child units are looked up again for every child process.
            List<IDNumberTreeNode> children = getValidChildNodeList(entityNode);//子级单位
            // A related leaf process opens onto the merging child units. If the unit has no valid
            // children, it stays on the current unit.
            if (child.isLeaf() && OrgRelaProcessMembPool.isRelaProcess(child.getNumber()) && !children.isEmpty()) {
                for (IDNumberTreeNode entityChild : children) {
                    Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                    // A missing structure entry counts as merging here as well. Only Boolean.FALSE
                    // drops the child unit.
                    if (!Boolean.FALSE.equals(isMerge)) {
                        res.add(Lists.newArrayList(getDataTraceNode(entityChild), getDataTraceNode(child), currencyTraceNode));
                    }
                }
            } else {
                res.add(Lists.newArrayList(entityNode, getDataTraceNode(child), currencyTraceNode));
            }
        }
        return res;
    }

    //按流程 dSeq 倒序排列
    private List<List<DataTraceNode>> openOnRpt(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> list = openByProcess(entityNode, processNode, currency);
        // Descending dSeq: a child process with dSeq 3 comes before one with dSeq 1.
        list.sort((o1, o2) -> getIDNumberTreeNode(o2.get(1)).getdSeq() -
                getIDNumberTreeNode(o1.get(1)).getdSeq());
        return list;
    }

    /**
     * ARPT opens to Rpt and then ADJ, on the same unit and currency.
     */
    private List<List<DataTraceNode>> openOnARPT(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "Rpt")),
                currencyTraceNode));
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJ")),
                currencyTraceNode));
        return res;
    }

    /**
     * DIF opens to ERAdj, ADJT and EJET, in that order, on the same unit and currency.
     */
    private List<List<DataTraceNode>> openOnDIF(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(getModelId());

        List<List<DataTraceNode>> res = new ArrayList<>(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")),
                currencyTraceNode));
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")),
                currencyTraceNode));
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")),
                currencyTraceNode));
        return res;
    }

    // ADJT/EJET：子流程中的 SADJ/SCADJ/SCCADJ/SEJE/SRPT 开穿到下级单位，另加当前单位的 DADJ/DEJE
    private List<List<DataTraceNode>> openOnEJETOrADJT(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        for (IDNumberTreeNode child : processNode.getChildren()) {
            if (TRANSFER_PROCESS_1.containsKey(child.getNumber())) {
                for (IDNumberTreeNode entityChild : getValidChildNodeList(entityNode)) {
                    res.add(Lists.newArrayList(getDataTraceNode(entityChild),
                            getDataTraceNode(MemberReader.findProcessMemberByNum(getModelNumber(), TRANSFER_PROCESS_1.get(child.getNumber()))),
                            currencyTraceNode));
                }
            }
        }
        // Any process other than ADJT maps to DEJE. This own-unit row is always added last, after
        // the child-unit rows.
        String newProcess = "ADJT".equals(processNode.getNumber()) ? "DADJ" : "DEJE";
        res.add(Lists.newArrayList(entityNode,
                getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, newProcess)),
                currencyTraceNode));
        return res;
    }

    /**
     * A CSTE unit opens only to CSTE. Every other unit opens to SRPT, ADJT and EJET, in that
     * order.
     */
    private List<List<DataTraceNode>> openOnEIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<Long, String> mdsMap = geAllMergeDs();
        String ownType = mdsMap.get(entityNode.getBaseNodeId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = getDataTraceNode(currencyNode);
        if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType)) {
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "CSTE")),
                    currencyTraceNode));
        } else {
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "SRPT")),
                    currencyTraceNode));
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")),
                    currencyTraceNode));
            res.add(Lists.newArrayList(entityNode,
                    getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")),
                    currencyTraceNode));
        }
        return res;
    }

}
