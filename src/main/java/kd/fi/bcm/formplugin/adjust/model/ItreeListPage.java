/*
 * Default methods that keep per-tree UI state in the page cache, each under a key built from a
 * fixed prefix plus a tree sign: the selected node id, the ordered history of selected ids, the
 * show type and the active tab. Search and next/previous navigation pass the tree control and
 * cache key for a sign on to SearchUtil. findCacheNode reads the history to decide which node a
 * tree should select first, so setSelectId has to run on each selection for that choice to follow
 * the user. Implementers supply the page cache, the view and the model id.
 */
package kd.fi.bcm.formplugin.adjust.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.SearchUtil;

public interface ItreeListPage {
    /**
     * Each prefix is joined to a tree sign to form a control key or cache key; for example, sign
     * "entity" gives control key "treeview_entity" and cache key "cache_entity".
     */
    String tabpageap_keyStr = "tabpageap_";
    String treeview_keyStr = "treeview_";
    String cache_keyStr = "cache_";
    String selectPathStr = "selectPathStr_";
    String selectIdStr = "selectId_";
    String showTypeStr = "showType_";
    String entityTreeSign = "entity";

    /**关键字搜索成员
     * @param treeSign 树标识
     * @param text 搜索的文本
     * @param isForTreeModel 成员列表中，实体树模板和指标树模板，成员不重复展示，其他树会在一个组织有一个树节点
     */
    default void searchMember(String treeSign, String text,boolean isForTreeModel) {
        // A null or empty query takes the else branch; any other query is lower-cased with the
        // English locale and trimmed before SearchUtil runs.
        if (StringUtils.isNotEmpty(text)) {
            SearchUtil.searchMember(text.toLowerCase(Locale.ENGLISH).trim(), this.getView(), this.getPageCache(), (TreeView)this.getView().getControl(getTreeViewKey(treeSign)), getTreeCacheKey(treeSign),isForTreeModel);
        } else {
            // Any earlier result list held under "resultlist" is dropped, so a blank search leaves
            // no results behind.
            this.getPageCache().put("resultlist", null);
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
        }
    }

