package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimNewShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.merge.UserConfigUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener,
        TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    /**
     * This is the page cache key that holds the id of the selected dimension.
     */
    protected static String dimensionCacheKey = "select";
    /**
     * 成员管理界面
     */
    protected static String memberformCacheKey = "memberformCache";

    /**
     * 增加组织建模组
     */
    private void addCslSchemeGroup() {
        // An empty model id or "0" means no model is selected, so nothing is opened.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        QFilter qf = new QFilter("id", "=", focusNodeId);
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
        // Nodetype 1 marks a view. Categories can only be added under another category.
        if (scheme.getInt("nodetype") == 1) {
            getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_161", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
        this.getView().showForm(parameter);

    }

    /**
     * 编辑组织建模组
     */
    private void editCslSchemeGroup() {
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类。", "DimensionDisplayList_162",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype",
                new QFilter[] { new QFilter("id", "=", Long.parseLong(focusNodeId)) });
        if (dy == null) {
            getView().showTipNotification(ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。",
                    "DimensionDisplayList_163", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.setCustomParam("model", getModelId());
        baseShowParameter.setCustomParam("dimNum", MemberReader
                .getDimensionNumById(LongUtil.toLong(getPageCache().get(dimensionCacheKey))));
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        // Nodetype "0" is a category, so the form gets the category caption; views keep the form's
        // own caption.
        if ("0".equals(dy.getString("nodetype"))) {
            baseShowParameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_207",
                    "fi-bcm-formplugin", new Object[0]));
        }
        this.getView().showForm(baseShowParameter);

    }


    protected void cslTreeNodeClick(TreeView cslTree) {
        // 清空成员搜索缓存
        SearchCacheManager.clearDimensionMemberSearch(this.getPageCache());
        GlobalCacheServiceHelper.getCommonCache()
                .invalidateStartsWithKey("MemberSearch_");

        // 删除树
        getModel().deleteEntryData("treeentryentity");

        TreeView.TreeState state = cslTree.getTreeState();
        // This needs a focus node with a "parentid" entry and a dimension id in the page cache,
        // because Long.parseLong throws on a missing value.
        buildMemberTreeByCslNodeClick(state.getFocusNodeId(), state.getFocusNode().get("parentid").toString(),
                Long.parseLong(getPageCache().get(dimensionCacheKey)));
        // 缓存导航树选中节点id
        getPageCache().put("csltreenodeclick", state.getFocusNodeId());
        //重新加载树
        getView().updateView("treeentryentity");
    }


    /**
     * 组织建模组 新增方案
     */
    private void addScheme() {

        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) ||
                getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();

        if (StringUtils.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_cslscheme", "nodetype");
        // Only a category can be the parent of a new view. If the focus node is a view (nodetype
        // 1) or cannot be loaded, the parent is sent as null.
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("dimNum", MemberReader.getDimensionNumById(LongUtil.toLong(getPageCache().get(dimensionCacheKey))));
        parameter.setCustomParam("isScheme", true);
        // A new view returns through the same "btneditgroup" callback that editing uses.
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        this.getView().showForm(parameter);

    }

    /**
     * 维度账户管理视图
     */
    private void dimensionAccView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            // The match ignores case. The RateEntity member is moved to the end so it is listed
            // last.
            if ("RateEntity".equalsIgnoreCase(((DynamicObject) members.get(i)).getString("number"))) {
                rateEntity = (DynamicObject) members.get(i);
                members.remove(rateEntity);
            }
        }
        if (rateEntity != null) {
            members.add(rateEntity);
        }
    }

    private void openShowConfig() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject dimension = this.getDimension(dimensionID);
        String membermodel = dimension.getString("membermodel");
        // These member models are already shown as lists, so a tip is shown instead of the config
        // form.
        if ("bcm_structofextend".equals(membermodel) || "bcm_icmembertree".equals(membermodel)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            // If no page item is cached, "show_tree" is sent as the current mode.
            String showconfig = getPageCache().get("pageItem") != null ? getPageCache().get("pageItem") : "show_tree";
            showParameter.setCustomParam("pageItem", showconfig);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setFormId("bcm_dim_showconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "show_config_callback");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    private void buildMembersData(DynamicObject dimension) {
        String dimensionNumber = dimension.getString("number");
        String dimMemberSign = dimension.getString("membermodel");
        getPageCache().put("dimensionNum", dimensionNumber);
        String pageItem = getPageCache().get("pageItem");
        // show_table shows entity, account and user-defined members through the tree click.
        // tree_table is only for user-defined members, and it shows splitcontainerap4 alone with
        // its left panel hidden.
        if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign)
                || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
            getPageCache().put(memberformCacheKey, dimMemberSign);
            TreeView tree = getView().getControl("treeviewap");
            treeOnClick(tree);
        } else if ("tree_table".equals(pageItem) && "bcm_userdefinedmembertree".equals(dimMemberSign)) {
            getPageCache().put(memberformCacheKey, dimMemberSign);
            TreeView tree = getView().getControl("treeviewap");
            treeOnClick(tree);
            getView().setVisible(Boolean.TRUE, "splitcontainerap4");
            getView().setVisible(Boolean.FALSE, "splitcontainerap1", "splitcontainerap2", "splitcontainerap3",
                    "flexpanelap3", "flexpanelap7");
            SplitContainer splitContainer = (SplitContainer) this.getControl("splitcontainerap4");
            splitContainer.hidePanel(SplitDirection.left, true);

        } else if ((DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) || CslSchemeServiceHelper.isDisplayCslOfHir(getView(), dimension.getLong("id"))) && isCM()) {
            // 实体维度先构建组织视图
            getPageCache().put(memberformCacheKey, dimMemberSign);
            buildCslTree();
            getView().setVisible(Boolean.FALSE, "splitcontainerap1", "splitcontainerap3", "flexpanelap7", "splitcontainerap4");
            getView().setVisible(Boolean.TRUE, "splitcontainerap2", "flexpanelap3");
            SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
            container.hidePanel(SplitDirection.left, false);
            this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme"
                    , "baritemmove", "baritemap");
        } else {
            TreeView tree = getView().getControl("treeviewap");
            treeOnClick(tree);
            getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
            getView().setVisible(false, "splitcontainerap1");
            getView().setVisible(false, "splitcontainerap3");
            getView().setVisible(false, "flexpanelap7", "splitcontainerap4");
            SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
            container.hidePanel(SplitDirection.left, true);
        }
    }

    protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        String membEntityId = null;
        String dimensionNum = dimension.getString("number");
        getPageCache().put("dimensionNum", dimensionNum);

        //选中组织建模组扩展
        if ("true".equals(getPageCache().get("isExtDim"))) {
            getPageCache().put(memberformCacheKey, "bcm_dimension_ext");
            return;
        }
        membEntityId = dimension.getString("membermodel");

        String menberentityid = membEntityId;
        getPageCache().put(memberformCacheKey, menberentityid);
        handleOnClickCommonEvent(dimensionNum);
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        // Members with status "A" are left out of the tree.
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        //汇率方案
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);

        // This decides both the level filter below and how the grid is collapsed after it is
        // built.
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);

        if (isVirtual) {
            memberFilters.add("level", "in", Arrays.asList(Integer.valueOf(1), Integer.valueOf(2)));
        }
        if ("bcm_entitymembertree".equals(menberentityid)) {
            // Entity members are limited to those whose business-change expiry date is null.
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }
        String selectMemberFields = getSelectMemberFields(menberentityid);
        // Sorting by dseq gives the tree builder the members in display order.
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid,
                selectMemberFields, memberFilters.toArray(), "dseq");
        // With no members, the method returns before column visibility, the cycle column and row
        // selection are set, so these keep their previous state.
        if (members.size() == 0) {
            return;
        }

        if ("bcm_periodmembertree".equals(menberentityid)) {
            members.stream().forEach(dynamicObject -> {
                int effmonth = dynamicObject.getInt("effmonth");
                int effday = dynamicObject.getInt("effday");
                int expmonth = dynamicObject.getInt("expmonth");
                int expday = dynamicObject.getInt("expday");
                // A month or day of 0 means the date is not set, so it is shown as an empty
                // string. For example, effmonth 3 with effday 0 gives "".
                if (effmonth == 0 || effday == 0) {
                    dynamicObject.set("effdate", "");
                } else {
                    dynamicObject.set("effdate", PeriodLangENEnum.getMouthDayByIndex(effmonth, effday));
                }
                if (expmonth == 0 || expday == 0) {
                    dynamicObject.set("expdate", "");
                } else {
                    dynamicObject.set("expdate", PeriodLangENEnum.getMouthDayByIndex(expmonth, expday));
                }

            });
        }


        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String keepTree = getPageCache().get("keepTree");

        //设置树对象
        TreeEntryNewUtil.newTreeEntry(getModel(), members, properties);

        // Virtual (two-level) entities load only levels 1 and 2. The grid is collapsed, and only
        // its first row is expanded.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else if (!"true".equals(keepTree)) {
            treeEntry.setCollapse(false);
        }
        DimNewShowPropertyEnum showpro = DimNewShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DimNewShowPropertyEnum allp = DimNewShowPropertyEnum.getEnumBySign("all", appId);

        //设置字段可见性
        Set<String> fields = setVisibleFieldByUserConfig(showpro);
        // The order matters: every column in the "all" list is hidden first, and then only the
        // columns for this member entity, minus those the user has hidden, are shown again.
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, fields.toArray(new String[0]));

        if (!"true".equals(keepTree)) {
            getPageCache().put("expendIds", null);
        }

        // Only the DataType dimension keeps the cycle column. For every other dimension it is
        // hidden through a client action.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
            //非数据类型维度隐藏周期列
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
        }
        treeEntry.selectRows(0);
        // The belongscheme column is shown only for entity members.
        treeEntry.setColumnProperty("belongscheme", "visible", "bcm_entitymembertree".equals(menberentityid));
    }

    /**
     * 根据用户配置，获取显示字段
     */
    private Set<String> setVisibleFieldByUserConfig(DimNewShowPropertyEnum showpro) {
        // Starts from the entity's show list and removes every fieldKey that the user's saved grid
        // setting marks with hide true. For example, {number, name, cycle} with
        // [{"fieldKey":"cycle","hide":true}] becomes {number, name}.
        Set<String> allFields = Sets.newHashSet(showpro.getShowlist());
        IFormView formView = this.getView();
        FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
        UserConfig gridConfig =
                service.loadUserConfig(UserConfigUtils.buildUserConfigKey(formView.getEntityId(), "treeentryentity"));
        String treeEntitySetting = gridConfig.getSetting();
        // If there is no saved setting, every field in the show list stays visible.
        if (StringUtils.isNotEmpty(treeEntitySetting)) {
            JSONArray jsonArray = JSON.parseArray(treeEntitySetting);
            Set<String> fields = new HashSet<>(16);
            for (Object o : jsonArray) {
                JSONObject field = (JSONObject) o;
                if (field.getBoolean("hide")) {
                    fields.add(field.getString("fieldKey"));
                }
            }
            allFields.removeAll(fields);
        }
        return allFields;
    }

    protected void buildMemberList() {
        // 更新成员列
        BillList billlist = this.getControl("billlistapcom");
        QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
        // Members with the shared storage type are left out of the list.
        qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        // Clearing the selection and the column filter stops the previous dimension's state from
        // narrowing the new list.
        billlist.setClearSelection(Boolean.TRUE);
        billlist.getEntryState().setColumnQFilter(null);
        // Sorting by level and then by dseq keeps members of the same level in their display
        // sequence.
        billlist.setOrderBy("level,dseq");
        billlist.setFilter(qf);
        billlist.refresh();
    }
}
