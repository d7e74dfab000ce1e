/*
 * Searches a tree of dimension members for nodes whose name or number matches a JSON search
 * request, and shows one match at a time in a tree entry grid. A constructor builds or fetches the
 * tree from the common cache and fills findList with the matching long numbers, exact matches
 * ahead of partial ones. doSearch takes one entry of findList by index, rebuilds the page entry as
 * the root, the path down to that member and the siblings along the path, and returns the row to
 * focus. setSearchAtFindListIndex moves that index, and expandSearchedMemberRow expands and
 * selects the row, so a constructor must run before either.
 */
package kd.fi.bcm.formplugin.dimension.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class DimensionMemberSearch {

    /**
     * Long numbers of matched nodes: all exact matches first, then all partial ones, each group in
     * pre-order. A node appears once for every search value it matches, so duplicates are
     * possible.
     */
    private List<String> findList;
    private DimensionTree<String, DimensionNode> tree;


    public DimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText,
            String formId) {
        findList = new ArrayList<>(10);
        // Only the first member is read for the key, so the array must not be empty.
        String key = getKeyOfTree(dimensionMembers[0], formId);
        // The tree is identified in the common cache by the key alone, not by the member array
        // passed in.
        tree = GlobalCacheServiceHelper
                .getOrLoadFromCommonCache(key, () -> buildTree(dimensionMembers, entryFields));
        // The root is tested here, but not in the hierarchy constructor.
        findIndexListDeep(tree, searchText, true);
    }

    public DimensionMemberSearch(List<DynamicObject> members, List<String> properties, String searchText,
            Map<Long, Set<Long>> rootId2Nodes) {
        findList = new ArrayList<>(10);
        // The entity type name of the first member takes the place of the form id in the cache
        // key.
        String key = getKeyOfTree(members.get(0), members.get(0).getDynamicObjectType().getName());
        tree = GlobalCacheServiceHelper
                .getOrLoadFromCommonCache(key, () -> buildTreeOfHie(members, properties, rootId2Nodes));
        // Only the root's descendants are searched here.
        findIndexListDeep(tree, searchText, false);
    }

    private String getKeyOfTree(DynamicObject dimensionMember, String formId) {
        long modelId = dimensionMember.getLong("model");
        long dimId = dimensionMember.getLong("dimension");
        long cslId = 0;
        if (dimensionMember.getDynamicObjectType().getProperties().stream()
                .anyMatch(x -> x.getName().equals("cslscheme"))) {
            cslId = dimensionMember.getLong("cslscheme");
        }
        // For form id f, model 1 and dimension 2, the key is "f_1_2_" when there is no cslscheme
        // property or its value is 0, and "f_1_2_5" when the scheme is 5.
        return formId + "_" + modelId + "_" + dimId + "_" + (cslId == 0 ? "" : cslId);
    }

    public int doSearch(AbstractFormDataModel pageDataModel, List<String> entryFields, String entryName,
            boolean isContainRoot, int nextIndex) {
        List<DimensionTree<String, DimensionNode>> showList = new LinkedList<>();
        Map<String, Integer> focusId = new HashMap<>(16);
        // An out-of-range index returns -1 before the page entry is touched.
        if (nextIndex >= findList.size() || nextIndex < 0) {
            return -1;
        }
        searchByLongNumberAndExpandToList(tree, showList, findList.get(nextIndex), focusId);
        // Without the root, the first row is dropped and the focus moves up one row, so focus 3
        // becomes 2. A focus of 0 stays 0.
        if (!isContainRoot && showList.size() > 0 && focusId.get("focus") != null) {
            showList.remove(0);
            Integer focus = focusId.get("focus");
            if (focus > 0) {
                focus--;
                focusId.put("focus", focus);
            }
        }
        fillPageEntries(pageDataModel, showList, entryFields, entryName);
        // The result is -1 when the target long number was not reached on the path through the
        // tree.
        return focusId.get("focus") != null ? focusId.get("focus") : -1;
    }

    private DimensionTree<String, DimensionNode> buildTree(DynamicObject[] dimensionMembers, List<String> entryFields) {
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dimensionMembers);
        // Long numbers are recomputed only when longnumber is one of the entry fields.
        if (entryFields.contains("longnumber")) {
            DimensionNode.updateLongNumber(tree);
        }
        return tree;
    }

    private DimensionTree<String, DimensionNode> buildTreeOfHie(List<DynamicObject> members, List<String> properties,
            Map<Long, Set<Long>> rootId2Nodes) {
        // Also stores the built tree in the tree field before returning it.
        tree = TreeEntryNewUtil.buildDimTree(members, rootId2Nodes);
        if (properties.contains("longnumber")) {
            DimensionNode.updateLongNumber(tree);
        }
        return tree;
    }

    /**
     * Exact matches are appended to findList ahead of partial matches, so an exact hit deep in the
     * tree comes before a partial hit near the root.
     */
    private List<String> findIndexListDeep(DimensionTree<String, DimensionNode> dimensionTreeRoot, String searchText,
            boolean isContainRoot) {
        List<String> fullMatch = new ArrayList<>(10);
        List<String> fuzzyMatch = new ArrayList<>(10);
        if (isContainRoot) {
            addThisOneOrNot(dimensionTreeRoot, searchText, fullMatch, fuzzyMatch);
        }
        preOrderTravel(dimensionTreeRoot, searchText, fullMatch, fuzzyMatch);
        findList.addAll(fullMatch);
        findList.addAll(fuzzyMatch);
        return findList;
    }

    /**
     * Visits each node before its children, recursing once for each level of depth.
     */
    private void preOrderTravel(DimensionTree<String, DimensionNode> tempTreeNode, String searchText,
            List<String> fullMatch, List<String> fuzzyMatch) {
        for (DimensionTree<String, DimensionNode> child : tempTreeNode.getChildren()) {
            addThisOneOrNot(child, searchText, fullMatch, fuzzyMatch);
            preOrderTravel(child, searchText, fullMatch, fuzzyMatch);
        }
    }

    /**
     * searchText has the shape {"searchFields":[{"fieldName":["number","name"],"value":["ab"]}]}.
     * The lower-case keys are also read. The text is parsed again for every node visited.
     */
    private void addThisOneOrNot(DimensionTree<String, DimensionNode> tempTreeNode, String searchText,
            List<String> fullMatch, List<String> fuzzyMatch) {
        DynamicObject dyn = tempTreeNode.getData().getDyn();
        // Lower-casing with Locale.ENGLISH keeps case folding independent of the JVM default
        // locale.
        String name = dyn.getString("name").toLowerCase(Locale.ENGLISH);
        String number = dyn.getString("number").toLowerCase(Locale.ENGLISH);
        JSONObject searchContentJson = JSONObject.parseObject(searchText);
        JSONArray fields = searchContentJson.getJSONArray("searchFields");
        // 兼容小写
        if (fields == null) {
            fields = searchContentJson.getJSONArray("searchfields");
        }
        for (Object searchJson : fields) {
            JSONObject searchJsonObj = (JSONObject) searchJson;
            JSONArray fieldName = searchJsonObj.getJSONArray("fieldName");
            // 兼容小写
            if (fieldName == null) {
                fieldName = searchJsonObj.getJSONArray("fieldname");
            }

            String longNumber = tempTreeNode.getData().getLongNumber();
            JSONArray values = searchJsonObj.getJSONArray("value");
            for (Object value : values) {
                // Values are lower-cased and trimmed, so " CA " matches name "Cash" as a partial
                // match, and "cash" as an exact match.
                String valueStr = ((String) value).toLowerCase(Locale.ENGLISH).trim();
                // With two or more field names, name and number are both tested whatever names are
                // listed. A single name other than number or name adds nothing.
                if (fieldName.size() > 1) {
                    if (name.equalsIgnoreCase(valueStr) || number.equalsIgnoreCase(valueStr)) {
                        fullMatch.add(longNumber);
                    } else if (name.contains(valueStr) || number.contains(valueStr)) {
                        fuzzyMatch.add(longNumber);
                    }
                } else {
                    if ("number".equals(fieldName.getString(0))) {
                        if (number.equalsIgnoreCase(valueStr)) {
                            fullMatch.add(longNumber);
                        } else if (number.contains(valueStr)) {
                            fuzzyMatch.add(longNumber);
                        }
                    } else if ("name".equals(fieldName.getString(0))) {
                        if (name.equalsIgnoreCase(valueStr)) {
                            fullMatch.add(longNumber);
                        } else if (name.contains(valueStr)) {
                            fuzzyMatch.add(longNumber);
                        }
                    }
                }
            }
        }


    }


    /**
     * The root is added first. If it is the target, the focus is its row. If a direct child is the
     * target, all children follow the root. Otherwise the walk recurses into the child on the
     * target's path and lists the other children unexpanded. For root R with children X, Y and Z
     * and a target under Y, the list is R, X, then Y and its expansion, then Z.
     */
    private void searchByLongNumberAndExpandToList(DimensionTree<String, DimensionNode> root,
            List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
        showList.add(root);
        if (findAtCurrentLevel(root, showList, longNumber, focusId)) {
            return;
        }

        if (findAtNextLevel(root, showList, longNumber, focusId)) {
            // The focus was computed before the children are appended. With 3 rows already listed
            // and the matching child third (offset 2), the focus is 5, which is where that child
            // lands.
            showList.addAll(root.getChildren());
        } else {
            // startsWith is case-sensitive and also accepts partial segments, so "10" is a prefix
            // of "101". The longest prefix wins. If no child qualifies, all children are listed
            // and no focus is set.
            DimensionTree<String, DimensionNode> pathChild = null;
            for (DimensionTree<String, DimensionNode> child : root.getChildren()) {
                String childLongNumber = child.getData().getLongNumber();
                if (longNumber.startsWith(childLongNumber) && (pathChild == null
                        || childLongNumber.length() > pathChild.getData().getLongNumber().length())) {
                    pathChild = child;
                }
            }
            for (DimensionTree<String, DimensionNode> child : root.getChildren()) {
                // Descends only into the child whose long number is the longest prefix of the target's.
                if (child == pathChild) {
                    searchByLongNumberAndExpandToList(child, showList, longNumber, focusId);
                } else {
                    showList.add(child);
                }
            }
        }
    }

    private boolean findAtCurrentLevel(DimensionTree<String, DimensionNode> root,
            List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
        if (longNumber.equalsIgnoreCase(root.getData().getLongNumber())) {
            // The node being tested was just appended, so its row is the last index.
            focusId.put("focus", showList.size() - 1);
            return true;
        }
        return false;
    }

    private boolean findAtNextLevel(DimensionTree<String, DimensionNode> root,
            List<DimensionTree<String, DimensionNode>> showList, String longNumber, Map<String, Integer> focusId) {
        int offsetFocus = 0;
        for (DimensionTree<String, DimensionNode> child : root.getChildren()) {
            if (longNumber.equalsIgnoreCase(child.getData().getLongNumber())) {
                focusId.put("focus", showList.size() + offsetFocus);
                return true;
            }
            offsetFocus++;
        }
        return false;
    }

    /**
     * Clears the entry and creates size blank rows between beginInit and endInit, ready for
     * fillPageEntries to copy values into.
     */
    private void readyTreeEntriesRows(AbstractFormDataModel formPageModel, String entryName, int size) {
        formPageModel.getDataEntity(true);
        formPageModel.deleteEntryData(entryName);
        formPageModel.beginInit();
        formPageModel.batchCreateNewEntryRow(entryName, size);
        formPageModel.endInit();
    }

    private void fillPageEntries(AbstractFormDataModel dataModel,
            List<DimensionTree<String, DimensionNode>> treeList, List<String> entryFields, String entryName) {
        readyTreeEntriesRows(dataModel, entryName, treeList.size());
        // The property collection of the first node's type is used for every row, so all nodes are
        // expected to share that type.
        DynamicObjectType type = treeList.get(0).getData().getDyn().getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        int rowInx = 0;

        for (DimensionTree<String, DimensionNode> treeNode : treeList) {
            // Row i of the entry receives node i of treeList.
            DynamicObject rowObj = dataModel.getEntryRowEntity(entryName, rowInx);
            // 拷贝值到页面
            TreeEntryNewUtil.copyDynValue(entryFields, properties, treeNode.getData(), rowObj);
            rowInx++;
        }
    }

    public void expandSearchedMemberRow(AbstractFormPlugin formPlugin, IDataModel dataModel, String entryName,
            int searchRowIdx) {
        // The view is refreshed before the grid is collapsed from row 0, expanded along the rows
        // returned by TreeEntryEntityUtil.focus, and the searched row is selected and clicked.
        formPlugin.getView().updateView(entryName);
        int[] needExpandIds = TreeEntryEntityUtil.focus(dataModel, searchRowIdx);
        TreeEntryGrid treeEntry = formPlugin.getControl(entryName);
        treeEntry.collapse(0);
        treeEntry.expandOne(needExpandIds);
        treeEntry.selectRows(searchRowIdx);
        treeEntry.entryRowClick(searchRowIdx);
    }

    /**
     * type is the step added to currentIndex, for example 1 or -1. The pair holds a message and
     * the index to use. An empty message means the move succeeded.
     */
    public Pair<String, Integer> setSearchAtFindListIndex(int type, int currentIndex) {
        if (findList.isEmpty()) {
            return Pair.onePair(
                    ResManager.loadKDString("未找到匹配项。", "DimensionMemberSearch_0", "fi-bcm-formplugin",
                            new Object[0]),
                    currentIndex);
        } else {
            int result = currentIndex + type;
            // With 3 matches, currentIndex 2 and type 1, the result 3 is out of range, so the
            // message is returned with index 2 unchanged. From -1 with type 1, the result is ("",
            // 0).
            if (result >= findList.size()) {
                return Pair.onePair(ResManager
                                .loadKDString("已无其他匹配项。", "DimensionMemberSearch_1", "fi-bcm-formplugin",
                                        new Object[0]),
                        currentIndex);
            } else if (result < 0) {
                return Pair.onePair(ResManager
                                .loadKDString("已无其他匹配项。", "DimensionMemberSearch_1", "fi-bcm-formplugin",
                                        new Object[0]),
                        currentIndex);
            } else {
                return Pair.onePair("", result);
            }
        }
    }
}
