/*
 * Drives a selection dialog in which the user picks business rules from a catalog tree and builds
 * an ordered list of them in the "entryentity" grid, which is returned to the calling form on
 * confirm. When the dialog opens, refreshRuleTree builds the tree for the rule type passed in the
 * form parameters and stores three page-cache entries that every later handler reads back: the
 * serialized tree, the catalog node ids and the rule ids. Rules already chosen by the caller are
 * pre-checked and loaded into the grid from the "seqMap" and "ruleMap" parameters. Tree check
 * events, search hits and the previous/next buttons all go through linkCheckOrUnCheck, so every
 * copy of a rule that appears under several catalogs changes together. The add, delete and move
 * handlers keep the grid's "sort" column numbered in row order.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.util.SearchUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * 业务规则分配页面下的业务规则F7选择
 **/
public class BizRuleAllocationFormF7Plugin extends AbstractBaseFormPlugin {
    public static final String TREEVIEW_AP = "treeviewap";
    private static final String ADD_ONE = "add_one";
    private static final String ADD_ALL = "add_all";
    private static final String DEL_ONE = "del_one";
    private static final String DEL_ALL = "del_all";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Page-cache key for the serialized list of catalog node ids; add handlers use it to keep
     * catalogs out of the grid, and check handling uses it to spot catalog nodes.
     */
    private static final String RULE_CACHE_CATALOG_IDS = "RULE_CACHE_CATALOG_IDS";
    private static final String RULE_AP = "ruleap";
    private static final String RULE_BEFORE = "rulebefore";
    private static final String RULE_NEXT = "rulenext";
    private static final String BTN_CONFIRM = "btn_confirm";
    /**
     * Page-cache key for the serialized list of every rule id placed in the tree, which the
     * add-all button loads in a single query.
     */
    private static final String RULE_CACHE_ENTITY_IDS = "RULE_CACHE_ENTITY_IDS";
    /**
     * Column order of the grid rows; each batch-insert lambda walks this array, so the values it
     * builds must follow this same order.
     */
    private static final String[] ENTRYENTITY_FIELDS = new String[]{"sort", "bizrulenumber", "bizrulename", "bizruleid"};

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{ADD_ONE, ADD_ALL, DEL_ONE, DEL_ALL, RULE_BEFORE, RULE_NEXT, BTN_CONFIRM});
        TreeView ruleTree = this.getControl(TREEVIEW_AP);
        // The tree is rebuilt from its JSON page-cache copy on each event, because the control
        // itself only reports the clicked node id.
        ruleTree.addTreeNodeCheckListener(evt -> {
            Boolean checked = evt.getChecked();
            String nodeId = evt.getNodeId().toString();
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEVIEW_AP), TreeNode.class);
            this.linkCheckOrUnCheck(ruleTree, checked, nodeId, root);
        });
        Search searchRule = this.getControl(RULE_AP);
        // On Enter, the search text is lower-cased and trimmed before it is matched, and the node
        // that is found gets checked together with its copies.
        searchRule.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                TreeNode node = SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), this.getView(), this.getPageCache(), ruleTree, TREEVIEW_AP);
                if (node != null) {
                    TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEVIEW_AP), TreeNode.class);
                    this.linkCheckOrUnCheck(ruleTree, true, node.getId(), root);
                }
            } else {
                // Clearing "resultlist" resets the hit list that SearchUtil keeps, so the
                // previous/next buttons have nothing to step through after an empty search.
                this.getPageCache().put("resultlist", null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocatePlugin_7", "fi-bcm-formplugin", new Object[0]));
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree must be built first, because the pre-checking below reads the tree JSON that
        // refreshRuleTree puts into the page cache.
        this.refreshRuleTree();
        // seqMap maps a rule id to its existing sort number; ruleMap holds one row per chosen rule
        // as [id, number, name], matching the indexes read in refreshRulePackage.
        Map<String, Integer> seqMap = (Map)this.getFormCustomParam("seqMap");
        List<List<Object>> ruleMap = (List)this.getFormCustomParam("ruleMap");
        if (seqMap != null && ruleMap != null) {
            TreeView ruleTree = this.getControl(TREEVIEW_AP);
            TreeNode ruleRoot = SerializationUtils.fromJsonString(this.getPageCache().get(TREEVIEW_AP), TreeNode.class);
            // Checking by plain rule id reaches every suffixed copy of that rule, because
            // checkOrUnChekNode matches ids with contains.
            for (String ruleId : seqMap.keySet()) {
                this.checkOrUnChekNode(ruleTree, true, ruleRoot, ruleId);
            }

            this.refreshRulePackage(seqMap, ruleMap);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        String[] btns = new String[]{RULE_BEFORE, RULE_NEXT};
        if (ADD_ONE.equals(key)) {
            List<Map<String, Object>> selectedRules = this.<TreeView>getControl(TREEVIEW_AP).getTreeState().getSelectedNodes();
            this.addOneRule(selectedRules, Collections.emptyMap());
        } else if (ADD_ALL.equals(key)) {
            // Add-all replaces the grid instead of appending to it, so the running sort counter
            // starts from zero and the new rows are numbered 1..n.
            this.getModel().deleteEntryData(ENTRYENTITY);
            List<String> ruleIds = (List<String>)this.deSerializedBytes(this.getPageCache().get(RULE_CACHE_ENTITY_IDS));
            this.addAllRulePackage(ruleIds);
        } else if (DEL_ALL.equals(key)) {
            this.getModel().deleteEntryData(ENTRYENTITY);
        } else if (DEL_ONE.equals(key)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // Without a selection, nothing is deleted and the user sees a tip.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则。", "BizRuleAllocationFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Renumbers the remaining rows in grid order, so deleting the 2nd of 3 rows leaves
            // sort values 1 and 2 with no gap.
            int index = 1;
            for (DynamicObject row : entity) {
                row.set("sort", index++);
            }

            this.getModel().updateEntryCache(entity);
            this.getView().updateView(ENTRYENTITY);
        } else if (RULE_BEFORE.equals(key)) {
            // getLeftOrRight steps to the previous search hit and returns p1 as the node to
            // uncheck and p2 as the node to check; null means there is no hit to move to.
            Pair<String, String> beforPair = SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.<TreeView>getControl(TREEVIEW_AP), btns, TREEVIEW_AP);
            if (beforPair != null) {
                TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEVIEW_AP), TreeNode.class);
                String uncheckNode = beforPair.p1;
                String checkNode = beforPair.p2;
                this.linkCheckOrUnCheck(this.getControl(TREEVIEW_AP), false, uncheckNode, root);
                this.linkCheckOrUnCheck(this.getControl(TREEVIEW_AP), true, checkNode, root);
            }
        } else if (RULE_NEXT.equals(key)) {
            Pair<String, String> afterPair = SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.<TreeView>getControl(TREEVIEW_AP), btns, TREEVIEW_AP);
            if (afterPair != null) {
                String uncheckNode = afterPair.p1;
                String checkNode = afterPair.p2;
                TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEVIEW_AP), TreeNode.class);
                this.linkCheckOrUnCheck(this.getControl(TREEVIEW_AP), false, uncheckNode, root);
                this.linkCheckOrUnCheck(this.getControl(TREEVIEW_AP), true, checkNode, root);
            }
        } else if (BTN_CONFIRM.equals(key)) {
            // Hands the grid rows, with their sort, number, name and id columns, back to the
            // parent form before closing the dialog.
            this.getView().returnDataToParent(this.getModel().getEntryEntity(ENTRYENTITY));
            this.getView().close();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        Object src;
        // After a row move, the "sort" value of the first selected row is swapped with that of the
        // row above it, so the numbers stay tied to the order of the rows.
        if ("moveentrydown".equals(operateKey)) {
            int curRow = selectRows[0];
            src = this.getModel().getValue("sort", curRow);
            Object tar = this.getModel().getValue("sort", curRow - 1);
            this.getModel().setValue("sort", tar, curRow);
            this.getModel().setValue("sort", src, curRow - 1);
        } else if ("moveentryup".equals(operateKey)) {
            int curRow = selectRows[0];
            src = this.getModel().getValue("sort", curRow);
            Object tar = this.getModel().getValue("sort", curRow + 1);
            this.getModel().setValue("sort", tar, curRow);
            this.getModel().setValue("sort", src, curRow + 1);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    private void addAllRulePackage(List<String> ruleIds) {
        // The rule ids come from RULE_CACHE_ENTITY_IDS; a rule listed more than once there comes
        // back once, because the query filters by id with "in".
        List<Long> rules = LongUtil.toLongList(ruleIds);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_bizruleentity", "id,number,name", (new QFilter("id", "in", rules)).toArray());
        BatchInsertService<DynamicObject> bs = new BatchInsertService<>(ENTRYENTITY, ENTRYENTITY_FIELDS);
        // Numbering continues from the current row count; for example, with 3 existing rows the
        // new rows get sort values 4, 5 and so on.
        AtomicInteger index = new AtomicInteger(this.getModel().getEntryRowCount(ENTRYENTITY));
        bs.batchCreateNewEntryRow(this.getView(), dyns, mcData -> {
            List<Object> mcRowData = new ArrayList<>();
            for (String field : ENTRYENTITY_FIELDS) {
                switch (field) {
                    case "sort":
                        mcRowData.add(index.incrementAndGet());
                        break;
                    case "bizrulenumber":
                        mcRowData.add(mcData.getString("number"));
                        break;
                    case "bizrulename":
                        mcRowData.add(mcData.getString("name"));
                        break;
                    case "bizruleid":
                        mcRowData.add(mcData.get("id").toString());
                        break;
                    default:
                        break;
                }
            }

            return mcRowData.toArray();
        });
    }

    private void linkCheckOrUnCheck(TreeView ruleTree, Boolean checked, String nodeId, TreeNode root) {
        // A comma means a suffixed copy of a rule node; the part before the comma is the real rule
        // id, and checking by it reaches every copy.
        if (nodeId.contains(",")) {
            String src = nodeId.split(",")[0];
            this.checkOrUnChekNode(ruleTree, checked, root, src);
        } else {
            String str = this.getPageCache().get(RULE_CACHE_CATALOG_IDS);
            List<String> catalogList = (List)ObjectSerialUtil.deSerializedBytes(str);
            // checking a catalog node checks/unchecks every rule beneath it
            if (CollectionUtils.isNotEmpty(catalogList) && catalogList.contains(nodeId)) {
                // Only direct children carrying the "," suffix are passed on, so each duplicated
                // rule under the catalog changes together with its copies elsewhere; an id that is
                // neither a copy nor a catalog is left alone.
                List<TreeNode> selectNodes = new LinkedList<>();
                this.findNodeChildren(nodeId, root, selectNodes);
                for (TreeNode selectNode : selectNodes) {
                    if (selectNode.getId().contains(",")) {
                        this.checkOrUnChekNode(ruleTree, checked, root, selectNode.getId().split(",")[0]);
                    }
                }
            }
        }

    }

    /**
     * Collects every node whose id contains src and checks or unchecks all of them; unchecking
     * takes ids, while checking takes the node objects.
     */
    private void checkOrUnChekNode(TreeView ruleTree, boolean checked, TreeNode root, String src) {
        List<TreeNode> selectNodes = new LinkedList<>();
        this.findNode(src, root, selectNodes);
        if (checked) {
            ruleTree.checkNodes(selectNodes);
        } else {
            ruleTree.uncheckNodes((List)selectNodes.stream().map(TreeNode::getId).collect(Collectors.toList()));
        }

    }

    // ids of duplicated nodes carry a "," suffix, so matching is done with contains
    private void findNode(String nodeId, TreeNode treeNode, List<TreeNode> treeNodes) {
        if (treeNode.getId().contains(nodeId)) {
            treeNodes.add(treeNode);
        } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            for (TreeNode child : treeNode.getChildren()) {
                this.findNode(nodeId, child, treeNodes);
            }
        }

    }

    private void findNodeChildren(String nodeId, TreeNode treeNode, List<TreeNode> treeNodes) {
        // Exact-id match, unlike findNode; once the node is found, only its direct children are
        // collected and the search does not go deeper below it.
        if (treeNode.getId().equals(nodeId)) {
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                treeNodes.addAll(treeNode.getChildren());
            }
        } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            for (TreeNode node : treeNode.getChildren()) {
                this.findNodeChildren(nodeId, node, treeNodes);
            }
        }

    }

    /**
     * Loads the caller's earlier selection into the grid; when seqMap is empty, nothing is added,
     * even if ruleMap has rows.
     */
    private void refreshRulePackage(Map<String, Integer> seqMap, List<List<Object>> ruleMap) {
        if (!seqMap.isEmpty()) {
            BatchInsertService<List<Object>> bs = new BatchInsertService<>(ENTRYENTITY, ENTRYENTITY_FIELDS);
            AtomicInteger index = new AtomicInteger(this.getModel().getEntryRowCount(ENTRYENTITY));
            bs.batchCreateNewEntryRow(this.getView(), ruleMap, mcData -> {
                List<Object> mcRowData = new ArrayList<>();
                for (String field : ENTRYENTITY_FIELDS) {
                    switch (field) {
                        case "sort": {
                            int seq = index.incrementAndGet();
                            // A rule that has a sort number in seqMap keeps it; any other rule
                            // takes the next running number, which may repeat a kept number.
                            Integer existSeq = seqMap.get(mcData.get(0));
                            if (existSeq == null) {
                                mcRowData.add(seq);
                            } else {
                                mcRowData.add(existSeq);
                            }
                            break;
                        }
                        case "bizrulenumber":
                            mcRowData.add(mcData.get(1).toString());
                            break;
                        case "bizrulename":
                            mcRowData.add(mcData.get(2).toString());
                            break;
                        case "bizruleid":
                            mcRowData.add(mcData.get(0).toString());
                            break;
                        default:
                            break;
                    }
                }

                return mcRowData.toArray();
            });
        }

    }

    /**
     * Adds the checked tree nodes to the grid, skipping catalogs and rules already present; seqMap
     * can supply fixed sort numbers keyed by rule id.
     */
    private void addOneRule(List<Map<String, Object>> selectedRules, Map<Long, Integer> seqMap) {
        if (!selectedRules.isEmpty()) {
            Set<String> repeatIds = new HashSet<>(16);
            List<Map<String, Object>> newSelectRules = new ArrayList<>(10);
            // Suffixed copies are reduced to the real id and added once, so selecting two copies
            // of rule 101 yields a single row; plain ids pass through without this check.
            for (Map<String, Object> selectedRule : selectedRules) {
                String id = selectedRule.get("id").toString();
                if (id.contains(",")) {
                    String realId = id.split(",")[0];
                    if (repeatIds.add(realId)) {
                        Map<String, Object> newMap = new HashMap<>(selectedRule);
                        newMap.put("id", realId);
                        newSelectRules.add(newMap);
                    }
                } else {
                    newSelectRules.add(selectedRule);
                }
            }

            // Filters out rules already in the grid by their bizruleid, and catalog nodes by the
            // cached catalog ids, so selecting a catalog adds no row for it.
            DynamicObjectCollection exists = this.getModel().getEntryEntity(ENTRYENTITY);
            List<String> catalogList = (List)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(RULE_CACHE_CATALOG_IDS));
            if (!exists.isEmpty() || !catalogList.isEmpty()) {
                Set<String> existIds = (Set)exists.stream().map((exi) -> {
                    return exi.getString("bizruleid");
                }).collect(Collectors.toSet());
                newSelectRules.removeIf((map) -> {
                    return existIds.contains(map.get("id").toString()) || catalogList.contains(map.get("id").toString());
                });
            }

            // Nothing new remains after the filter, so no rows are inserted.
            if (newSelectRules.isEmpty()) {
                return;
            }

            BatchInsertService<Map<String, Object>> bs = new BatchInsertService<>(ENTRYENTITY, ENTRYENTITY_FIELDS);
            // New rows are numbered after the existing ones: with 2 rows present, the first added
            // rule gets sort 3.
            AtomicInteger index = new AtomicInteger(this.getModel().getEntryRowCount(ENTRYENTITY));
            bs.batchCreateNewEntryRow(this.getView(), newSelectRules, mcData -> {
                List<Object> mcRowData = new ArrayList<>();
                for (String field : ENTRYENTITY_FIELDS) {
                    switch (field) {
                        case "sort": {
                            int seq = index.incrementAndGet();
                            // The click handler passes an empty map, so in that path every row
                            // takes the running counter.
                            Integer existSeq = seqMap.get(LongUtil.toLong(mcData.get("id")));
                            if (existSeq == null) {
                                mcRowData.add(seq);
                            } else {
                                mcRowData.add(existSeq);
                            }
                            break;
                        }
                        case "bizrulenumber":
                            // Tree node text is built as "number name" in refreshRuleTree. Here
                            // the first space-separated token is taken as the number and the
                            // rest as the name.
                            mcRowData.add(mcData.get("text").toString().split(" ")[0]);
                            break;
                        case "bizrulename":
                            // Everything after the first space is kept as the name, so a name that
                            // contains spaces stays whole.
                            mcRowData.add(mcData.get("text").toString().split(" ", 2)[1]);
                            break;
                        case "bizruleid":
                            mcRowData.add(mcData.get("id").toString());
                            break;
                        default:
                            break;
                    }
                }

                return mcRowData.toArray();
            });
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则。", "BizRuleAllocationFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

    }

    @Override
    public String getModelNumber() {
        // Resolves the model number from the current model id; process members are looked up by
        // this number.
        return MemberReader.findModelNumberById(this.getModelId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Rebuilds the tree from scratch for the "type" form parameter and then refreshes the three
     * page-cache entries that the other handlers depend on.
     */
    private void refreshRuleTree() {
        TreeView tree = (TreeView)this.getControl(TREEVIEW_AP);
        tree.deleteAllNodes();
        TreeNode rootView = new TreeNode();
        rootView.setId("root");
        rootView.setText("rootCatalog");
        rootView.setParentid("");
        List<Map<String, String>> treeList = new ArrayList<>(10);
        List<String> catalogIdList = new ArrayList<>(10);
        List<String> ruleIdList = new ArrayList<>(10);
        // For RPT_ONLY, the rules come from the process allocation records; for any other type,
        // the rules of that execute type are listed directly under one catalog.
        String type = (String)this.getFormCustomParam("type");
        if (type.equals(BizRuleExecuteTypeEnum.RPT_ONLY.getCode())) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
            qfBuilder.add("bizrule.deletestatus", "=", false);
            List<String> process = this.getAllocateProcess();
            List<Long> ids = (List)process.stream().map((pro1) -> {
                return MemberReader.findProcessMemberByNum(this.getModelNumber(), pro1).getId();
            }).collect(Collectors.toList());
            List<String> otherType = Arrays.asList(BizRuleExecuteTypeEnum.RPT_ONLY.getCode(), BizRuleExecuteTypeEnum.XSYN_ONLY.getCode());
            (new QFilter("member", "in", ids)).and("bizrule.executetype", "=", BizRuleExecuteTypeEnum.ALL.getCode()).or(new QFilter("bizrule.executetype", "in", otherType));
            // Allocation rows of the model whose rule is not deleted, ordered by execsort, so the
            // rules inside each catalog follow the execution order.
            DynamicObjectCollection rules = QueryServiceHelper.query("bcm_bizrulealloprocess", "id,bizrule.id,bizrule.name,bizrule.number,bizrule.executetype,member", qfBuilder.toArray(), "execsort");
            ListMultimap<String, DynamicObject> multimap = ArrayListMultimap.create();
            Set<Long> exists = new HashSet<>(16);
            rules.forEach((rule) -> {
                // Rules of execute type ALL are grouped by their process member, whose value
                // matches the process id string used with multimap.get below.
                if (BizRuleExecuteTypeEnum.ALL.getCode().equals(rule.getString("bizrule.executetype"))) {
                    multimap.put(rule.getString("member"), rule);
                } else if (exists.add(rule.getLong("bizrule.id"))) {
                    multimap.put(rule.getString("bizrule.executetype"), rule);
                }

            });
            // An ALL catalog is hung under the root, and each allocation process becomes a catalog
            // beneath it that holds the rules grouped under its id.
            Map<String, String> defaultNode = new HashMap<>(4);
            defaultNode.put("id", BizRuleExecuteTypeEnum.ALL.getCode());
            defaultNode.put("number", BizRuleExecuteTypeEnum.ALL.getShowNumber());
            defaultNode.put("name", BizRuleExecuteTypeEnum.ALL.getDescription());
            defaultNode.put("parentid", "root");
            treeList.add(defaultNode);
            catalogIdList.add(BizRuleExecuteTypeEnum.ALL.getCode());
            for (String pro : process) {
                IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(this.getModelNumber(), pro);
                Map<String, String> nodeMap = new HashMap<>(4);
                String processId = processNode.getId().toString();
                nodeMap.put("id", processId);
                nodeMap.put("number", processNode.getNumber());
                // Process catalogs show "number name", the same text pattern that rule nodes use.
                nodeMap.put("name", processNode.getNumber() + " " + processNode.getName());
                nodeMap.put("parentid", BizRuleExecuteTypeEnum.ALL.getCode());
                treeList.add(nodeMap);
                catalogIdList.add(processId);
                List<DynamicObject> dyns = multimap.get(processId);
                if (CollectionUtils.isNotEmpty(dyns)) {
                    for (DynamicObject dyn : dyns) {
                        treeList.add(this.getRuleNodeMap(dyn, processId));
                        ruleIdList.add(dyn.getString("bizrule.id"));
                    }
                }
            }

            // RPT_ONLY and XSYN_ONLY each get their own top-level catalog under the root, holding
            // the rules grouped under that code.
            for (String other : otherType) {
                BizRuleExecuteTypeEnum enumByCode = BizRuleExecuteTypeEnum.getEnumByCode(other);
                Map<String, String> nodeMap = new HashMap<>(4);
                nodeMap.put("id", enumByCode.getCode());
                nodeMap.put("number", enumByCode.getShowNumber());
                nodeMap.put("name", enumByCode.getDescription());
                nodeMap.put("parentid", "root");
                List<DynamicObject> dyns = multimap.get(enumByCode.getCode());
                treeList.add(nodeMap);
                catalogIdList.add(enumByCode.getCode());
                if (CollectionUtils.isNotEmpty(dyns)) {
                    for (DynamicObject dyn : dyns) {
                        treeList.add(this.getRuleNodeMap(dyn, enumByCode.getCode()));
                        ruleIdList.add(dyn.getString("bizrule.id"));
                    }
                }
            }
        } else {
            QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
            qfBuilder.add("deletestatus", "=", false);
            BizRuleExecuteTypeEnum ex = BizRuleExecuteTypeEnum.getEnumByCode(type);
            qfBuilder.add("executetype", "=", ex.getCode());
            DynamicObjectCollection rules = QueryServiceHelper.query("bcm_bizruleentity", "id,name,number,executetype", qfBuilder.toArray());
            // This branch adds a map node with id "root" and parent "0" plus one catalog for the
            // type; every rule of that type hangs under the catalog.
            Map<String, String> defaultNode = new HashMap<>(4);
            defaultNode.put("id", "root");
            defaultNode.put("number", "root");
            defaultNode.put("name", "root");
            defaultNode.put("parentid", "0");
            treeList.add(defaultNode);
            Map<String, String> nodeMap = new HashMap<>(4);
            nodeMap.put("id", ex.getCode());
            nodeMap.put("number", ex.getShowNumber());
            nodeMap.put("name", ex.getDescription());
            nodeMap.put("parentid", "root");
            treeList.add(nodeMap);
            catalogIdList.add(ex.getCode());
            // The node text "number name" built here is what addOneRule later splits back into
            // number and name.
            for (DynamicObject dyn : rules) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dyn.getString("id"));
                map.put("name", dyn.getString("number") + " " + dyn.getString("name"));
                map.put("number", dyn.getString("number"));
                map.put("parentid", ex.getCode());
                treeList.add(map);
                ruleIdList.add(dyn.getString("id"));
            }
        }

        // Finds ids that occur more than once, such as a rule allocated to two processes, before
        // any suffix is added.
        Set<String> ids = new HashSet<>();
        Set<String> repeatIds = new HashSet<>();
        for (Map<String, String> nodeMap : treeList) {
            if (ids.contains(nodeMap.get("id"))) {
                repeatIds.add(nodeMap.get("id"));
            } else {
                ids.add(nodeMap.get("id"));
            }
        }

        // a rule may appear under several catalogs; make its node ids unique
        for (Map<String, String> node : treeList) {
            if (repeatIds.contains(node.get("id"))) {
                node.put("id", node.get("id") + "," + GlobalIdUtil.genGlobalLongId());
            }
        }

        // The flat maps are linked into a tree by parentid under rootView, and all nodes are
        // expanded before the tree is shown.
        BCMTreeUtils.setEntryNode(rootView, treeList, rootView.getId());
        BCMTreeUtils.spreadAllNode(rootView);
        tree.addNode(rootView);
        this.getView().updateView(TREEVIEW_AP);
        // These three cache writes must stay in step with the tree that was just built, because
        // every check, search and add handler reads them back.
        this.getPageCache().put(RULE_CACHE_CATALOG_IDS, toByteSerialized(catalogIdList));
        this.getPageCache().put(RULE_CACHE_ENTITY_IDS, toByteSerialized(ruleIdList));
        this.getPageCache().put(TREEVIEW_AP, SerializationUtils.toJsonString(rootView));
    }

    /**
     * Builds a tree-node map for an allocation row, using the rule's id and "number name" text,
     * placed under the given catalog id.
     */
    private Map<String, String> getRuleNodeMap(DynamicObject rule, String parentId) {
        Map<String, String> map = new HashMap<>();
        map.put("id", rule.getString("bizrule.id"));
        map.put("name", rule.getString("bizrule.number") + " " + rule.getString("bizrule.name"));
        map.put("number", rule.getString("bizrule.number"));
        map.put("parentid", parentId);
        return map;
    }

    /**
     * Lists the process numbers whose allocated rules are shown; in this code it is only called
     * when the type is RPT_ONLY.
     */
    private List<String> getAllocateProcess() {
        BizRuleExecuteTypeEnum type = BizRuleExecuteTypeEnum.getEnumByCode((String)this.getFormCustomParam("type"));
        List<String> process = new ArrayList<>(10);
        switch(type) {
            case RPT_ONLY:
                process.addAll(Arrays.asList("EIRpt", "IRpt", "ERAdj", "RAdj"));
                // CSTE is added for RPT_ONLY only when isCM() is true.
                if (this.isCM()) {
                    process.add("CSTE");
                }
                break;
            case EQUITY_ONLY:
                process.addAll(Arrays.asList("ERAdj", "ADJ", "CADJ", "EJE", "CCADJ"));
                break;
            case INTR_ONLY:
                process.add("ADJ");
                break;
            // Any type not listed above falls back to EIRpt, IRpt and CSTE.
            default:
                process.addAll(Arrays.asList("EIRpt", "IRpt", "CSTE"));
        }

        return process;
    }
}
