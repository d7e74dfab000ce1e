package kd.fi.bcm.formplugin.dimension;

import com.google.common.cache.Cache;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 维度管理列表
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener,
        SelectRowsEventListener, IListPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";
    /**
     * Member entities whose preset members (issysmember == 1) must keep their position. It is
     * checked against the entity name in both moveUpMember and moveDownMember.
     */
    private static final List NOT_ALLOW_MOVE = Lists.newArrayList(
            new String[]{"bcm_fymembertree",
                         "bcm_periodmembertree",
                         "bcm_processmembertree",
                         "bcm_currencymembertree",
                         "bcm_audittrialmembertree",
                         "bcm_changetypemembertree",
                         "bcm_icmembertree"});

    /**
     * 搜索操作清空上次搜索缓存
     */
    protected void deleteSearchCache() {
        getPageCache().remove("allshowrowid");
        getPageCache().remove("rowlist");
        getPageCache().remove("rowcount");
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Resets both the client-side search condition and the server control key, so the box
        // shows empty and the next search starts fresh.
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        Search search = this.getView().getControl("searchap");
        search.setSearchKey("");

        getPageCache().remove("search");
        getPageCache().remove("searchText");
        getPageCache().remove("lastsearch");
        getPageCache().remove("lastselect");

        // Clears every entry of the member-search cache and every common-cache key starting with
        // "MemberSearch_", not only entries made by this page.
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    /**
     * 点击事件的公共处理。
     *
     * @param dimensionNum 维度的编码
     */
    protected void handleOnClickCommonEvent(String dimensionNum) {
        // Search state is cleared first so results from the previous dimension are not reused for
        // the new one.
        deleteSearchCache();

        AbstractGrid control = this.getControl("billlistap");
        // Sort, old condition and column filters of the grid are dropped so they don't carry over
        // to the new dimension's rows.
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);
        // Cut buffers are cleared so a cut made under the previous dimension cannot be pasted into
        // this one.
        getPageCache().put("cutmember", null);
        getPageCache().put("allcutmember", null);
        editEnable(true);
        // In the intercompany dimension, search, up/down, expand and cut/paste are unavailable.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            this.getView().setEnable(Boolean.FALSE, "searchap", "imageup", "imagedown");
            this.getView().setVisible(false, "packandexpend", "baritemcut", "baritempaste");
        } else {
            this.getView().setEnable(Boolean.TRUE, "searchap", "imageup", "imagedown");
            this.getView().setVisible(true, "packandexpend", "baritemcut", "baritempaste");
        }

        // 实体维度，且不是报表场景，才显示添加方案
        if ("Entity".equals(dimensionNum) && !isRPT()) {
            this.getView().setVisible(true, "baritemaddscheme");
        } else {
            this.getView().setVisible(false, "baritemaddscheme");
        }

        // 期间维度不允许添加共享成员
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            this.getView().setVisible(false, "baritemaddshare");
        } else {
            this.getView().setVisible(true,"baritemaddshare");
        }
    }

    /**
     * 取树中焦点节点的维度ID，没有焦点节点时取缓存中的维度ID
     */
    protected String getSelectDimensionId(TreeView tree) {
        String dimensionID;
        TreeView.TreeState state = tree.getTreeState();
        // The focused tree node wins. Without one, the last id cached under dimensionCacheKey is
        // used, which may be null.
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = getPageCache().get(dimensionCacheKey);
        }
        return dimensionID;
    }

    protected void treeOnClick(TreeView tree) {
        // 选定的维度ID。
        String dimensionID = getSelectDimensionId(tree);

        // Old rows are removed before rebuilding so rows from the previous dimension don't remain.
        this.getModel().deleteEntryData("treeentryentity");

        // The selected id is cached before building, because getDimension() and
        // resetUIStatusOnEntryClick read it from the page cache.
        getPageCache().put(dimensionCacheKey, dimensionID);
        getPageCache().put("dimensionChange", "true");
        DynamicObject dimension = this.getDimension(dimensionID);
        String pageItem = getPageCache().get("pageItem");
        // If no dimension is found, the entry stays empty and the buttons keep their previous
        // state.
        if (dimension != null) {
            String dimMemberSign = dimension.getString("membermodel");
            // Entity, account and user-defined dimensions shown as a flat table allow no
            // structural edits, so those buttons are disabled.
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign)
                    || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                this.buildMemberList();
                this.getView().setEnable(false,
                        "baritemaddsub",
                        "baritemaddlevel",
                        "baritemaddshare",
                        "baritemaddscheme",
                        "baritemmove",
                        "baritemap",
                        "baritemdel",
                        "packandexpend"
                        );
                this.getView().setVisible(false,"barsycnbymember");
            } else if ("tree_table".equals(pageItem) && "bcm_userdefinedmembertree".equals(dimMemberSign)) {
                this.buildCslTreeOfList();
                this.getView().setEnable(false,
                        "baritemaddscheme",
                        "baritemmove",
                        "packandexpend",
                        "baritemdel");
                this.getView().setEnable(true, "baritemap");
                this.getView().setVisible(false,"barsycnbymember");
            } else {
                this.buildMemberTrees(dimension, dimensionID);
                this.getView().updateView("treeentryentity");
                this.getView().setEnable(true,
                        "baritemaddsub",
                        "baritemaddlevel",
                        "baritemaddshare",
                        "baritemaddscheme",
                        "baritemmove",
                        "baritemap",
                        "baritemdel",
                        "packandexpend"
                        );
                this.getView().setVisible(true,"barsycnbymember");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            // 主模型ID
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if (modelId != null) {
                // 判断是不是切换了模型
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                getPageCache().remove("notsysdim");
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                TreeView tree = this.getView().getControl("treeviewap");
                //  清空现有的维度树
                tree.deleteAllNodes();

                searchDimension(getTimer(), modelId);
                // CM 场景下重建 Csl 树
                if (this.isCM()) {
                    this.getPageCache().remove("csltreenodeclick");
                    buildCslTree();
                }

                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
                Search search = this.getView().getControl("searchap");
                search.setSearchKey("");
                // 切换扩展模型按钮
                this.switchExtendsModelBtnMode();
            } else {
                // A cleared model field is undone by writing back the cached model id.
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
            }
        } else if ("inclusubordimems".equals(name)) {
            // Toggling the include-subordinate flag re-runs the node click so the list is reloaded
            // with the new setting.
            TreeView tree = this.getView().getControl("treeviewapnode");
            this.nodeClick(tree);
        }
    }

    // 如果没有扩展模型，隐藏扩展模型按钮
    protected void switchExtendsModelBtnMode() {
        QFBuilder qb = new QFBuilder("model", "=", getModelId());
        // The extended-model button is shown only when bcm_dimension_ext has rows for the current
        // model.
        if (!QueryServiceHelper.exists("bcm_dimension_ext", qb.toArray())) {
            this.getView().setVisible(false, "extendsmodel");
        } else {
            this.getView().setVisible(true, "extendsmodel");
        }
    }

    /**
     * 查询所有的树成员id、parentid
     *
     * @param dimensionID 维度ID
     * @param modelId     主模型ID
     */
    private List<Map<String, String>> getallnode(String dimensionID, String modelId) {
        String entityId = getPageCache().get(memberformCacheKey);
        // Long.parseLong throws if modelId or dimensionID is null or not numeric.
        QFilter qf = new QFilter("model", "=", Long.parseLong(modelId));
        qf.and("dimension", "=", Long.parseLong(dimensionID));

        // The id/parentid list is cached in the common cache, keyed by entity, model and dimension
        // ids joined without a separator. The query only runs when that key is not loaded.
        return (List<Map<String, String>>) GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllNode_" + entityId + modelId + dimensionID,
                () -> {
                    List<Map<String, String>> treelist = new ArrayList<>(10);
                    DynamicObjectCollection query = QueryServiceHelper.query(entityId,
                            "id, parent", qf.toArray());
                    query.forEach(x -> {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", x.getString("id"));
                        map.put("parentid", x.getString("parent"));
                        treelist.add(map);
                    });
                    return treelist;
                });
    }

    /**
     * 获取选定的维度数据
     *
     * @return 维度单据
     */
    private DynamicObject getDimension() {
        return MemberReader.getDimensionDynById(LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
    }

    /**
     * 设置修改人和修改时间
     */
    protected void assemSysField(DynamicObject dyTree) {
        // Only sets the fields on the object; saving is left to the caller.
        dyTree.set("modifier", RequestContext.get().getCurrUserId());
        dyTree.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Rewrites dy's longnumber so the part up to and including the pasted member's own code sits
     * under the paste target's parent. For example, with pasteDy "A!B!C" the prefix is "A!B!" and
     * the code is "C", so dy "X!C!D" becomes "A!B!C!D", and dy "X!C" becomes "A!B!C".
     */
    private void setLongNumber(DynamicObject dy, DynamicObject pasteDy) {
        String longNumber = dy.getString("longnumber");
        String pasteLongNumber = pasteDy.getString("longnumber");
        int index = pasteLongNumber.lastIndexOf('!');
        String afterbasestr = pasteLongNumber.substring(index + 1);
        // When pasteDy's longnumber has no '!', index is -1 and this prefix is empty. "X!C!D" then
        // becomes "C!D".
        String pasteParentPrefix = pasteLongNumber.substring(0, index + 1);
        // The member's code is looked up as "!code!" first, to match it as an inner segment. Only
        // after that is it looked up as "!code" at the end, which covers dy being the member
        // itself.
        int matchIndex = longNumber.lastIndexOf("!" + afterbasestr + "!");
        if (matchIndex < 0) {
            matchIndex = longNumber.lastIndexOf("!" + afterbasestr);
        }
        // If the code is not found in either form, longnumber is left unchanged.
        if (matchIndex < 0) {
            return;
        }
        String prefix = longNumber.substring(0, matchIndex + 1);
        pasteLongNumber = longNumber.replace(prefix, pasteParentPrefix);
        dy.set("longnumber", pasteLongNumber);
    }

    protected String queryParentId(final String id, String entityId) {
        String parent = "";
        String selectFields = "parent";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                entityId, selectFields, filters, "");
        // Returns an empty string when the member is not found, or when more than one row matches.
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return parent;
    }

    /**
     * 更换位置
     * 上移指定对象
     *
     * @param entityName 成员实体名
     * @param id         根据该id获取对应数据
     */
    protected boolean moveUpMember(String entityName, Long id) {
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
        // Preset members of the entities in NOT_ALLOW_MOVE can never be moved.
        if (NOT_ALLOW_MOVE.contains(entityName) && currentDy.getInt("issysmember") == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("“%s”是预置成员，不允许上移、下移。","DimensionDisplayList_140", "fi-bcm-formplugin", new Object[]{currentDy.getString("number")}));
            return false;
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq", "<", seq));
        // Fetches at most the two nearest siblings above (same model and parent, smaller dseq,
        // descending). The first one is swapped with; the row count decides the new dseq below.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(),
                "dseq desc", 2);
        if (docs != null && docs.size() > 0) {
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            // A movable member also cannot swap places with a preset member.
            if (NOT_ALLOW_MOVE.contains(entityName) && changeDy.getInt("issysmember") == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序。","DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            changeDy.set("dseq", seq);
            // With only one sibling above, the moved member gets dseq 0. Otherwise it gets one
            // less than its old value while the sibling takes the old value. For example, seq 5
            // with the nearest sibling at 3 gives current 4 and sibling 5.
            currentDy.set("dseq", docs.size() == 1 ? 0 : seq - 1);
            // Both dseq updates and the shared-member move are rolled back together if any of them
            // throws.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
                    DimensionUtils.moveShare(entityName, currentDy, changeDy, getModelId());
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveUpMember fail."+ThrowableHelper.toString(ex));
                }
            }

            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id ,getUserId(), DimMemberOperateTypeEnum.UP);

            return true;
        }
        this.getView()
                .showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
        return false;
    }

    /**
     * 更换位置
     * 下移指定对象
     *
     * @param entityName 成员实体名
     * @param id         根据该id获取对应数据
     */
    protected boolean moveDownMember(String entityName, Long id) {
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
        if (NOT_ALLOW_MOVE.contains(entityName) && currentDy.getInt("issysmember") == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("“%s”是预置成员，不允许上移、下移。","DimensionDisplayList_140", "fi-bcm-formplugin", new Object[]{currentDy.getString("number")}));
            return false;
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq", ">", seq));

        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(),
                "dseq", 1);
        if (docs != null && docs.size() > 0) {
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (NOT_ALLOW_MOVE.contains(entityName) && changeDy.getInt("issysmember") == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序。","DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            changeDy.set("dseq", seq);
            // The sibling below takes the old seq and the current member takes seq + 1. For
            // example, seq 5 with the nearest sibling at 8 gives current 6 and sibling 5. No
            // sibling lies between them because only the nearest one was fetched.
            currentDy.set("dseq", seq + 1);
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
                    DimensionUtils.moveShare(entityName, currentDy, changeDy, getModelId());
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveDownMember fail."+ThrowableHelper.toString(ex));
                }
            }

            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), DimMemberOperateTypeEnum.DOWN);
            return true;
        }
        this.getView()
                .showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
        return false;
    }

    protected int getDSeq(long id) {
        QFilter fdimenId = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                getPageCache().get(memberformCacheKey), "dseq", filters, "dseq");
        // Falls back to 1 when the member is not found, or when more than one row matches.
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("dseq");
        }
        return 1;
    }

    protected void resetUIStatusOnEntryClick(RowClickEvent evt) {
        IPageCache pg = this.getPageCache();
        // Add-sub and add-level are enabled first. refreshButtonOnCurrentRow may disable them
        // again for shared nodes.
        this.getView().setEnable(Boolean.TRUE,"baritemaddsub","baritemaddlevel");
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String selectFields = "name, memberform, membermodel, model.id";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_dimension", selectFields, filters, "");
        // If the dimension is not found, entity, memberform and membertreeid keep their previous
        // cached values.
        if (dcs != null && dcs.size() == 1) {
            String memberform = dcs.get(0).getString("memberform");
            String entityId = dcs.get(0).getString("membermodel");
            pg.put("entity", entityId);
            pg.put("memberform", memberform);

            DynamicObject selectDynamicObject = this.getModel().getEntryRowEntity("treeentryentity", evt.getRow());
            if (selectDynamicObject == null) {
                return;
            }
            String selectMemberId = selectDynamicObject.getString("memberid");

            pg.put("membertreeid", selectMemberId);
            refreshButtonOnCurrentRow();
        }
    }

    private void refreshButtonOnCurrentRow() {
        DimNodeType nodeType = getCurrentRowNodeType();
        DynamicObject dy = DimensionUtils.getSelectMember("treeentryentity", this.getView());
        // With no selected member, or a stored member, all edit buttons are enabled. Shared
        // members allow add-share, and allow delete and sync only for SHARE_E.
        if (dy == null || nodeType == DimNodeType.STORE) {
            editEnable(true);
        } else {
            this.getView().setEnable(nodeType == DimNodeType.SHARE_E, "baritemdel", "barsycnbymember");
            this.getView().setEnable(Boolean.FALSE, "baritemcut", "baritempaste", "baritemaddsub", "baritemaddlevel");
            this.getView().setEnable(Boolean.TRUE, "baritemaddshare");
        }
        // Runs last, so its settings take effect over the ones made above.
        setStatusOfBaritem();
    }

    private DimNodeType getCurrentRowNodeType() {
        IDataModel model = this.getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
        // No current row is treated as a SHARE_V node.
        if (entryRowEntity == null) {
            return DimNodeType.SHARE_V;
        }
        return DimNodeType.getType(entryRowEntity.getString("nodetype"));
    }

    protected void editEnable(boolean enable) {
        this.getView().setEnable(enable, "baritemdel",
                "baritemcut",
                "baritempaste",
                "baritemaddsub",
                "baritemaddlevel",
                "baritemaddshare",
                "barsycnbymember"
                );
    }
}