    /**用户选择上一个或者下一个成员
     * @param treeSign 树标识
     * @param key 成员number
     * @param btns 按钮标识
     * @param isForTreeModel
     */
    default void getLeftOrRight(String treeSign, String key, String[] btns,boolean isForTreeModel) {
        // The same control key and cache key as searchMember are used, so navigation works on the
        // tree that the search filled.
        SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, (TreeView)this.getView().getControl(getTreeViewKey(treeSign)), btns, getTreeCacheKey(treeSign),isForTreeModel);
    }

    /**获取调整工作台树选中树节点id
     * @return
     */
    default String getSelectId(String treeSign) {
        String selectId =  this.getPageCache().get(getSelectIdKey(treeSign));
        // A missing or empty entry reads as "0", so callers always get a string.
        return StringUtils.isEmpty(selectId)?"0":selectId;
    }

    /**设置调整工作台树选中树节点id
     * @param selectedId
     */
    default void setSelectId(String treeSign,String selectedId) {
        this.getPageCache().put(getSelectIdKey(treeSign),selectedId);
        List<String> selectnodes = getSelectPathList(treeSign);
        // Removing the id and then appending it moves it to the end, so the last element is always
        // the latest selection, which findCacheNode relies on. remove drops only the first match,
        // so the history keeps no duplicates of that id only if it held none before.
        selectnodes.remove(selectedId);
        selectnodes.add(selectedId);
        // The list is written back in full; a change made only to the list that getSelectPathList
        // returned is not kept in the cache.
        this.getPageCache().put(getSelectPathKey(treeSign), ObjectSerialUtil.toByteSerialized(selectnodes));
    }


    /**
     * 默认选中节点，如果是实体成员，需要用户选择偏好设置的组织；版本、公司、科目、场景等类型成员，选中第一个成员
     * @param treeNode 实体或者模板树
     * @param treeSign 树标识
     * @param needUserSelect 是否是实体成员树，且需要用户选择偏好设置的组织，true-是；false-不是
     * @return
     */
    default TreeNode findCacheNode(TreeNode treeNode, String treeSign, boolean needUserSelect)
    {
        String selectnode = null;
        List<String> selectOrgPathList = getSelectPathList(treeSign);
        // With no history, the entity tree uses the user's preferred organisation when
        // needUserSelect is true, and every other tree starts from the root. With history, the
        // latest entry wins.
        if (CollectionUtil.isEmpty(selectOrgPathList)) {
            if (needUserSelect && entityTreeSign.equals(treeSign)) {
                selectnode = GuidePageUtils.getUserSelectOrg(getView(), RequestContext.getOrCreate().getCurrUserId(), getModelId(), false, false);
                // A preference that is not a valid long stays in selectnode unchanged; the lookup
                // after the branch then falls back on the tree.
                if (LongUtil.isvalidLong(selectnode)) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(selectnode));
                    boolean hide =    orgNode ==IDNumberTreeNode.NotFoundTreeNode|| "Entity".equals(orgNode.getNumber()); //没有设置偏好设置或者偏好设置的组织不存在或者是隐藏节点Entity
                    // The preference is replaced when it is not found, is the hidden "Entity"
                    // node, or is missing from this tree within a depth of 999. In that case the
                    // first child is used, or the root when the tree has no children.
                    if (hide || treeNode.getTreeNode(selectnode, 999) == null)//实体树上没有找到
                    {
                        if (CollectionUtil.isEmpty(treeNode.getChildren())) {//实体树
                            selectnode = treeNode.getId();
                        } else {
                            selectnode = treeNode.getChildren().get(0).getId();
                        }
                    }
                }
            } else//其他树默认选中第一个
            {
                selectnode = treeNode.getId();
            }
        } else {
            selectnode = selectOrgPathList.get(selectOrgPathList.size() - 1);
        }

        // This second fallback also covers a stale history id that is no longer in the tree, so
        // the method never returns null.
        TreeNode childTreeNode = treeNode.getTreeNode(selectnode, 999);
        if (null == childTreeNode) {
            childTreeNode = CollectionUtil.isEmpty(treeNode.getChildren()) ? treeNode : treeNode.getChildren().get(0);
        }

        // Only the parent id and id are copied into a new node with empty text; the node found in
        // the tree is not returned.
        return new TreeNode(childTreeNode.getParentid(), childTreeNode.getId(), "");
    }


    /**获取调整工作台树展开节点，获取传入的成员树标识所属树类型(组织，科目，场景等)的所有展开节点
     * @param treeSign 树标识
     */
    default List<String> getSelectPathList(String treeSign) {
        String selectPathCache = this.getPageCache().get(getSelectPathKey(treeSign));
        // An empty cache entry gives a new empty list; otherwise the bytes are deserialized and
        // cast to a list of strings without a check.
        return StringUtils.isEmpty(selectPathCache) ? Lists.newArrayList() : (List<String>) ObjectSerialUtil.deSerializedBytes(selectPathCache);
    }

    /**清空调整工作台树展开节点，清空传入的成员树标识所属树类型(组织，科目，场景等)的所有展开节点
     * @param treeSign 树标识
     */
    default void clearSelectPath(String treeSign) {
        // Both the history and the selected id are cleared, so the next getSelectId returns "0".
        // The show type and active tab are left as they are.
        this.getPageCache().remove(getSelectPathKey(treeSign));
        this.getPageCache().remove(getSelectIdKey(treeSign));
    }

    /**设置组织标签和模板标签的树展示类型 成员树、版本树、场景树、科目树、自定义维度、规则之类树的类型的类型
     * @param treeSign 树标识
     * @param showType
     */
    default void setShowType(String treeSign,String showType) {
        this.getPageCache().put(showTypeStr + treeSign, showType);
    }

    default String getShowType(String treeSign ) {
        return this.getPageCache().get(showTypeStr + treeSign);
    }


    /**记录用户选中的组织树类型，和getActiveTreeTabKey配套使用 添加组织 存在重入时，要获取加组织之前所在的tab页标识
     * @param treeSign 树标识
     */
    default void setActiveTreeTab(String treeSign) {
        // A single "tabSelected" key is used for every tree sign, so the page keeps only one
        // active tab.
        this.getPageCache().put("tabSelected", treeSign);
    }

    default String getActiveTreeTabKey() {
        return this.getPageCache().get("tabSelected");
    }

    /**
     * 调整工作台树选中树节点id
     * @param treeSign
     * @return 缓存key
     */
    default String getSelectIdKey(String treeSign) {
        return selectIdStr + treeSign;
    }
    /**
     * 调整工作台树展开节点 保存在缓存全路径的key，因为有切换组织的功能，所以要区分组织形态分别保存缓存
     * @param treeSign 不同树类型作为标识
     * @return 缓存key
     */
    default String getSelectPathKey(String treeSign) {
        return selectPathStr + treeSign;
    }
    /**
     * 调整工作台树缓存key
     * @param treeSign
     * @return 缓存key
     */
    default String getTreeCacheKey(String treeSign) {
        return cache_keyStr + treeSign;
    }
    /**
     * 树控件key
     * @param treeSign
     * @return 缓存key
     */
    default String getTreeViewKey(String treeSign) {
        return treeview_keyStr + treeSign;
    }
    /**
     * 树界面key
     * @param treeSign treeSign
     * @return key
     */
    default String getTabPageKey(String treeSign) {
        return tabpageap_keyStr + treeSign;
    }
    /**
     * Every default method reaches state through these three methods, which implementers must
     * provide.
     */
    IPageCache getPageCache();
    IFormView getView();
    long getModelId();
}
