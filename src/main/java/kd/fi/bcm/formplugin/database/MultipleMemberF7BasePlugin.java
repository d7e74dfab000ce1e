/*
 * Drives a multi-member selection dialog. It resolves the model and dimension from the form's
 * custom parameters and stores them in the page cache. From those it builds a left member tree of
 * members, custom property values, system variables or common fields, chosen by the radio value
 * and filtered by scheme, period, currency, root member and permissions. The user moves members
 * into the right-hand entry grid, searches and steps through matches, reorders rows, and on OK the
 * rows go back to the parent view. Most methods share state through page-cache keys such as
 * "dimension", "membermodel", "modelid", MEMBERLIST, TREEROOT, ROW_LIST and FOCUS. They also share
 * the entry and column field names, which setCurrentTabPage must assign before any grid access.
 */
package kd.fi.bcm.formplugin.database;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.virtualload.SearchCursor;
import kd.fi.bcm.business.tree.virtualload.SimpleTreeNode;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PaperTemplateMemberRangeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.GrantPermUtil;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Base plugin for multi-member F7 dialogs. Subclasses adjust behaviour through the protected
 * hooks: setCslscheme, afterBuildDataList, setScope, refrushMember, getCustomFilter and
 * getPresetMemberOrder.
 */
public class MultipleMemberF7BasePlugin extends AbstractBaseFormPlugin {

    /**
     * Control key of the dimension combo. setDimensionCombo fills it with dimension dseq values
     * and it is kept disabled.
     */
    public static final String DIMENSION_COMBO = "dimensioncombo";
    public static final String ROOTID = "rootid";
    /**
     * Control key of the left member tree. addListeners wires node check and lazy-load listeners
     * to it, and getSelectMembers reads its selected node ids.
     */
    public static final String MEMBER_TREEAP = "membertreeap";
    /**
     * Page-cache key for the JSON list of member maps (id, number, name, parentid, storagetype and
     * more) behind the current tree. The add buttons and the confirm replay read it back.
     */
    public static final String MEMBERLIST = "memberlist";    
    //选择方式单选按钮
    public static final String CHOOSE_REDIO_ID = "radio";
    //数据范围
    public static final String MEMRANGDE_COMBO = "memrangdecombo";    
    /**
     * Page-cache key that initTree removes when the radio switches to custom properties.
     */
    protected static final String PERM_MAP = "permMap";
    /**
     * Page-cache key for the JSON array of tree nodes found by the last non-virtual search.
     * imageup/imagedown step through it.
     */
    private static final String ROW_LIST = "rowlist";
    /**
     * Page-cache key for the serialized index into the ROW_LIST array. It is reset to 0 after each
     * search.
     */
    private static final String FOCUS = "focus";
    /**
     * Page-cache key for the serialized root of the tree currently shown. initTree,
     * loadTreeNode4Virtual and searches rewrite it, and the step buttons read it.
     */
    protected static final String TREEROOT = "treeroot";
    /**
     * Highlight color given to matched nodes in the virtual search.
     */
    private static final String COLOR = "#fc8055";
    /**
     * Page-cache key for the serialized SearchCursor used by the virtual-tree search and its
     * next/prev stepping.
     */
    private static final String SEARCH_CURSOR = "Search_Cursor";
    /**
     * Page-cache key for the JSON set of node ids already expanded in the virtual tree.
     * colorTreeNode4Search uses it to decide whether a subtree must be loaded first.
     */
    private static final String OPENED_NODE_IDS = "Opened_Node_Ids";

    /**
     * Joins number and name inside node text and member names, e.g. "1001\n\nCash". searchNode,
     * searchNodes and move2right split on it to get the two parts back.
     */
    public static final String SEPARATOR = "\n\n";

    /**
     * Field keys of the grid on the active tab. setCurrentTabPage sets them to the "1" or "2"
     * suffixed keys, and they stay null until it runs.
     */
    protected String entryentity;
    protected String mnum;
    protected String mname;
    protected String mid;
    protected String filltypevalue;
    protected String pid;

    /**
     * Buffer that getDimensionComData clears and refills on every call and returns itself.
     */
    private List<String[]> listDimension;

    /**
     * Parent forms for which getPresetMemberDoc keeps exchange-rate plan organisations instead of
     * filtering them out.
     */
    private static List<String> initRateOrgViews = Arrays.asList("bcm_query_mainpage", "bcm_isschemeassign", "bcm_dispatchperiod");
    // 参数：为true时方案不可编辑，值类型布尔
    public static final String cslschemeEnable = "cslschemeEnable";
    /**
     * Custom-parameter name. When its value is true, setDefaultState hides the range combo and
     * both fill-type columns.
     */
    public static final String memrangdeEnable = "memrangdeEnable";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Must come first: the entry and column field names it sets are used by
        // fillSelectedMember, bindRange and move2right later in this method.
        setCurrentTabPage(); // 当前Tab页面
        // "dimension" carries a dimension sequence number (dseq) resolved within the model. When
        // it is absent, "dimensionid" carries a direct dimension id.
        Object dimension = this.getView().getFormShowParameter().getCustomParam("dimension");
        DynamicObject dim = null;
        String modelid = (String) getFormCustomParam("KEY_MODEL_ID");
        String dimDataByValue = (String) this.getView().getFormShowParameter().getCustomParam("dimensionIden");
        // When no model id was passed and the parent is a bcm/di form, the model id is taken from
        // the parent page cache.
        if (StringUtils.isEmpty(modelid) && isBcm()) {
            IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
            modelid = pageCache.get("KEY_MODEL_ID");
        }
        if (ObjectUtils.isEmpty(dimension)) {
            dimension = this.getView().getFormShowParameter().getCustomParam("dimensionid");
            if (dimension != null) {
                dim = MemberReader.getDimensionDynById(LongUtil.toLong(dimension));
            }
        } else {
            // The dseq value must parse as an integer, otherwise NumberFormatException is thrown.
            dim = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(dimension.toString()), modelid);
            // For the extension structure, a dimension not found by dseq is replaced by the first
            // bcm_dimension_ext row of the model. That needs a numeric model id.
            if (dim == null && dimDataByValue != null && "bcm_structofextend".equals(dimDataByValue)) {
                QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelid));
                dim = QueryServiceHelper.queryOne("bcm_dimension_ext", "id,number,name,dseq", new QFilter[]{qFilter});
            }
        }
        // Without a dimension nothing else is initialised: the cache keys stay unset and the tree
        // stays empty.
        if (dim == null) {
            return;
        }
        // These keys are read by nearly every later step (cslSchemeCtrl, initTree, queryMember,
        // fillSelectedMember), so they must be written before any of them runs. "modelid" and
        // "KEY_MODEL_ID" hold the same value.
        this.getPageCache().put("modelid", modelid);
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        this.getPageCache().put("mnumber", dim.getString("number"));
        this.getPageCache().put("dimension", dim.getString("id"));
        // The member entity queried for tree rows. It comes from the dimension unless the caller
        // asked for the extension structure.
        this.getPageCache().put("membermodel", "bcm_structofextend".equals(dimDataByValue)?"bcm_structofextend":dim.getString("membermodel"));

        //设置维度选择
        this.setDimensionCombo(dim);

        //方案控制，setCslscheme由子类实现
        cslSchemeCtrl();
        // Scheme handling runs before the tree is built, so initTree and addCslSchemeFilter see
        // the scheme value already set.
        setCslscheme(dim);

        setMenberTree();
        setDefaultState(); //设置页面默认状态
        // When IS_VISIBLE_RANGE is true the range combo is hidden and bindRange is skipped, so its
        // items and the default "10" are not set here.
        Boolean customParam = (Boolean) this.getView().getFormShowParameter().getCustomParam("IS_VISIBLE_RANGE");
        if (Objects.equals(Boolean.TRUE, customParam)) {
            this.getView().setVisible(false, MEMRANGDE_COMBO);
        } else {
            bindRange();
        }

        Boolean localradio = (Boolean) this.getView().getFormShowParameter().getCustomParam("IS_VISIBLE_CUSTOM_PROPERTY");
        if (Objects.equals(Boolean.TRUE, localradio)) {
            this.getView().setVisible(false, "localradio", "filltypevalue1", "filltypevalue2");
        }
        // Preselected members go straight into the right-hand grid. Plain numbers get range "10",
        // while the extended form carries a range per member.
        fillSelectedMember();
        fillSelectedMemberEx();

        setUpDownBtn();
        // 根据传入的参数设置默认范围
        if (this.getView().getFormShowParameter().getCustomParam(MEMRANGDE_COMBO) != null) {
            // Applied after bindRange, which resets the range to "10", so a caller-supplied range
            // is kept.
            this.getModel().setValue(MEMRANGDE_COMBO, this.getView().getFormShowParameter().getCustomParam(MEMRANGDE_COMBO));
        }
        // propertyChanged shows this panel again when the range value is 1000 or more.
        getView().setVisible(false, "memberpanel");//默认隐藏
        if ("bcm_carrydimsetting".equals(getView().getFormShowParameter().getParentFormId())) {
            getView().setVisible(false, "localradio");
        }
        if (Boolean.TRUE.toString().equals(getFormCustomParam("isHiddenLocalradio"))) {
            getView().setVisible(false, "localradio");
        }
    }

    private void fillSelectedMember() {
        // SELECTED_MEMBER_NUMBER is a JSON array of member numbers. Each is looked up in the
        // member cache by model number and dimension number.
        String selectedMemberNums = (String) this.getView().getFormShowParameter().getCustomParam("SELECTED_MEMBER_NUMBER");
        if (StringUtils.isEmpty(selectedMemberNums)) {
            return;
        }
        List<String> memberList = SerializationUtils.fromJsonString(selectedMemberNums, List.class);
        // 获取选中的节点集合
        List<Map<String, String>> list = Lists.newArrayListWithCapacity(memberList.size());
        // 根据编号获取相应的成员
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        String dimNum = MemberReader.getDimensionNumById(Long.parseLong(this.getPageCache().get("dimension")));
        // Numbers that resolve to NotFoundTreeNode are skipped silently.
        for (String member : memberList) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, member);
            if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
                map.put("id", node.getId().toString());
                map.put("number", node.getNumber());
                // The name carries "number\n\nname", the same form the tree uses, so move2right
                // can split out the plain name.
                map.put("name", node.getNumber() + SEPARATOR + node.getName());
                IDNumberTreeNode parent = node.getParent();
                // A member without a parent gets an empty parentid.
                map.put("parentid", Objects.isNull(parent) ? "" : parent.getId().toString());
                // 返回的类型，类型为普通
                map.put("storagetype", "1");
                list.add(map);
            }
        }
        // 将指定的节点移动到右边
        move2right(list, "10", new DynamicObjectCollection(), this.getModel(), "10");
    }

    private void fillSelectedMemberEx() {
        // SELECTED_MEMBER_NUMBER_EX is a JSON array of maps, each with "number" and an optional
        // "range".
        String memberStrs = (String) this.getView().getFormShowParameter().getCustomParam("SELECTED_MEMBER_NUMBER_EX");
        if (StringUtils.isEmpty(memberStrs)) {
            return;
        }
        List<Map<String, String>> memberList = SerializationUtils.fromJsonString(memberStrs, List.class);
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        String dimNum = MemberReader.getDimensionNumById(Long.parseLong(this.getPageCache().get("dimension")));
        for (Map<String, String> member : memberList) {
            String memberNumber = member.get("number");
            // A missing range defaults to "10" ("only self"). Entries with a blank number are
            // skipped.
            String range = member.get("range") == null ? "10" : member.get("range");
            if (StringUtils.isEmpty(memberNumber) || StringUtils.isEmpty(range)) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, memberNumber);
            if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
                List<Map<String, String>> list = Lists.newArrayListWithCapacity(memberList.size());
                map.put("id", node.getId().toString());
                map.put("number", node.getNumber());
                map.put("name", node.getNumber() + SEPARATOR + node.getName());
                IDNumberTreeNode parent = node.getParent();
                map.put("parentid", Objects.isNull(parent) ? "" : parent.getId().toString());
                // 返回的类型，类型为普通
                map.put("storagetype", "1");
                list.add(map);
                // 将指定的节点移动到右边
                move2right(list, "10", new DynamicObjectCollection(), this.getModel(), range);
            }
        }
    }

    protected DynamicObjectCollection queryMember(String dimensionid) {
        // Builds one filter from several parts and returns the member rows of the current member
        // entity, in getPresetMemberOrder order. The parts are: the dimension, status not
        // disabled, the scheme rules, an optional root subtree, the exchange-rate plan, relative
        // year/period members and the custom filter.
        String entityName = this.getPageCache().get("membermodel");
        String selectFields = "id,name,number,parent,storagetype,longnumber";
        if ("bcm_entitymembertree".equals(entityName)) {
            // The entity member tree also needs level, dseq and isleaf.
            selectFields = selectFields.concat(",level,dseq,isleaf");
        }
        QFilter filter1 = new QFilter("dimension", "=", Long.valueOf(dimensionid));
        filter1.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
        Object isExchangeRate = getView().getFormShowParameter().getCustomParam("isExchangeRate");

        // 组织维度根据合并方案过滤
        addCslSchemeFilter(filter1);

        if (this.getView().getFormShowParameter().getCustomParam(ROOTID) != null) {//根节点
            long rootId = (Long) this.getView().getFormShowParameter().getCustomParam(ROOTID);
            DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{new QFilter("id", "=", rootId)});
            if (oo != null) {
                String longnumber = oo.getString("longnumber");
                // Descendants of the root match on longnumber prefix plus "!", and the root itself
                // is added by id. For root "A!B", "A!B!C" matches but "A!BC" does not.
                filter1.and(new QFilter("longnumber", "like", longnumber + "!%"));
                filter1.or(new QFilter("id", "=", rootId));
            }
        }
        if (this.isBcm()) {
            @SuppressWarnings("SpellCheckingInspection")
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // Exchange-rate plan organisations are removed unless the caller flagged an
            // exchange-rate context or the parent is the scheme-assign form.
            if (isExchangeRate == null && !"bcm_isschemeassign".equals(parentFormId)) {
                ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entityName);
            }
        }
        this.filterFyAndPeriod(filter1, entityName);

        QFilter customFilter = getCustomFilter();
        if (customFilter != null) {
            filter1.and(customFilter);
        }
        QFilter[] filters = {filter1};

        String orderBys = getPresetMemberOrder();
        if ("bcm_entitymembertree".equals(entityName)) {
            DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // Merge-structure filtering needs year and period in customData and a nonzero
            // scenario. Otherwise the entity rows are returned as queried.
            if (customData != null && customData.get("yearNum") != null && customData.get("periodId") != null) {
                long sceneId = getScenarioId();
                if (sceneId != 0) {
                    FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId,
                            customData.get("yearNum").toString(), (Long) customData.get("periodId"));
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
                    OrgServiceHelper.dealNoMergeOrgList(orgs, getModelId(), sceneId, (Long) customData.get("yearId"),
                            (Long) customData.get("periodId"));
                }
            }
            return orgs;
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    @Override
    public long getScenarioId() {
        // Falls back in order: the base class value, then sceneId in customData, then the
        // "scenario" F7 on the parent view.
        Long scenarioId = super.getScenarioId();
        if (scenarioId == 0) {
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // A missing customData or sceneId yields null here, which the next check treats like
            // zero.
            scenarioId = customData == null ? null : (Long) customData.get("sceneId");
        }
        if ((scenarioId == null || scenarioId == 0) && this.getView().getParentView() != null) {
            IFormView parentView = this.getView().getParentView();
            scenarioId = OrgUtils.getF7Id(parentView.getModel(), "scenario");
        }
        // 取不到场景时返回0
        return scenarioId == null ? 0 : scenarioId;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The scheme field is locked only when scheme control applies to this dimension and the
        // caller passed lockcslscheme.
        if (!needCslschemeCtrl() || this.getFormCustomParam("lockcslscheme") == null) {
            return;
        }
        this.getView().setEnable(false, "cslscheme"); // 锁定
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // Only the scheme F7 gets extra filtering. Every other F7 keeps the base behaviour.
        String key = ((Control) e.getSource()).getKey();
        if ("cslscheme".equals(key)) {
            setFilterCslScheme(e);
        }
    }

    protected void setFilterCslScheme(BeforeF7SelectEvent e) {
        // The scheme list is always limited to the current model. What else restricts it depends
        // on whether this is the Entity dimension and whether the parent view holds a scenario
        // object.
        Long dimId = LongUtil.toLong(this.getPageCache().get("dimension"));
        String dimNum = MemberReader.getDimensionNumById(dimId);
        boolean isOrgDim = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum);
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        if (this.isBcm() && null != this.getView().getParentView()){
            IDataModel model = this.getView().getParentView().getModel();
            // For the Entity dimension with a scenario DynamicObject on the parent model, schemes
            // come from the scenario. In every other case they come from the user's scheme
            // permissions.
            if (isOrgDim && model.getProperty("scenario") != null && model.getValue("scenario") != null && model.getValue("scenario") instanceof DynamicObject) {
                Object scene = model.getValue("scenario");
                newFilterCslscheme(scene, qFilter);
            }else {
                oldFilterCslscheme(qFilter, isOrgDim);
            }
        } else {
            oldFilterCslscheme(qFilter, isOrgDim);
        }
        e.getCustomQFilters().add(qFilter);
    }

    protected void newFilterCslscheme(Object scene, QFilter qFilter) {
        long modelId = getModelId();
        // Scheme ids come from the scenario. The returned list is extended in place below.
        List<Long> ids = DimensionServiceHelper.buildCslschemeFilter(modelId, ((DynamicObject)scene).getLong("id"));
        // Unless isFilterRateScheme is passed, the model's "DefaultRateScheme" scheme of the
        // Entity dimension is added, so it can still be picked.
        if (this.getView().getFormShowParameter().getCustomParam("isFilterRateScheme") == null) {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
            qf.and("number", "=", "DefaultRateScheme");
            DynamicObject rateCsl = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
            if (rateCsl != null) {
                ids.add(rateCsl.getLong("id"));
            }
        }
        // An empty id list matches no scheme.
        qFilter.and("id", "in", ids);
    }

    protected void oldFilterCslscheme(QFilter qFilter, boolean isOrgDim) {
        // For Entity, the boolean argument is true when isFilterRateScheme is absent and false
        // when it is present. It decides how rate schemes are treated in the permitted set.
        if (isOrgDim) {
            if (this.getView().getFormShowParameter().getCustomParam("isFilterRateScheme") != null) {
                qFilter.and("id", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(this.getModelId()), false));
            } else {
                qFilter.and("id", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(this.getModelId()), true));
            }
        } else {
            Long dimId = LongUtil.toLong(this.getPageCache().get("dimension"));
            // Other dimensions are limited to permitted schemes only when the dimension has an
            // open dimension view. Otherwise only the model condition applies.
            if (DimensionUtils.isOpenDimView(dimId)){
                qFilter.and("id", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeId(String.valueOf(this.getModelId()), dimId, true));
            }
        }
    }

    /**
     * 根据维度控制方案字段的显示，方案无值时设置默认方案
     */
    protected void cslSchemeCtrl() {
        // 判断是否需要方案
        final boolean showCslScheme = needCslschemeCtrl();
        // The scheme field is shown only when needCslschemeCtrl holds, and only then is a missing
        // value filled in.
        final IFormView view = this.getView();
        view.setVisible(showCslScheme, "cslscheme");
        if (showCslScheme){ // 存在才需要检查是否有方案值
            // The form's entity type is checked for a cslscheme property before reading it. An
            // existing value is kept, and a missing property or null value leads to a default
            // being set.
            final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getModel().getDataEntityType().getName());
            IDataEntityProperty property = dataEntityType.getProperties().get("cslscheme");
            if (property != null) {
                Object value = this.getModel().getValue("cslscheme");
                if (value != null) {
                    return;
                }
            }

            setCslSchemeValue();
        }
    }

    private boolean needCslschemeCtrl(){
        // 成员类型
        final String entity = this.getPageCache().get("membermodel");
        Long dimId = LongUtil.toLong(this.getPageCache().get("dimension"));
        return isCMModel() && ("bcm_entitymembertree".equals(entity) || DimensionUtils.isOpenDimView(dimId));
    }

    private void setCslSchemeValue() {
        final long modelId = getModelId();
        IDataModel model = this.getModel();
        // An explicit cslscheme parameter wins. Otherwise CslSchemeUtils picks the default for the
        // model and dimension and the field is refreshed.
        Object schemeId = getFormCustomParam("cslscheme");
        if (schemeId == null){
            Long dimId = LongUtil.toLong(this.getPageCache().get("dimension"));
            CslSchemeUtils.setDefaultCslSchemeValue(modelId, dimId, false, getView());
            this.getView().updateView("cslscheme");
        } else { // 如果存在，直接覆盖上
            model.setValue("cslscheme", schemeId);
        }
    }

    private void setUpDownBtn() {
        Object isUpDownBtn = getView().getFormShowParameter().getCustomParam("isUpDownBtn");
        // The up/down column is shown only when isUpDownBtn is Boolean true. A non-Boolean value
        // would throw ClassCastException.
        getView().setVisible(isUpDownBtn != null && (Boolean) isUpDownBtn, "operationcolumnap");
    }

    /**
     * Hook for subclasses to set the scheme from the resolved dimension. It runs after
     * cslSchemeCtrl and before the tree is built.
     */
    protected void setCslscheme(DynamicObject dim) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addListeners();
    }

    protected void setDefaultState() {
        // The dimension is fixed by the caller, so the combo is disabled and only the first
        // "selected" tab with its label is shown.
        this.getView().setEnable(false, DIMENSION_COMBO);
        this.getView().setVisible(false, "tabpageap2", "moveup", "movedowm");
        TabPage tp = (TabPage) this.getControl("tabpageap1");
        tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));
        Object isCslEnable = this.getView().getFormShowParameter().getCustomParam(cslschemeEnable);
        Object isMemRanEnable = this.getView().getFormShowParameter().getCustomParam(memrangdeEnable);
        // cslschemeEnable true disables the scheme field. memrangdeEnable true hides the range
        // combo and both fill-type columns.
        this.getView().setEnable(!(isCslEnable != null && (Boolean) isCslEnable), "cslscheme");
        this.getView().setVisible(!(isMemRanEnable != null && (Boolean) isMemRanEnable), "memrangdecombo", "filltypevalue1", "filltypevalue2");
    }

    protected void addListeners() {
        TreeView tree = (TreeView) this.getControl(MEMBER_TREEAP);
        // Each check is validated by memberNodeClick against leaf rules and member permissions.
        tree.addTreeNodeCheckListener(this::memberNodeClick);

        // All buttons go through click, which dispatches on the control key.
        this.addClickListeners("addoneb", "addallb", "deloneb", "delallb", "btnok", "imageup", "imagedown", "mup", "mdown");

        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(enterEvent -> {
            // Blank search text is ignored. Otherwise either the virtual-tree search or the plain
            // tree search runs.
            if (StringUtils.isNotBlank(enterEvent.getText())) {
                boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(this.getPageCache().get("dimension")));
                if (this.isVirtualModel() && !displayCslOfHir) {
                    searchMember4Virtual(enterEvent);//展示虚拟模型的搜索功能
                } else {
                    searchMember(enterEvent);//不适用虚拟模型
                }
            }
        });

        // The virtual tree loads children on demand when a node is expanded.
        tree.addTreeNodeQueryListener(queryEvent -> {
            if (isVirtualModel()) {
                TreeView mTree = (TreeView) this.getControl("membertreeap");
                this.loadTreeNode4Virtual(mTree, (String) queryEvent.getNodeId());
                mTree.expand((String) queryEvent.getNodeId());
            }
        });

        // The scheme before-F7 listener is added only when the form has that control, which lets
        // setFilterCslScheme restrict its list.
        if (this.getView().getControl("cslscheme") != null) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("cslscheme");
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    private TreeNode getRootNode(String text) {
        String entityName = this.getPageCache().get("membermodel");
        TreeNode root;
        // For the user-defined member tree with tree entries configured, the tree is rebuilt from
        // MEMBERLIST with the search text placed in the thread cache while the rebuild runs. It is
        // removed afterwards. In every other case the cached TREEROOT is reused.
        if (TreeEntryEntityUtil.getMaxCount(this.getModelId()) > 0 && "bcm_userdefinedmembertree".equals(entityName)) {
            ThreadCache.put("search_text", text);
            List<Map<String, String>> memberList = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(MEMBERLIST), List.class);
            root = new TreeNode();
            root.setId("0");
            root.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
            // An empty member list uses "0" as head id. Otherwise the first member's parentid
            // marks where the top members hang.
            String headId = memberList.isEmpty() ? "0" : memberList.get(0).get("parentid");
            BCMTreeUtils.setEntryNode(root, memberList, headId);
            this.getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(root));
            ThreadCache.remove("search_text");
        } else {
            root = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(TREEROOT), TreeNode.class);
        }
        return root;
    }

    /**
     * virtualNode search
     *
     */
    private void searchMember4Virtual(SearchEnterEvent searchEvent) {
        // Lowercases the text and splits it on spaces. Nodes whose name contains any word are
        // collected from the whole virtual tree under "0", so a node matching two words is listed
        // twice.
        List<String> searchKeys = searchEvent.getFieldNames();
        String text = searchEvent.getText().toLowerCase(Locale.ENGLISH).trim();
        List<SimpleTreeNode> searchList = new ArrayList<>(10);
        String[] searchTexts = text.split(" ");

        if (searchTexts.length > 0 && !searchKeys.isEmpty()) {
            searchNodes4Virtual(getVirtualTreeModel(), searchList, Arrays.asList(searchTexts), searchKeys);
        }

        // Every match is queued in a new cursor, which is stored in the page cache for the step
        // buttons.
        SearchCursor cursor = new SearchCursor();
        searchList.forEach(s -> cursor.addSearchItem(s.getId()));

        if (searchList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            TreeView mTree = (TreeView) this.getControl("membertreeap");
            List<TreeNode> colorList = new ArrayList<>(searchList.size());
            // Each found node is highlighted, and next4Virtual advances the shared cursor once per
            // node, recoloring as it goes.
            for (SimpleTreeNode simpleTreeNode : searchList) {
                ITreeNode<?> node = (ITreeNode<?>) getVirtualTreeModel().getDict().get(simpleTreeNode.getId());
                if (node != null) {
                    TreeNode asd = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                    asd.setColor(COLOR);
                    colorList.add(asd);
                    next4Virtual(cursor);
                }
            }
            mTree.updateNodes(colorList);
        }
        //保存查询结果集到缓存中
        this.getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
    }

    private void searchNodes4Virtual(TreeModel<SimpleTreeNode> treeModel, List<SimpleTreeNode> result, List<String> searchTexts, List<String> searchKeys) {
        for (String searchText : searchTexts) {
            // Matching is a substring test on the lowercase node name.
            result.addAll(treeModel.seekAllChildrenIf("0", p -> p.getName().toLowerCase(Locale.ENGLISH).contains(searchText)));
        }
    }

    private void next4Virtual(SearchCursor scursor) {
        // With no cursor passed and none cached, the user is told to enter a search first.
        if (scursor == null && this.getPageCache().get(SEARCH_CURSOR) == null) {
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            return;
        }
        // Uses the cursor handed in during a search. Otherwise the cached one is deserialized,
        // advanced, recolored and written back.
        SearchCursor cursor = scursor != null ? scursor : (SearchCursor) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SEARCH_CURSOR));
        String next = cursor.next();
        colorTreeNode4Search(next, cursor.getPrevNodeId());
        this.getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
    }

    private void prev4Virtual() {
        if (this.getPageCache().get(SEARCH_CURSOR) == null) {
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            return;
        }
        SearchCursor cursor = (SearchCursor) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SEARCH_CURSOR));
        // Moves the cursor back one match. The previous node's color is cleared and the new one
        // highlighted.
        String prev = cursor.prev();
        colorTreeNode4Search(prev, cursor.getPrevNodeId());
        this.getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
    }

    private void colorTreeNode4Search(String nodeId, String prevNodeId) {
        TreeView mTree = (TreeView) this.getControl("membertreeap");
        // Nodes missing from the virtual model's dictionary are ignored.
        ITreeNode<?> node = (ITreeNode<?>) getVirtualTreeModel().getDict().get(nodeId);
        if (node == null) {
            return;
        }
        TreeNode root;
        Set<String> opendNodeIds = SerializationUtils.fromJsonString(this.getPageCache().get(OPENED_NODE_IDS), Set.class);
        // If the node or its parent is already expanded, the cached tree root is reused. Otherwise
        // the subtree is loaded, which refreshes OPENED_NODE_IDS, and the set is read again.
        if (node.getParent() != null && opendNodeIds.contains(node.getParent().getId()) || opendNodeIds.contains(node.getId())) {
            root = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(TREEROOT), TreeNode.class);
        } else {
            root = this.loadTreeNode4Virtual(mTree, nodeId);
            opendNodeIds = SerializationUtils.fromJsonString(this.getPageCache().get(OPENED_NODE_IDS), Set.class);
        }
        List<TreeNode> colorList = new ArrayList<>(2);
        // The previously focused node gets its color cleared. It keeps its loaded children (looked
        // up up to depth 10) so the update does not collapse it.
        if (StringUtils.isNotEmpty(prevNodeId)) {
            ITreeNode<?> preNode = (ITreeNode<?>) getVirtualTreeModel().getDict().get(prevNodeId);
            TreeNode preN = new TreeNode(preNode.getParent().getId(), preNode.getId(), preNode.getName());
            preN.setColor("");
            if (!preNode.isLeaf()) {
                TreeNode preTreeNode = root.getTreeNode(prevNodeId, 10);
                if (preTreeNode != null) {
                    preN.setChildren(preTreeNode.getChildren());
                }
            }
            colorList.add(preN);
        }
        TreeNode asd = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
        asd.setColor(COLOR);
        colorList.add(asd);
        // The current node is highlighted with its children kept, focused, and every opened node
        // is expanded again after the update.
        TreeNode currNode = root.getTreeNode(nodeId, 10);
        if (!node.isLeaf() && currNode != null) {
            asd.setChildren(currNode.getChildren());
        }
        mTree.updateNodes(colorList);
        mTree.focusNode(asd);
        opendNodeIds.forEach(mTree::expand);
    }

    private void searchMember(SearchEnterEvent searchEvent) {
        // Searches the full tree in one of two modes. With several words, nodes whose number or
        // name equals any word are all checked. With a single word, exact matches come first and
        // substring matches after, and only the first is focused.
        String text = searchEvent.getText().toLowerCase(Locale.ENGLISH).trim();
        TreeView treeView = getLeftView();
        TreeNode rootNode = getRootNode(text);
        List<TreeNode> treeNodes = new LinkedList<>();
        // text.split always yields at least one element, so a single word takes the else branch.
        String[] searchTexts = text.split(" ");
        List<String> searchKeys = searchEvent.getFieldNames();
        // 多个关键字搜索，匹配任一关键字
        if (searchTexts != null && searchTexts.length > 1) {
            // Blank words from repeated spaces are dropped, e.g. "a  b" gives {"a", "b"}.
            Set<String> texts = Arrays.stream(searchTexts).filter(t -> StringUtils.isNotBlank(t)).collect(Collectors.toSet());
            searchNodes(rootNode, treeNodes, texts, searchKeys);
            if (treeNodes.isEmpty()) {// 找不到搜关键字对应的节点
                this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Earlier checks are cleared so only the current matches stay checked.
            uncheckNodes(treeView);
            treeView.focusNode(treeNodes.get(0));
            treeView.checkNodes(treeNodes);
            treeNodes.forEach(node -> {
                // The path down to each match is expanded so every checked node is visible.
                expandTreeViewFocusNode(treeView, rootNode, node);
            });
        } else {
            // Ordering example for "cash": a node named "Cash" goes to fullMatch, "Petty cash"
            // goes to fuzzyMatch, so "Cash" is focused first.
            List<TreeNode> fullMatch = new ArrayList<>(16), fuzzyMatch = new ArrayList<>(16);
            searchNode(rootNode, fullMatch, fuzzyMatch, text, searchKeys);
            treeNodes.addAll(fullMatch);
            treeNodes.addAll(fuzzyMatch);
            if (treeNodes.isEmpty()) {// 找不到搜关键字对应的节点
                this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            uncheckNodes(treeView);
            TreeNode firstNode = treeNodes.get(0);
            treeView.focusNode(firstNode);
            expandTreeViewFocusNode(treeView, rootNode, firstNode);
        }
        // Stores the match list and resets the focus index to 0 for imageup/imagedown. The root is
        // saved with the opened flags set by the expansion.
        this.getPageCache().put(ROW_LIST, SerializationUtils.toJsonString(treeNodes.toArray()));
        this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
        this.getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(rootNode));
    }

    private void uncheckNodes(TreeView treeView) {
        // Nothing is unchecked when no node is checked.
        List<String> ids = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isNotEmpty(ids)) {
            treeView.uncheckNodes(ids);
        }
    }

    private void expandTreeViewFocusNode(TreeView treeView, TreeNode root, TreeNode focusNode) {
        // The stack holds ancestors with the top-most on top. Popping expands from the root down
        // to the focus node's parent, and the focus node itself is not expanded.
        Stack<TreeNode> focusNodePathStack = getFocusNodePathStack(root, focusNode);
        while (!focusNodePathStack.isEmpty()) {
            TreeNode popTreeNode = focusNodePathStack.pop();
            popTreeNode.setIsOpened(true);
            treeView.expand(popTreeNode.getId());
        }
    }

    private Stack<TreeNode> getFocusNodePathStack(TreeNode root, TreeNode focusNode) {
        // Nodes down to the focus node's level are collected into an id map. The parent chain is
        // then followed from the focus node until an id is not in the map.
        int level = root.getNodeLevel(focusNode.getId(), 0);
        Map<String, TreeNode> map = new HashMap<>(16);
        getTreeNodeByLevel(root, level, map);
        Stack<TreeNode> stack = new Stack<>();
        String id = focusNode.getParentid();
        while (map.containsKey(id)) {
            stack.push(map.get(id));
            id = map.get(id).getParentid();
        }
        return stack;
    }

    public void getTreeNodeByLevel(TreeNode root, int maxLevel, Map<String, TreeNode> levelAllMap) {
        // Adds this node to the map. While its computed level is below maxLevel it recurses into
        // the children, and stops at leaves.
        int level = root.getNodeLevel(root.getId(), 1);
        levelAllMap.put(root.getId(), root);
        if (level < maxLevel) {
            List<TreeNode> children = root.getChildren();
            if (children == null || children.isEmpty()) {
                return;
            }
            for (TreeNode child : children) {
                getTreeNodeByLevel(child, maxLevel, levelAllMap);
            }
        }
    }

    private void searchNode(TreeNode node, List<TreeNode> fullMatch, List<TreeNode> fuzzyMatch, String text, List<String> searchKeys) {
        // Node text is "number\n\nname". A text without the separator gives an empty name.
        String[] currentNode = node.getText().split(SEPARATOR);
        String number = currentNode[0].toLowerCase(Locale.ENGLISH);
        String name = currentNode.length > 1 ? currentNode[1].toLowerCase(Locale.ENGLISH) : "";
        String searchText = text.toLowerCase(Locale.ENGLISH);
        // Search keys decide which parts count. If "number" is not among them, only the name is
        // compared.
        if (searchKeys.contains("number") && searchKeys.contains("name")) {
            if (number.equals(searchText) || name.equals(searchText)) {
                fullMatch.add(node);
            } else {
                if (number.contains(searchText) || name.contains(searchText)) {
                    fuzzyMatch.add(node);
                }
            }
        } else if (searchKeys.contains("number")) {
            if (number.equals(searchText)) {
                fullMatch.add(node);
            } else {
                if (number.contains(searchText)) {
                    fuzzyMatch.add(node);
                }
            }
        } else {
            if (name.equals(searchText)) {
                fullMatch.add(node);
            } else {
                if (name.contains(searchText)) {
                    fuzzyMatch.add(node);
                }
            }
        }
        // Recurses depth-first, so matches keep tree order within each list.
        if(node.getChildren() != null)
        for (TreeNode child : node.getChildren()) {
            searchNode(child, fullMatch, fuzzyMatch, text, searchKeys);
        }
    }

    private void searchNodes(TreeNode node, List<TreeNode> result, Set<String> searchTexts, List<String> searchKeys) {
        // Same splitting as searchNode, but a node matches only when number or name equals one of
        // the search words exactly.
        String[] currentNode = node.getText().split(SEPARATOR);
        String number = currentNode[0].toLowerCase(Locale.ENGLISH);
        String name = currentNode.length > 1 ? currentNode[1].toLowerCase(Locale.ENGLISH) : "";
        if (searchKeys.contains("number") && searchKeys.contains("name")) {
            if (searchTexts.contains(number) || searchTexts.contains(name)) {
                result.add(node);
            }
        } else if (searchKeys.contains("number")) {
            if (searchTexts.contains(number)) {
                result.add(node);
            }
        } else {
            if (searchTexts.contains(name)) {
                result.add(node);
            }
        }
        if(node.getChildren() != null)
        for (TreeNode child : node.getChildren()) {
            searchNodes(child, result, searchTexts, searchKeys);
        }
    }

    protected void setCurrentTabPage() {
        // Sets the entry and column keys for the tab in focus. Any other tab key leaves the
        // previous values untouched.
        String key = ((Tab) this.getControl("tabap")).getCurrentTab();
        if (key.equals("tabpageap1")) {
            this.entryentity = "entryentity1";
            this.mnum = "mnum1";
            this.mname = "mname1";
            this.mid = "mid1";
            this.filltypevalue = "filltypevalue1";
            this.pid = "pid1";
        } else if (key.equals("tabpageap2")) {
            this.entryentity = "entryentity2";
            this.mnum = "mnum2";
            this.mname = "mname2";
            this.mid = "mid2";
            this.filltypevalue = "filltypevalue2";
            this.pid = "pid2";
        }
    }

    protected void memberNodeClick(TreeNodeEvent ev) {
        // When grant-permission mode is on both in the parameters and globally, no check is
        // validated here.
        if(Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm")) && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
            return;
        }
        Object nodeId = ev.getNodeId();
        // 仅允许选择末级流程成员时，取消不符合条件的勾选
        try {
            // With onlyleaf set, checked process members that are not both leaf and business-rule
            // members are unchecked again.
            Boolean onlyleaf = (Boolean) this.getView().getFormShowParameter().getCustomParam("onlyleaf");
            if (onlyleaf != null && onlyleaf) {
                QFilter qf = new QFilter("id", "=", LongUtil.toLong(nodeId));
                DynamicObject process = QueryServiceHelper.queryOne("bcm_processmembertree", "number,isleaf,isbizrule", qf.toArray());
                boolean isCancel = false;
                // 业务规则：根据isleaf判断是否可以取消
                if (process != null && (!process.getBoolean("isleaf") || !process.getBoolean("isbizrule"))) {
                    isCancel = true;
                } else if (isRPT() && process != null) {
                    // 整合报表比较特殊，这里要特殊处理
                    String number = process.getString("number");
                    if (!"EIRpt".equals(number) && !"ERAdj".equals(number)
                            && !"IRpt".equals(number) && !"RAdj".equals(number)) {
                        isCancel = true;
                    }
                }
                if (isCancel) {
                    TreeView memberTree = (TreeView) this.getControl("membertreeap");
                    memberTree.unCheckNodeWithoutChild((String) nodeId);
                }
            }
        } catch (Exception e) {
            // Lookup failures are logged and the permission check below still runs.
            log.error(e);
        }
        PermissionService service = PermissionServiceImpl.getInstance(this.getModelId());
        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimension"));
        // Admins and dimension system variables skip the check. Any other member without
        // permission is unchecked with a notice.
        if(!service.isAdmin() && !SystemVarsEnum.isDimVars(String.valueOf(nodeId))){
            if(service.hasNoPerm(dimensionId,LongUtil.toLong(nodeId))){
                TreeView memberTree = (TreeView) this.getControl("membertreeap");
                memberTree.unCheckNodeWithoutChild((String) nodeId);
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。","MultipleMemberF7BasePlugin_2","fi-bcm-formplugin",new Object[0]));
            }
        }
    }

    protected List<String> filter(List<String> id) {
        // With a "filter" parameter the result is the ids present in both lists, in filter order,
        // e.g. filter [1,2,3] and ids [2,4] give [2]. Without it the input is returned as is.
        List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            filter.retainAll(id);
            return filter;
        }
        return id;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        //判断当前Tab页
        this.setCurrentTabPage();

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        int i;
        // Adding needs a cached MEMBERLIST, and "add one" also needs a selected node. The key is
        // cached so confirmCallBack can replay the move.
        if (key.equals("addoneb") || key.equals("addallb")) {
            String mlist = this.getPageCache().getBigObject(MEMBERLIST);
            this.getPageCache().put("key", key);
            TreeView tree = (TreeView) this.getControl(MEMBER_TREEAP);
            List<String> ids = tree.getTreeState().getSelectedNodeId();
            if (mlist == null || (ids.isEmpty() && key.equals("addoneb"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。", "MultipleMemberF7BasePlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            //判断移动数据类型是否发生变更,以及是否需要移动
            String val = (String) this.getModel().getValue(CHOOSE_REDIO_ID);
            // Only the first existing row is compared with the chosen radio mode. A mismatch opens
            // the confirm dialog and the move waits for confirmCallBack.
            if (!doc.isEmpty() && !this.isAllowMove(doc.get(0), val)) {
                return;
            }

            this.MoveMember(mlist, key, model, doc, val);
        } else if (key.equals("deloneb")) {
            EntryGrid eg = (EntryGrid) this.getControl(this.entryentity);
            int[] selectedRows = eg.getEntryState().getSelectedRows();
            if (selectedRows.length != 0) {
                model.deleteEntryRows(this.entryentity, selectedRows);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else if (key.equals("delallb")) {
            // Clears every row of the current tab's grid.
            model.deleteEntryData(this.entryentity);
        } else if (key.equals("btnok")) {

			/* 当从设置货币转换公式进入时，传递转换后的明细数据到该页面 */
            if (getView().getFormShowParameter().getCustomParam("cvtCurrencySet") != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("doc", doc);
                map.put("okbtn", "true");
                getView().returnDataToParent(map);
            } else if (this.getView().getFormShowParameter().getCustomParam("qingPageId") != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("qingPageId", this.getView().getFormShowParameter().getCustomParam("qingPageId"));
                map.put("controlKey", this.getView().getFormShowParameter().getCustomParam("controlKey"));
                map.put("hierarchy", this.getView().getFormShowParameter().getCustomParam("hierarchy"));
                map.put("doc", doc);
                this.getView().returnDataToParent(map);
            }
            else if (isBcm() && "bcm_convert_setting".equals(this.getView().getParentView().getEntityId())) {
                DynamicObjectCollection docentity = doc;
                if (null == docentity) {
                    docentity = new DynamicObjectCollection();
                }
                this.getView().returnDataToParent(docentity);
            } else if (getView().getFormShowParameter().getCustomParam("ext_data_dump") != null) {
                String radio = (String) this.getModel().getValue(CHOOSE_REDIO_ID);
                Map<String, Object> map = new HashMap<>();
                map.put("radio", radio);
                map.put("doc", doc);
                getView().returnDataToParent(map);
            } else if (isBcm() && "bcm_analyticsdimdesign".equals(getView().getParentView().getEntityId())) {
                // 分析维度设计：返回已选成员及方案
                Map<String, Object> map = new HashMap<>(16);
                map.put("doc", doc);
                if (this.getModel().getValue("cslscheme") instanceof DynamicObject) {
                    map.put("cslscheme", ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id"));
                }
                getView().returnDataToParent(map);
            } else {
                Object memRange = getValue(MEMRANGDE_COMBO);
                // Range values of 10000 and above are list ranges: 20000 and above is dynamic,
                // below it static. E.g. "20001" gives the dynamic-list suffix.
                if (Integer.parseInt(memRange.toString()) >= 10000) {
                    // 动态列表或静态列表范围时，以顶级成员构造一行返回
                    String dyn = ResManager.loadKDString("_动态列表", "MultipleMemberF7BasePlugin_26", "fi-bcm-formplugin", new Object[0]);
                    String stc = ResManager.loadKDString("_静态列表", "MultipleMemberF7BasePlugin_27", "fi-bcm-formplugin", new Object[0]);
                    String type = Integer.parseInt(memRange.toString()) >= 20000 ? dyn : stc;
                    // When the page cache holds a "dynamic" map keyed by range value, the rows are
                    // replaced by one synthetic row. It holds the top member, the range and the
                    // list name, with the type suffix written by property index. Without that map
                    // the rows are returned unchanged.
                    if (this.getPageCache().get("dynamic") != null) {
                        Map<String, String> map = SerializationUtils.fromJsonString(this.getPageCache().get("dynamic"), Map.class);
                        String name = map.get(memRange);
                        doc = new DynamicObjectCollection();
                        DynamicObject temp = new DynamicObject(model.getEntryEntity("entryentity1").getDynamicObjectType());
                        temp.set(4, getTopMember());
                        temp.set(5, memRange);
                        temp.set(2, name + type);
                        temp.set(3, name);
                        temp.set(6, "");
                        doc.add(temp);
                    }
                }
                this.getView().returnDataToParent(doc);
            }
            // The okbtn flag goes into the thread cache before the view closes.
            ThreadCache.put("okbtn", true);
            this.getView().close();
        } else if ("mup".equals(key) || "mdown".equals(key)) {
            EntryGrid eg = (EntryGrid) this.getControl(this.entryentity);
            // A negative focus row means nothing is selected.
            int row = eg.getEntryState().getFocusRow();
            if (row < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dc = this.getModel().getEntryEntity(this.entryentity);
            int insertIndex = 0;
            if ("mup".equals(key)) {
                insertIndex = row - 1;
                if (row == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移", "MultipleMemberF7BasePlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else if ("mdown".equals(key)) {
                insertIndex = row + 1;
                if (row == dc.size() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移", "MultipleMemberF7BasePlugin_8", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            // The row is removed and a new one inserted at the target index. mid, mname, mnum and
            // filltypevalue are copied into it, and it is refocused and selected. E.g. moving up
            // from row 3 inserts at row 2.
            DynamicObject d = dc.get(row);
            model.deleteEntryRow(this.entryentity, row);
            i = model.insertEntryRow(this.entryentity, insertIndex);
            model.setValue(this.mid, d.get(this.mid), i);
            model.setValue(this.mname, d.get(this.mname), i);
            model.setValue(this.mnum, d.get(this.mnum), i);
            model.setValue(this.filltypevalue, d.get(this.filltypevalue), i);
            eg.getEntryState().setFocusRow(i);
            eg.selectRows(i);
        }

        // Steps through the stored search matches. Virtual trees use the cursor instead of
        // ROW_LIST and FOCUS.
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(this.getPageCache().get("dimension")));
            if (this.isVirtualModel() && !displayCslOfHir) {
                if ("imageup".equals(key)) {
                    prev4Virtual();
                } else {
                    next4Virtual(null);
                }
                return;
            }
            String serial = this.getPageCache().get(ROW_LIST);
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            TreeNode[] rowList = SerializationUtils.fromJsonString(serial, TreeNode[].class);
            if (rowList == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            serial = this.getPageCache().get(FOCUS);
            // FOCUS always exists once ROW_LIST does, because searchMember writes both.
            int oldfocus = (int) ObjectSerialUtil.deSerializedBytes(serial);
            int newfocus = 0;
            if ("imageup".equals(key)) {
                if (0 == oldfocus) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultipleMemberF7BasePlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    newfocus = oldfocus - 1;
                }
            } else if ("imagedown".equals(key)) {
                // With three matches the down button stops at index 2, and the up button stops at
                // 0.
                if (rowList.length - 1 == oldfocus) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultipleMemberF7BasePlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    newfocus = oldfocus + 1;
                }
            }
            TreeView mTree = this.getLeftView();
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(TREEROOT), TreeNode.class);
            TreeNode newnode = rowList[newfocus];
            expandTreeViewFocusNode(mTree, root, newnode);
            List<TreeNode> nodes = new ArrayList<>(16);
            // After the path is expanded, the currently checked nodes are checked again without
            // children before the new match is focused.
            mTree.getTreeState().getCheckedNodeIds().forEach(m -> nodes.add(root.getTreeNode(m, 10)));
            mTree.checkNodesWithoutChild(nodes);
            mTree.focusNode(newnode);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
            this.getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(root));
        }

        // In member-permission mode, the add buttons also trigger duplicate removal.
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        if (Objects.nonNull(source) && Objects.equals("memberPerm", String.valueOf(source))) {
            memberPermClick(evt);
        }
    }

    private void memberPermClick(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("addoneb") || key.equals("addallb")) {
            //校验重复
            int rowCount = this.getModel().getEntryRowCount("entryentity1");
            Set<String> numberList = new HashSet<>();
            for (int index = 0; index < rowCount; index++) {
                DynamicObject[] member = this.getModel().getEntryEntity("entryentity1", index, index + 1);
                if (member == null) {
                    continue;
                }
                String memberNumber = member[0].getString(2);
                if (numberList.contains(memberNumber)) {
                    // Deleting shifts later rows up, so the index and count are decremented to
                    // look at the same position again. E.g. [A,B,A,C]: the second A is deleted and
                    // index 2 then holds C.
                    this.getModel().deleteEntryRow("entryentity1", index);
                    index--;
                    rowCount--;
                } else {
                    numberList.add(memberNumber);
                }
            }
        }
    }

    protected boolean checkHasMembers(Set<Long> orgIds) {
        // Returns true for any non-empty set.
        if (orgIds.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * 移动成员
     *
     * @param mlist members list
     * @param key   key of the pressed button
     * @param model model
     * @param doc   已选区域的分录集合
     * @param val   选择方式
     */
    protected void MoveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {
        // The current range value becomes the fill type of every row added in this move.
        String filltypenum = (String) this.getModel().getValue("memrangdecombo");

        List<Map<String, String>> selectmemberlist = null;
        // 判断添加单个 还是全部 并返回对应的list
        if (key.equals("addoneb"))
            selectmemberlist = this.getSelectMembers(mlist, "addoneb");
        else
            selectmemberlist = this.getSelectMembers(mlist, "addallb");

        if ("bcm_periodmembertree".equals(this.getPageCache().get("membermodel"))) {
            // Period members are ordered by level, then number. Both compare as strings, so level
            // "10" sorts before "2".
            selectmemberlist = selectmemberlist.stream().sorted(Comparator.comparing((Map<String, String> x) -> x.get("level")).thenComparing(x -> x.get("number"))).collect(Collectors.toList());
        }
        String radio = (String) this.getModel().getValue("radio");
        // 按成员选择时，根据传入的filter过滤
        if ("10".equalsIgnoreCase(radio)) {
            List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
            if (filter != null) {
                selectmemberlist = selectmemberlist.stream().filter(p -> filter.contains(p.get("id"))).collect(Collectors.toList());
            }
        }
        // Nothing is changed when no member survives.
        if (selectmemberlist.isEmpty()) {
            return;
        }

        this.move2right(selectmemberlist, val, doc, model, filltypenum);
    }

    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        List<Map<String, String>> memberList;
        // MEMBERLIST is the full list behind the tree, in the order the tree was built.
        memberList = SerializationUtils.fromJsonString(mlist,
                List.class);
        List<Map<String, String>> selectList = new ArrayList<>(16);
        if ("addoneb".equals(key)) {
            TreeView tree = (TreeView) this.getControl(MEMBER_TREEAP);
            Set<String> ids = new HashSet<>(tree.getTreeState().getSelectedNodeId());
            // "Add one" keeps members whose id is among the selected tree node ids, in MEMBERLIST
            // order.
            return memberList.stream().filter(m -> ids.contains(m.get("id"))).collect(Collectors.toList());
        } else {
            Object ruleFlag = this.getView().getFormShowParameter().getCustomParam("rule");
            Object onlyleaf = this.getView().getFormShowParameter().getCustomParam("onlyleaf");
            // "Add all" with both rule and onlyleaf true keeps only maps whose isleaf parses as
            // true. getMemberList fills isleaf only when rule is set.
            if (ruleFlag != null && onlyleaf != null && Boolean.parseBoolean(ruleFlag.toString()) && Boolean.parseBoolean(onlyleaf.toString())) {
                for (Map<String, String> map : memberList) {
                    if (Boolean.parseBoolean(map.get("isleaf"))) {
                        selectList.add(map);
                    }
                }
            } else {
                selectList = memberList;
            }
        }
        return selectList;
    }


    /**
     * 判断是否允许移动，且弹出是否移动提示框
     */
    protected boolean isAllowMove(DynamicObject dd, String willmovetype) {
        // The mode of the existing rows is inferred from the first row. A non-blank pid means
        // custom property ("20"). Otherwise a system variable id gives "40", a member id shorter
        // than 4 characters gives "30" and any longer id gives "10".
        String oldmovetype = "20";
        if (StringUtils.isEmpty(dd.getString(this.pid).trim())) {
            if (SystemVarsEnum.isDimVars(dd.getString(this.mid))) {
                oldmovetype = "40";
            } else if (dd.getString(this.mid).length() < 4) {
                oldmovetype = "30";
            } else {
                oldmovetype = "10";
            }
        }

        // A different mode opens an OK/Cancel confirm with callback id "move_comfirm". Returning
        // false stops the current move.
        if (!oldmovetype.equals(willmovetype)) {
            //传递一个移动确认的id标记，用来判断是否移动数据
            this.getView().showConfirm(ResManager.loadKDString("只可按成员或按自定义属性其中的一种方式进行成员选择，确定覆盖已选记录？", "MultipleMemberF7BasePlugin_12", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("move_comfirm", this));
            return false;
        }

        return true;
    }

    protected boolean isWorkPaper() {
        // True only when the parent is a bcm/di form whose page cache has the working-paper
        // marker.
        if (this.isBcm()) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            return pageCache.get("bcm_workingpaper") != null;
        }
        return false;
    }

    protected boolean isRpaScheme() {
        // Same check as isWorkPaper, using the RPA scheme marker.
        if (this.isBcm()) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            return pageCache.get("bcm_isrpascheme") != null;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // 判断移动数据回调id是否是移动数据确认回调id
        String callBackId = mbce.getCallBackId();
        // Needed because the callback may run after the field names were last set for another tab.
        this.setCurrentTabPage();// 判断当前Tab页
        DynamicObjectCollection doc;
        // On "Yes", the grid is emptied and the move replayed with the MEMBERLIST and key that
        // click cached and the current radio. The emptied grid means no row is treated as a
        // duplicate.
        if ("move_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            //选择确定，移除原数据,再次移动数据
            this.getModel().deleteEntryData(this.entryentity);
            doc = this.getModel().getEntryEntity(this.entryentity);
            String mlist = this.getPageCache().getBigObject(MEMBERLIST);
            String key = this.getPageCache().get("key");
            String val = (String) this.getModel().getValue(CHOOSE_REDIO_ID);
            this.MoveMember(mlist, key, this.getModel(), doc, val);
        }
    }


    /**
     * 更新已选区域
     *
     * @param memberList       左侧列表选定的成员列表
     * @param radioval         选择方式: 10 成员 20 自定义属性 40 系统变量
     * @param selectedDocument 已选明细区域的 EntryCollection
     * @param model            model
     * @param filltypenum      值类型
     */
    protected void move2right(List<Map<String, String>> memberList, String radioval, DynamicObjectCollection selectedDocument, IDataModel model, String filltypenum) {
        //组成新的 memberlist, 从中过滤掉selectedDocument里已有的节点
        Set<String> selectedIds = selectedDocument.stream().map((s) -> s.getString(this.mid)).collect(Collectors.toSet());
        List<Map<String, String>> newList = memberList.stream().filter((m) -> !selectedIds.contains(m.get("id"))).collect(Collectors.toList());
        //供子类批量补充其他值
        afterBuildDataList(newList);
        if (newList.isEmpty()) {
            return;
        }

        int[] rows;
        String realName;
        int index = 0;
        int size = 0;
        // Rows are created for all members up front, and members skipped for lack of permission
        // leave rows at the end unused.
        rows = model.batchCreateNewEntryRow(this.entryentity, newList.size());

        for (Map<String, String> mem : newList) {
            //以\n\n来分割编码和名称
            realName = mem.get("name");
            if (mem.get("name").split(SEPARATOR).length > 1) {
                realName = mem.get("name").split(SEPARATOR)[1];
            } else if (mem.get("name").split(" ").length > 1) {
                realName = mem.get("name").split(" ")[1];
            }
            // Custom-property mode. The "none" pseudo-member uses its own id as property id. Any
            // other value is looked up by id and shown as "property:value" for both number and
            // name.
            if ("20".equals(radioval)) {//自定义属性
                // 成员层级无
                if (SystemVarsEnum.PR_NONE.getNumber().equals(mem.get("number"))) {
                    model.setValue(this.mid, mem.get("id"), rows[index]);
                    model.setValue(this.mnum, mem.get("number"), rows[index]);
                    model.setValue(this.mname, mem.get("name"), rows[index]);
                    model.setValue(this.pid, SystemVarsEnum.PR_NONE.getId(), rows[index]);
                } else {
                    model.setValue(this.mid, mem.get("id"), rows[index]);
                    DynamicObject dd = QueryMemberDetailsHelper.getDefinedPropertyById(Long.valueOf(mem.get("id")));
                    model.setValue(this.mnum, dd.getString("propertyid.number") + ":" + mem.get("number"), rows[index]);
                    model.setValue(this.mname, dd.getString("propertyid.name") + ":" + realName, rows[index]);
                    model.setValue(this.pid, ((DynamicObject) dd.get("propertyid")).get("id"), rows[index]);
                }
                // The row's fill-type cell is editable only when showRange is true.
                this.getView().setEnable(this.showRange(), rows[index], this.filltypevalue);
            } else if ("10".equals(radioval)) {//成员
                String memId = mem.get("id");
                String dimensionId = this.getPageCache().get("dimension");
                // Members without permission are skipped. size counts them for the row cleanup,
                // and index is not advanced.
                if (!checkHasPerm(this.getModelId(), LongUtil.toLong(dimensionId), LongUtil.toLong(memId))) {
                    size++;
                    continue;
                }
                model.setValue(this.mid, mem.get("id"), rows[index]);
                model.setValue(this.mnum, mem.get("number"), rows[index]);
                model.setValue(this.mname, realName, rows[index]);
            } else {
                model.setValue(this.mid, mem.get("id"), rows[index]);
                model.setValue(this.mnum, mem.get("number"), rows[index]);
                // System variables show the plain name, and other modes keep the full
                // "number\n\nname" text.
                if ("40".equals(radioval)) {//系统变量
                    model.setValue(this.mname, realName, rows[index]);
                } else {
                    model.setValue(this.mname, mem.get("name"), rows[index]);
                }
            }

            // The "none" pseudo-member always gets range VALUE_10. Other rows take the chosen fill
            // type, and index advances only here.
            if (SystemVarsEnum.PR_NONE.getNumber().equals(mem.get("number"))) {
                model.setValue(this.filltypevalue, RangeEnum.VALUE_10.getValue(), rows[index++]);
            } else {
                model.setValue(this.filltypevalue, filltypenum, rows[index++]);
            }
        }
        //删除多余分录
        for (int i = 1; i <= size; i++) {
            model.deleteEntryRow(this.entryentity, rows[rows.length - i]);
        }
    }

    private boolean checkHasPerm(Long modelId, Long dimId, Long memberId) {
        // Admins pass, then members with read or write permission. Grant permission is checked
        // only when the parameter and the global switch are both on.
        PermissionService service = PermissionServiceImpl.getInstance(this.getModelId());
        if(service.isAdmin()){
            return true;
        }
        if(service.hasWriteOrReadPerm(dimId,memberId)){
            return true;
        }
        if(Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm")) && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
            return GrantPermUtil.hasGrantPerm(modelId, dimId, memberId, RangeEnum.VALUE_10, false);
        }

        return false;
    }


    /**
     * 用于移动之后批量设置其他值
     *
     * @param memberList
     */
    protected void afterBuildDataList(List<Map<String, String>> memberList) {
    }

    /**
     * 值变化监听器
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A radio change rebuilds the tree and range items and drops the search state, since the
        // stored matches belong to the old tree.
        String key = e.getProperty().getName();
        switch (key) {
            case CHOOSE_REDIO_ID:
                this.refrushMember();
                this.bindRange();
                this.getPageCache().remove("membername");
                this.getPageCache().remove(ROW_LIST);
                this.getPageCache().remove(FOCUS);
                break;
            case "cslscheme":
                // A new scheme changes which members are allowed, so the tree is rebuilt.
                this.setMenberTree();
                break;
            case MEMRANGDE_COMBO:
                // The value must be numeric. Below 1000 (e.g. "110") the normal panel is shown.
                // From 1000 up the member panel is shown and filled by initEntryEntity.
                if (Integer.parseInt((String) this.getValue(MEMRANGDE_COMBO)) < 1000) {
                    this.getView().setVisible(false, "memberpanel");
                    this.getView().setVisible(true, "flexpanelap2");
                } else {
                    this.getView().setVisible(true, "memberpanel");
                    this.getView().setVisible(false, "flexpanelap2");
                    initEntryEntity();
                }
                break;
            default:
                break;
        }

    }


    /**
     * 用于权限过滤查询
     */
    protected void setScope() {
    }


    protected void bindRange() {
        // Needed so the fill-type combo of the active tab receives the same items in the
        // conversion case.
        this.setCurrentTabPage(); // 设置当前Tab页签
        ComboEdit rangeEdit = (ComboEdit) this.getControl("memrangdecombo");
        List<ComboItem> items = new ArrayList<>();
        if (this.isBcm()) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // 模板分配：内部抵消及内部交易模板使用专用范围
            if ("bcm_templateassign".equals(parentFormId)) {
                String templatetype = (String) this.getView().getFormShowParameter().getCustomParam("templatetype");
                if (Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype) || Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(), templatetype)) {
                    buildComboForPapertpl(templatetype, false);
                    return;
                }
            }
            /* 转换规则处设置自己/非明细成员 */
            if ("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin")) || !Objects.isNull(this.getView().getFormShowParameter().getCustomParam("setRange10_110"))) {
                String self = ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_13", "fi-bcm-formplugin", new Object[0]);
                String all = ResManager.loadKDString("所有_仅非明细成员", "MultipleMemberF7BasePlugin_14", "fi-bcm-formplugin", new Object[0]);
                if ("bcm_invelim_distribution".equals(parentFormId)) {
                    // 内部抵消表
                    self = RangeEnum.VALUE_310.getName();
                    all = RangeEnum.VALUE_300.getName();
                }
                items.add(new ComboItem(new LocaleString(self), "10"));
                items.add(new ComboItem(new LocaleString(all), "110"));
                rangeEdit.setComboItems(items);
                if ("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"))) {
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
                }
                ComboEdit rangeFilltypeEdit = (ComboEdit) this.getControl(this.filltypevalue);
                rangeFilltypeEdit.setComboItems(items); // 同时下面的也设置了赋值

                String number = this.getPageCache().get("mnumber");
                // The Currency dimension hides both range controls in this case.
                if ("Currency".equals(number)) {
                    this.getView().setVisible(Boolean.FALSE, this.filltypevalue, MEMRANGDE_COMBO);
                }
            }

            String showScope = (String) this.getView().getFormShowParameter().getCustomParam("showScope");
            // showScope "2" hands range building to setScope and returns without the "10" default.
            if ("2".equals(showScope)) {
                this.setScope();
                return;
            }
        } else {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_13", "fi-bcm-formplugin", new Object[0])), "10"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_不含自己", "MultipleMemberF7BasePlugin_15", "fi-bcm-formplugin", new Object[0])), "20"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_含自己", "MultipleMemberF7BasePlugin_16", "fi-bcm-formplugin", new Object[0])), "30"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_不含自己", "MultipleMemberF7BasePlugin_17", "fi-bcm-formplugin", new Object[0])), "40"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_含自己", "MultipleMemberF7BasePlugin_18", "fi-bcm-formplugin", new Object[0])), "50"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_不含自己", "MultipleMemberF7BasePlugin_19", "fi-bcm-formplugin", new Object[0])), "60"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_含自己", "MultipleMemberF7BasePlugin_20", "fi-bcm-formplugin", new Object[0])), "70"));
            // 按成员选择时，增加明细/非明细范围
            boolean isMember = "10".equals(this.getModel().getValue("radio"));
            if (isMember) {
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有_仅明细成员", "MultipleMemberF7BasePlugin_21", "fi-bcm-formplugin", new Object[0])), "90"));
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有_仅非明细成员", "MultipleMemberF7BasePlugin_14", "fi-bcm-formplugin", new Object[0])), "110"));
            }
            rangeEdit.setComboItems(items);
        }
        // 默认"仅自己"
        this.getModel().setValue(MEMRANGDE_COMBO, "10");
    }

    private void buildComboForPapertpl(String templatetype, boolean flag) {
        // The items go to the range combo and to the first tab's fill-type column, whichever tab
        // is active.
        ComboEdit rangeEdit = (ComboEdit) this.getControl("memrangdecombo");
        ComboEdit fillitems = (ComboEdit) this.getControl("filltypevalue1");

        List<PaperTemplateMemberRangeEnum> list = PaperTemplateMemberRangeEnum.getEnumByTemplateType(templatetype, flag);
        List<ComboItem> items = new ArrayList<>(list.size());
        for (PaperTemplateMemberRangeEnum temp : list) {
            items.add(new ComboItem(new LocaleString(temp.getDesc()), temp.getValue()));
        }
        rangeEdit.setComboItems(items);
        fillitems.setComboItems(items);
        // Internal elimination defaults to VALUE_300, and every other template type defaults to
        // VALUE_10.
        if (Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype)) {
            this.getModel().setValue(MEMRANGDE_COMBO, RangeEnum.VALUE_300.getValue());
        } else {
            this.getModel().setValue(MEMRANGDE_COMBO, RangeEnum.VALUE_10.getValue());
        }


    }

    /**
     * 添加类型切换时，右边成员树节点切换的场景，具体涉及到权限/范围过滤
     */
    protected void refrushMember() {
        // Hook called on a radio change. By default it rebuilds the whole tree.
        this.setMenberTree();
    }

    /**
     * 设置维度选择
     *
     * @param dim
     */
    private void setDimensionCombo(DynamicObject dim) {
        ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl(DIMENSION_COMBO);
        // Each entry is [name, dseq, membermodel, membertable]. The list is also cached
        // Base64-serialised under "listDimension".
        List<String[]> dimensionlist = this.getDimensionComData();
        this.getPageCache().put("listDimension", SerializationUtils.serializeToBase64(dimensionlist));
        FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);

        String dseq = dim == null ? "" : dim.getString("dseq");
        // A known dimension fixes the combo to its dseq and keeps only the "selected" tab. Without
        // one, the first dimension is chosen if the combo is empty.
        if (!StringUtils.isEmpty(dseq)) {
            this.getModel().setValue(DIMENSION_COMBO, dseq);
            this.getView().setEnable(false, DIMENSION_COMBO);
            this.getView().setVisible(false, "tabpageap2", "moveup", "movedowm");
            TabPage tp = (TabPage) this.getControl("tabpageap1");
            tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));
        } else if (this.getModel().getValue(DIMENSION_COMBO) == null) {
            this.getModel().setValue(DIMENSION_COMBO, dimensionlist.get(0)[1]);
        }
    }

    /**
     * 获取维度combo 的数据
     *
     * @return
     */
    private List<String[]> getDimensionComData() {
        // Reads every dimension of the model ordered by dseq. The shared listDimension buffer is
        // cleared and refilled, so earlier returned references see the new content.
        String modelID = this.getPageCache().get("modelid");
        String selectFields = "name,dseq,membermodel,membertable";
        QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
        QFilter[] filters = {fmodelid};
        String orderBys = "dseq";
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters, orderBys);
        if (this.listDimension == null) {
            this.listDimension = new ArrayList<>();
        } else {
            this.listDimension.clear();
        }
        if (dcs != null && !dcs.isEmpty()) {
            for (DynamicObject task : dcs) {
                String[] dimensionMap = new String[4];
                dimensionMap[0] = task.getString("name");
                dimensionMap[1] = task.getString("dseq");
                dimensionMap[2] = task.getString("membermodel");
                dimensionMap[3] = task.getString("membertable");
                this.listDimension.add(dimensionMap);
            }
        }
        return this.listDimension;
    }

    protected void setMenberTree() {
        TreeView mTree = (TreeView) this.getControl("membertreeap");
        // Old nodes are removed first, because initTree only adds.
        mTree.deleteAllNodes(); // 先删掉所有

        this.initTree(mTree);

        //传入系统变量参数时，显示系统变量选项
        Object vars = this.getFormCustomParam("isShowSystemVariables");
        // The system-variable radio is visible only when the caller passes isShowSystemVariables.
        getView().setVisible(vars != null, "systemradio");
        // When opened from the dimension designer with a scheme chosen, that scheme is saved as
        // the user's selection for the model given in f7modelId.
        if (StringUtils.isNotEmpty((String) getFormCustomParam("isfromDimDesigner")) && "true".equals(getFormCustomParam("isfromDimDesigner"))) {
            DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
            if (schemeDyn != null) {
                UserSelectModel userSelectModel = new UserSelectModel();
                userSelectModel.setModel(getFormCustomParam("f7modelId").toString());
                userSelectModel.setApplication(ApplicationTypeEnum.CM);
                userSelectModel.setOnlyModel(false);
                userSelectModel.setModifier(RequestContext.get().getUserId());
                userSelectModel.setCslScheme(schemeDyn.getString("id"));
                UserSelectUtil.savetUserSelect(userSelectModel);
            }
        }
    }
    
    protected boolean showRange(){
        // True only when the showRange parameter is the string "true".
        return "true".equals(this.getFormCustomParam("showRange"));
    }

    private void addCslSchemeFilter(QFilter dimFilter) {
        // Scheme rules apply only to the entity member tree.
        String entityName = this.getPageCache().get("membermodel");
        if (!"bcm_entitymembertree".equals(entityName)) {
            return;
        }
        final boolean isModelAdmin = MemberPermHelper.isModelAdmin(getModelId());

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Forms without a scheme field restrict non-admins to their permitted schemes and add
        // nothing else.
        if (!properties.containsKey("cslscheme")){
            if (!isModelAdmin) {
                dimFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));
            }
            return;
        }
        Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", String.valueOf(getModelId()));
        // 是否需要按方案剔除受控成员
        param.setNeedSchemeFilter(isCM() || isRPT() || isDI() || isFAR() || isFIDM() || isAEF());
        DynamicObject schemeDyn = dataEntity.getDynamicObject("cslscheme");
        // A chosen scheme goes into the query parameters. Without one, non-admins are limited to
        // permitted schemes.
        if (schemeDyn != null) {
            param.setCslScheme(Pair.of(schemeDyn.getLong("id"), schemeDyn.getString("number")));
        } else if (!isModelAdmin) {
            dimFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));
        }

        // 年月
        if (customData != null && customData.get("yearNum") != null && customData.get("periodId") != null) {
            param.setYearNum(String.valueOf(customData.get("yearNum")));
            param.setPeriodId(String.valueOf(customData.get("periodId")));
        }

        // 包含了 rate scheme, 需要过滤剔除
        if (("bcm_entitymembertree".equals(entityName)) && param.getCslScheme() == null){
            boolean b = this.getView().getFormShowParameter().getCustomParam("isFilterRateScheme") != null;
            Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), b);
            param.setCslSchemeSet(cslSet);
        }

        dimFilter.and(CslSchemeServiceHelper.genQueryFilter(param));

        // For these applications the dimension root member "Entity" is left out of the list.
        if (isCM() || isDI() || isFAR() || isFIDM()) {
            dimFilter.and(new QFilter("number", "!=", "Entity"));
        }
    }

    protected TreeModel<SimpleTreeNode> getVirtualTreeModel() {
        String dimNum = this.getPageCache().get("mnumber");
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        String langTag = RequestContext.getOrCreate().getLang().toString();
        // The cache key combines model, dimension, a fixed suffix and the request language, so
        // each language caches its own tree.
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNumber, dimNum) + "multiSelAccount" + langTag;
        TreeModel<SimpleTreeNode> treeModel = GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(cacheKey, () -> {
            // The loader builds the tree from the member whose number equals the dimension number,
            // placed under a virtual "0" node.
            IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNumber, dimNum, dimNum);
            SimpleTreeNode virtualNode = new SimpleTreeNode("0", ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
            TreeModel<SimpleTreeNode> rootModel = new TreeModel(virtualNode);
            buildTreeModel(root, virtualNode);
            return rootModel;
        });
        // Sorting runs on every call and reorders the cached model's children in place by dseq.
        this.sortNode(treeModel.getRoot());
        return treeModel;
    }

    private void sortNode(SimpleTreeNode node) {
        if (!node.isLeaf()) {
            // dseq is read from the detail data set in constructSimpleTreeNode, so every node must
            // carry it.
            Collections.sort(node.getChildren(), Comparator.comparingInt(c -> (Integer) ((SimpleTreeNode) c).getDetailData().get("dseq")));
            for (ITreeNode<Object> child : node.getChildren()) {
                this.sortNode((SimpleTreeNode) (Object) child);
            }
        }
    }

    private void buildTreeModel(IDNumberTreeNode currNode, SimpleTreeNode rootNode) {
        // Copies the member subtree depth-first, attaching each copy under its already-copied
        // parent.
        SimpleTreeNode simpleChildNode = this.constructSimpleTreeNode(currNode);
        rootNode.addChild(simpleChildNode);
        currNode.getChildren().forEach((c) -> {
            this.buildTreeModel(c, simpleChildNode);
        });
    }

    private SimpleTreeNode constructSimpleTreeNode(IDNumberTreeNode node) {
        // Node text uses the same "number\n\nname" form as the plain tree, so name matching also
        // sees the number.
        SimpleTreeNode snode = new SimpleTreeNode("" + node.getId(), node.getNumber() + SEPARATOR + node.getName());
        snode.setNumber(node.getNumber());
        snode.setStoragetype(node.getStorageType().index);
        snode.getDetailData().put("dseq", node.getdSeq());
        return snode;
    }

    private TreeNode initTreeByVirtualModel() {
        String dimNum = this.getPageCache().get("mnumber");
        TreeView mTree = (TreeView) this.getControl("membertreeap");
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        // The start node is the dimension's root member, whose number equals the dimension number.
        IDNumberTreeNode accountMember = MemberReader.findMemberByNumber(modelNumber, dimNum, dimNum);
        return this.loadTreeNode4Virtual(mTree, "" + accountMember.getId());
    }

    private TreeNode loadTreeNode4Virtual(TreeView mTree, String pNodeId) {
        TreeModel<SimpleTreeNode> treeModel = getVirtualTreeModel();
        // loadtoNode returns the loaded subtree and the set of ids now opened.
        Pair<TreeNode, Set<String>> nodePair = treeModel.loadtoNode(mTree, pNodeId);
        List<Map<String, String>> memberList = new ArrayList<>(16);
        // Flattens the loaded nodes (up to depth 9999, skipping "0") into member maps. A node
        // without a parent gets parentid "0".
        nodePair.getLeft().iterate(9999, n -> {
            if (!"0".equals(n.getId())) {
                Map<String, String> map = new HashMap<>(8);
                SimpleTreeNode node = treeModel.getDict().get(n.getId());
                map.put("id", node.getId());
                map.put("number", node.getNumber());
                map.put("name", node.getName());
                map.put("parentid", node.getParent() != null ? node.getParent().getId() : "0");
                map.put("storagetype", node.getStoragetype() == null ? null : node.getStoragetype());
                memberList.add(map);
            }
        });
        List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
        if (filter != null) {
            Set<String> filterSet = new HashSet<>(filter);
            BCMTreeUtils.filterTree(nodePair.getLeft(), p -> filterSet.contains(p.getId()));
        }
        // Writes MEMBERLIST, the opened ids and the tree root, which the search, coloring and add
        // buttons read.
        this.getPageCache().putBigObject(MEMBERLIST, SerializationUtils.toJsonString(memberList));
        this.getPageCache().put(OPENED_NODE_IDS, SerializationUtils.toJsonString(nodePair.getRight()));
        this.getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(nodePair.getLeft()));
        return nodePair.getLeft();
    }

    private boolean isVirtualModel() {
        return false;
    }

    protected void initTree(TreeView tree) {
        // The range combo is re-enabled first. Custom-property mode may disable it again below.
        this.getView().setEnable(true, MEMRANGDE_COMBO);
        String val = (String) this.getModel().getValue("radio");
        String dimensionId = this.getPageCache().get("dimension");
        String modelId = this.getPageCache().get("modelid");
        // The model id goes into the thread cache only when none is there yet.
        if (ThreadCache.get("getModelId") == null && StringUtils.isNotBlank(modelId)) {
            ThreadCache.put("getModelId", LongUtil.toLong(modelId));
        }
        TreeNode rootNode;
        // Controlled dimensions (displayCslOfHir) build member mode from the selected scheme's
        // nodes.
        boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(dimensionId));
        if (this.isVirtualModel() && !displayCslOfHir) {
            rootNode = this.initTreeByVirtualModel();
        } else {
            List<Map<String, String>> memberList;
            if (val.equals("10")) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                Set<String> properties = dataEntity.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
                // 受控维度
                if (displayCslOfHir && properties.contains("cslscheme") && this.getModel().getValue("cslscheme") != null) {
                    DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
                    String entityName = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionId)).getString("membermodel");
                    // 1. 从方案获取相应的成员
                    Map<Long, Set<Long>> id2Nodes = DimensionUtils.getAllMemberNodes(LongUtil.toLong(modelId), schemeDyn.getLong("id"), 0L, entityName, true);
                    // With no scheme nodes, or only the level-1 row, this returns before any node
                    // is added. The tree stays empty after setMenberTree cleared it, MEMBERLIST
                    // is emptied and TREEROOT keeps its earlier value.
                    if (id2Nodes.size() == 0) {
                        this.getPageCache().putBigObject(MEMBERLIST, SerializationUtils.toJsonString(new ArrayList<>()));
                        return;
                    }
                    // 2、平级取并集进行子表成员获取
                    Set<Long> ids = id2Nodes.values().stream().flatMap((x) -> x.stream()).collect(Collectors.toSet());
                    QFilter qf = new QFilter("model", "=", LongUtil.toLong(modelId));
                    qf.and("dimension", "=", LongUtil.toLong(dimensionId));
                    // Rows whose id is in any scheme node set are included, plus the level-1 row
                    // of the dimension.
                    qf.and(new QFilter("id", "in", ids).or("level", "=", 1));
                    String selectFields = "id,name,number,parent,storagetype,aggoprt,longnumber,isleaf,level,dseq,copyfrom,modifytime";
                    DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectFields, qf.toArray(), "level, dseq");
                    if (members.size() == 1){
                        this.getPageCache().putBigObject(MEMBERLIST, SerializationUtils.toJsonString(new ArrayList<>()));
                        return;
                    }
                    DimensionTree<String, DimensionNode> dimTree = TreeEntryNewUtil.buildDimTree(members, id2Nodes);
                    // Skips a level-1 top and flattens the scheme tree in pre-order.
                    memberList = this.getMemberList(dimTree, "id", "number", "name", "parent", "storagetype", null);
                    // Only the top member is recorded as opened.
                    this.getPageCache().put(OPENED_NODE_IDS, SerializationUtils.toJsonString(Collections.singleton(members.get(0).getLong("id"))));
                } else {
                    String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimensionId));

                    // 内部往来维度仅在指定界面中加载
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && !this.getView().getEntityId().equals("bcm_multiplememberf7b_per")) {
                        return;
                    }

                    DynamicObjectCollection dcs = this.getPresetMemberDoc(dimensionId);
                    // 针对场景，进行过滤
                    String temp = (String) this.getView().getFormShowParameter().getCustomParam("scenario");
                    if (temp != null) {
                        Set<Long> scenarios = SerializationUtils.fromJsonString(temp, Set.class);
                        if (!scenarios.isEmpty()) {
                            // The scenario parameter is a JSON set of scenario ids. Members
                            // outside their periods are removed.
                            this.checkSPConfig(scenarios, dcs);
                        }
                    }
                    // The parent-child map is built before filtering, so permission checks can
                    // consider descendants.
                    Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);
                    memberList = this.getMemberList(dcs, "id", "number", "name", "parent", "storagetype", null);
                    // 根据权限过滤
                    if(this.getView().getFormShowParameter().getCustomParam("isNotPermFilterF7") == null) {
                        this.delNoPermMember(memberList, relationMap, LongUtil.toLong(modelId), LongUtil.toLong(dimensionId));
                    }
                    // 过滤成员授权的成员
                    if(Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm")) && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")){
                        this.delNoPermMember(memberList, relationMap, LongUtil.toLong(dimensionId),false);
                    }
                }
            } else if (val.equals("20")) { // 自定义属性
                this.getPageCache().remove(PERM_MAP);
                DynamicObjectCollection dcs = this.getCustomMemberDoc(dimensionId);
                memberList = this.getMemberList(dcs, "id", "number", "name", "parentid", null, "propertyid");
                if (isBcm() && "bcm_template_floatsetting".equals(this.getView().getParentView().getEntityId())) {
                    // For the template float setting parent, a "none" pseudo-member is offered at
                    // the top level.
                    Map<String, String> nullMember = new HashMap<>(8);
                    nullMember.put("id", SystemVarsEnum.PR_NONE.getId());
                    nullMember.put("number", SystemVarsEnum.PR_NONE.getNumber());
                    nullMember.put("name", SystemVarsEnum.PR_NONE.getName());
                    nullMember.put("parentid", "0");
                    nullMember.put("storagetype", null);
                    nullMember.put("propertyid", null);
                    memberList.add(nullMember);
                }
                // 过滤成员授权的节点数据
                if(Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm")) && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
                    Map<Long, List<Long>> relationMap = this.buildPCRelation(dcs);
                    this.delNoPermMember(memberList, relationMap, LongUtil.toLong(dimensionId),true);
                }
                //选择自定义属性时，范围是否可编辑由showRange决定
                this.getView().setEnable(this.showRange(), MEMRANGDE_COMBO);
            } else if (val.equals("40")) { // 系统变量
                String entityName = this.getPageCache().get("membermodel");
                Map<Long, IDNumberTreeNode> dimVars = MemberReader.getDimVariables(entityName);
                List<Map.Entry<Long, IDNumberTreeNode>> entryList = new ArrayList(dimVars.entrySet());
                // System variables are ordered by dSeq. Only numbers listed in
                // isShowSystemVariables are kept, so a missing list shows none.
                Collections.sort(entryList, Comparator.comparingInt(c -> c.getValue().getdSeq()));
                //仅展示传入参数中指定的系统变量
                @SuppressWarnings("unchecked")
                List<String> vars = (List<String>) this.getFormCustomParam("isShowSystemVariables");
                memberList = new ArrayList<>(8);
                for (Map.Entry<Long, IDNumberTreeNode> entry : entryList) {
                    IDNumberTreeNode dim = entry.getValue();
                    if (vars != null && vars.contains(dim.getNumber())) {
                        Map<String, String> sysMember = new HashMap<>(8);
                        sysMember.put("id", String.valueOf(dim.getId()));
                        sysMember.put("number", dim.getNumber());
                        sysMember.put("name", dim.getNumber() + SEPARATOR + dim.getName());
                        sysMember.put("parentid", "0");
                        sysMember.put("storagetype", null);
                        sysMember.put("propertyid", null);
                        memberList.add(sysMember);
                    }
                }
            } else {
                // Any other radio value lists common fields of the member entity.
                memberList = CreateCommonFieldUtil.getMembList(this.getPageCache().get("membermodel"));
            }

            rootNode = new TreeNode();
            rootNode.setId("0");
            rootNode.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
            // The first member's parentid marks where top members hang under the virtual "0" root.
            String headId = memberList.isEmpty() ? "0" : (String) ((Map) memberList.get(0)).get("parentid"); // 父id为0的为根节点
            //指定了根成员时，以根成员的父节点为起点
            if (val.equals("10")) {
                // With a root member given, its parent becomes the head, so only the root's
                // subtree hangs under "0". The parameter must be a Long.
                if (this.getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
                    long rootId = (long) this.getView().getFormShowParameter().getCustomParam(ROOTID);
                    DynamicObject oo = QueryServiceHelper.queryOne(this.getPageCache().get("membermodel"), "parent.id", new QFilter[]{new QFilter("id", "=", rootId)});
                    if (oo != null) {
                        headId = oo.getString("parent.id");
                    }
                }
            }
            this.setEntryNode(rootNode, memberList, headId);
            List<String> filter = (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
            if (filter != null && val.equals("10")) {
                // filterTree may return null when no node matches, which the next check replaces
                // with an empty root.
                rootNode = BCMTreeUtils.filterTree(rootNode, p -> filter.contains(p.getId()));
            }
            if (rootNode == null) {
                // 主要的目的是为了保证在没有节点的情况下也可以刷新成功
                rootNode = new TreeNode();
                rootNode.setId("0");
                rootNode.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
            }
            tree.addNode(rootNode);

            // 展开节点
            if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(this.getPageCache().get("membermodel")))
            {
                tree.expand(rootNode.getId());
                if(rootNode.getChildren() != null && !displayCslOfHir) {
                    rootNode.getChildren().forEach(c -> tree.expand(c.getId()));
                }
            } else
            {
                BCMTreeUtils.spreadAllNode(rootNode);
            }
            // Saved after filtering, so the add buttons see exactly the members listed here.
            this.getPageCache().putBigObject(MEMBERLIST, SerializationUtils.toJsonString(memberList));
        }
        this.getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(rootNode));
    }

    private Map<Long, List<Long>> buildPCRelation(DynamicObjectCollection dcs){
        // Maps parent id to child ids, e.g. rows (5, parent 1) and (6, parent 1) give {1: [5, 6]}.
        Map<Long, List<Long>> relationMap = new HashMap<>();
        dcs.forEach(p -> {
            long id = p.getLong("id");
            long parentId = p.getLong("parentid");
            if(relationMap.get(parentId) != null){
                relationMap.get(parentId).add(id);
            }else{
                List<Long> children = new ArrayList<>();
                children.add(id);
                relationMap.put(parentId, children);
            }
        });
        return relationMap;
    }

    private void delNoPermMember(List<Map<String, String>> memberList, Map<Long, List<Long>> relationMap, Long dimId,Boolean isCustomProp) {
        Long modelId = LongUtil.toLong(this.getPageCache().get("modelid"));
        // Model admins see everything. The rootuser flag is recorded in the page cache.
        if(MemberPermHelper.isModelAdmin(modelId)) {
            this.getPageCache().put("rootuser", "true"); // 方便自定义属性的分类控制不报错
            return;
        }
        String entityName = this.getPageCache().get("membermodel");

        // Custom-property checks run against the defined property value entity instead of the
        // member entity.
        if(isCustomProp){
            entityName = "bcm_definedpropertyvalue";
        }
        Set<String> grantPerm = GrantPermUtil.getGrantPerm(modelId,dimId,isCustomProp);
        Iterator<Map<String, String>> permIt = memberList.iterator();
        while(permIt.hasNext()){
            Map<String, String> map = permIt.next();
            // Members the grant rules hide are removed in place through the iterator.
            if(!GrantPermUtil.memberCanShow(modelId, entityName, grantPerm, LongUtil.toLong(map.get("id")), relationMap)){
                permIt.remove();
            }
        }

    }

    private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
        // Delegates building children under the root from the flat list, starting at headId.
        BCMTreeUtils.setEntryNode(membertree, menberList, headId);
    }

    private void delNoPermMember(List<Map<String, String>> memberList, Map<Long, List<Long>> relationMap, long modelId, long dimId) {
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        // Admins keep the whole list. For others, memberCanShow decides per member using the
        // parent-child map.
        if(service.isAdmin()){
            return;
        }
        Iterator<Map<String, String>> member = memberList.iterator();
        while(member.hasNext()){
            Map<String, String> map = member.next();
            if(!service.memberCanShow(dimId, LongUtil.toLong(map.get("id")), relationMap)){
                member.remove();
            }
        }
    }


    /**
     * 将成员数据转换为map列表
     *
     * @param docs 成员集合
     * @return 成员map列表
     */
    protected List<Map<String, String>> getMemberList(DynamicObjectCollection docs, String id, String pnumber, String pname, String pparentid, String pstoragetype, String property) {
        List<Map<String, String>> memberList = new ArrayList<>(docs.size());
        // Each row becomes a map whose "name" joins number and name with the separator. level and
        // dseq are always copied, and isleaf only when the rule parameter is true.
        if (docs != null && !docs.isEmpty()) {
            for (DynamicObject doc : docs) {
                Map<String, String> memberMap = new HashMap<>(128);
                memberMap.put("id", doc.getString(id));
                memberMap.put("number", doc.getString(pnumber));
                memberMap.put("name", doc.getString(pnumber) + SEPARATOR + doc.getString(pname));
                // The parent value is stringified, whatever its type, to become parentid.
                memberMap.put("parentid", doc.get(pparentid).toString());
                memberMap.put("storagetype", pstoragetype == null ? null : doc.getString(pstoragetype));
                memberMap.put("propertyid", property == null ? null : doc.getString(property));
                memberMap.put("level", doc.getString("level"));
                memberMap.put("dseq", doc.getString("dseq"));
                Object ruleFlag = this.getView().getFormShowParameter().getCustomParam("rule");
                if (ruleFlag != null && Boolean.parseBoolean(ruleFlag.toString())) {
                    memberMap.put("isleaf", doc.getString("isleaf"));
                }
                memberList.add(memberMap);
            }
        }
        return memberList;
    }

    /**
     * 查询预置成员数据
     *
     * @param dimensionId 维度id
     * @return 成员集合
     */
    protected DynamicObjectCollection getPresetMemberDoc(String dimensionId) {
        String entityName = this.getPageCache().get("membermodel");
        // Same filter chain as queryMember, but it excludes members in REMOVE status and also
        // applies the currency filter.
        String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq";
        long modelId = this.getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", LongUtil.toLong(dimensionId));
        filter.and("status", "!=", OrgStoreStatusEnum.REMOVE.getValue());

        // 添加剔除受控成员的逻辑
        addCslSchemeFilter(filter);
        // 基础资料的成员F7
        if (this.getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
            long rootId = (long) this.getView().getFormShowParameter().getCustomParam(ROOTID);
            String longNumber = MemberReader.findMemberById(modelId, entityName, rootId).getLongNumber();
            if (StringUtils.isNotBlank(longNumber)) {
                // A root member limits the rows to its subtree plus itself, via the longnumber
                // prefix.
                filter.and(new QFilter("longnumber", "like", longNumber + "!%"));
                filter.or(new QFilter("id", "=", rootId));
            }
        }
        if (this.isBcm()) {
            @SuppressWarnings("SpellCheckingInspection")
            Object isExchangeRate = this.getView().getFormShowParameter().getCustomParam("isExchangeRate");
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // Exchange-rate screens keep exchange-rate plan organisations.
            if (isExchangeRate == null && !initRateOrgViews.contains(parentFormId)) { // 汇率相关界面不剔除汇率方案组织
                ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, entityName);
            }
        }

        this.filterFyAndPeriod(filter, entityName);
        this.filterCurrency(filter, entityName);

        QFilter customFilter = getCustomFilter();
        if (customFilter != null) {
            filter.and(customFilter);
        }

        String orderBys = getPresetMemberOrder();
        if ("bcm_entitymembertree".equals(entityName)) {
            /* 内部交易/内部抵消模板分配及抵消分配时，仅取非明细组织 */
            if (isBcm() && null != this.getView().getParentView() && (Objects.equals("bcm_templateassign", this.getView().getParentView().getFormShowParameter().getFormId())
                    && (Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(), this.getView().getFormShowParameter().getCustomParam("templatetype"))
                    || Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), this.getView().getFormShowParameter().getCustomParam("templatetype")))
                    || Objects.equals("bcm_invelim_distribution", this.getView().getParentView().getFormShowParameter().getFormId()))
            ) {
                // For internal-trade or internal-elimination template assignment, and for
                // internal-elimination distribution, only non-detail organisations (isleaf "0")
                // are listed.
                filter.and(new QFilter("isleaf", "=", "0"));
            }

            DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields, filter.toArray(), orderBys);
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // With year and period in customData, organisations are narrowed by the merge
            // structure of the scenario in sceneId.
            if (customData != null && customData.get("yearNum") != null && customData.get("periodId") != null) {
                FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(),
                        (Long) customData.get("sceneId"), customData.get("yearNum").toString(), (Long) customData.get("periodId"));
                EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);

                OrgServiceHelper.dealNoMergeOrgList(orgs, this.getModelId(), (Long) customData.get("sceneId"), (Long) customData.get("yearId"), (Long) customData.get("periodId"));
            }
            return orgs;
        } else {
            return QueryServiceHelper.query(entityName, selectFields, filter.toArray(), orderBys);
        }
    }

    protected QFilter getCustomFilter() {
        // customFilter is a serialized QFilter string. Without it there is no extra condition.
        String str = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
        if (str != null) {
            return QFilter.fromSerializedString(str);
        }

        return null;
    }

    protected String getPresetMemberOrder() {
        // Default ordering: level then dseq, both ascending.
        return "level asc,dseq asc";
    }

    /**
     * 过滤财年及期间中的相对成员
     *
     * @param filter
     * @param membermodel
     */
    protected void filterFyAndPeriod(QFilter filter, String membermodel) {
        // Relative fiscal-year members are removed. Working papers keep them only when the sign
        // parameter starts with "year!", and the single-formula parent keeps LastYear.
        if ("bcm_fymembertree".equals(membermodel)) {
            if (isWorkPaper()) {
                Object sign = this.getView().getFormShowParameter().getCustomParam("sign");
                if (sign == null || !sign.toString().startsWith("year!")) // 参数必须是year!下的
                    filter.and(new QFilter("number", "not in", new String[]{"LastYear", "CurrentYear"}));
            } else {
                IFormView view = this.getView();
                if (view != null && view.getParentView() != null && view.getParentView().getFormShowParameter() != null && "bcm_singleformula".equals(view.getParentView().getFormShowParameter().getFormId())) {
                    filter.and(new QFilter("number", "not in", new String[]{"CurrentYear"}));
                } else {
                    filter.and(new QFilter("number", "not in", new String[]{"LastYear", "CurrentYear"}));
                }
            }
        }
        // The single-formula parent keeps LastPeriod. Every other caller loses all three relative
        // periods.
        if ("bcm_periodmembertree".equals(membermodel)) {
            IFormView view = this.getView();
            if (view != null && view.getParentView() != null && view.getParentView().getFormShowParameter() != null && "bcm_singleformula".equals(view.getParentView().getFormShowParameter().getFormId())) {
                filter.and(new QFilter("number", "not in", new String[]{"CurrentPeriod", "LastPeriodX"}));
            } else {
                filter.and(new QFilter("number", "not in", new String[]{"CurrentPeriod", "LastPeriod", "LastPeriodX"}));
            }
        }
    }

    private void checkSPConfig(Set<Long> scenarios, DynamicObjectCollection memberColls) {
        QFilter filter2 = new QFilter("id", "in", scenarios.toArray());
        // Collects the ids of all periods configured on the given scenarios.
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter2});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dot : col) {
            DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
            sceneperiod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
        }
        QFilter filter3 = new QFilter("id", "in", ids.toArray());
        DynamicObjectCollection realcol = QueryServiceHelper.query("bcm_periodmembertree", "id, longnumber", new QFilter[]{filter3});
        memberColls.removeIf(meb -> {
            for (DynamicObject real : realcol) {
                // A member stays if its id is one of those periods or its longnumber occurs inside
                // a period's longnumber (its ancestor). E.g. "Y!Q1" stays for period "Y!Q1!M1".
                // With no configured periods every member is removed.
                if (real.getLong("id") != meb.getLong("id") && !real.getString("longnumber").contains(meb.getString("longnumber"))) {
                    continue;
                }
                return false;
            }
            return true;
        });
    }

    /**
     * 查询自定义属性成员数据
     *
     * @param dimensionId 维度id
     * @return 成员集合
     */
    private DynamicObjectCollection getCustomMemberDoc(String dimensionId) {
        // First finds the dimension's defined properties, then their values.
        DynamicObjectCollection dcs = getDefinedPropertyByDimensionId(dimensionId);
        List<Long> ids = new LinkedList<>();
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        return getDefinedPropertyValueByIds(ids.toArray());
    }

    /**
     * 查询自定义属性数据
     *
     * @param dimensionid 维度id
     * @return 单据数据包
     */
    private DynamicObjectCollection getDefinedPropertyByDimensionId(String dimensionid) {
        // Returns only the ids of the properties defined on the dimension.
        String selectFields = "id";
        QFilter fmodelid = new QFilter("dimension", "=", LongUtil.toLong(dimensionid));
        QFilter[] filters = {fmodelid};
        return QueryServiceHelper.query("bcm_definedproperty", selectFields, filters);
    }

    /**
     * 根据自定义属性id查询自定义属性值
     *
     * @param ids
     * @return
     */
    private DynamicObjectCollection getDefinedPropertyValueByIds(Object[] ids) {
        // Values of the given properties ordered by level, dseq and id, so parents precede
        // children.
        String selectFields = "id,number,name,parentid,propertyid,level,dseq";
        QFilter modelId = new QFilter("propertyid", "in", ids);
        QFilter[] filters = {modelId};
        return QueryServiceHelper.query("bcm_definedpropertyvalue", selectFields, filters, "level, dseq, id");
    }

    /**
     * 范围选择--方案指定
     */
    protected void initEntryEntity() {
        this.getModel().deleteEntryData("entryentity");
        String entityName = this.getPageCache().get("membermodel");
        this.getModel().deleteEntryData("entryentity");
        // MemberListUtil builds the filter for the chosen list range. A null filter leaves the
        // grid empty.
        QFilter range = MemberListUtil.buildFilter(this.getModelId(), entityName, this.getValue(MEMRANGDE_COMBO));
        if (range != null) {
            DynamicObjectCollection list = QueryServiceHelper.query(entityName, "id,number,name", range.toArray());
            if (CollectionUtils.isNotEmpty(list)) {
                int row = 0;
                // Rows are created in one batch and filled in query order with number and name.
                this.getModel().batchCreateNewEntryRow("entryentity", list.size());
                for (DynamicObject dyn : list) {
                    this.getModel().setValue("number", dyn.getString("number"), row);
                    this.getModel().setValue("name", dyn.getString("name"), row);
                    row++;
                }
            }
        }
    }

    public String getTopMember() {
        String entityName = this.getPageCache().get("membermodel");
        String dimension = this.getPageCache().get("dimension");
        // The member with parent 0 in the dimension is the top member. Its id goes into the
        // synthetic list row on OK.
        QFilter qFilter = new QFilter("dimension", "=", LongUtil.toLong(dimension)).and("parent", "=", 0);
        DynamicObject object = QueryServiceHelper.queryOne(entityName, "id", qFilter.toArray());
        return object.getString("id");
    }

    public boolean isBcm() {
        // True when the parent form id starts with "bcm_" or "di_". Callers then use the parent
        // view and its page cache.
        String entityNumber = this.getView().getFormShowParameter().getParentFormId();
        if (StringUtils.isNotEmpty(entityNumber) && (entityNumber.startsWith("bcm_") || entityNumber.startsWith("di_"))) {
            return true;
        }
        return false;
    }

    private TreeView getLeftView() {
        // The "treeleft" tree is used only when the parent cache marks a multiple-filter search.
        // Otherwise the member tree is used.
        if (isBcm()) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            if (pageCache.get("Multiple_filters_Search") != null) {
                if ("Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))) {
                    return (TreeView) this.getControl("treeleft");
                }
            }
        }
        return (TreeView) this.getControl("membertreeap");
    }

    /**
     * 获取树形结构的数据
     */
    protected List<Map<String, String>> getMemberList(DimensionTree<String, DimensionNode> dimTree, String id, String pnumber, String pname, String pparentid, String pstoragetype, String property) {
        List<Map<String, String>> memberList = new ArrayList<>(10);
        if (dimTree != null) {
            // A level-1 top row is skipped and its children flattened. Any other top row is
            // included.
            if (dimTree.getData().getDyn().getInt("level") == 1) {
                // 如果第一层level为1，那么直接对子集进行遍历
                List<DimensionTree<String, DimensionNode>> children = dimTree.getChildren();
                for (DimensionTree<String, DimensionNode> child : children) {
                    setValueOfMemberList(memberList, child, id, pnumber, pname, pparentid, pstoragetype, property);
                }
            } else {
                setValueOfMemberList(memberList, dimTree, id, pnumber, pname, pparentid, pstoragetype, property);
            }
        }
        return memberList;
    }

    private void setValueOfMemberList(List<Map<String, String>> memberList, DimensionTree<String, DimensionNode> dimTree, String id, String pnumber, String pname, String pparentid, String pstoragetype, String property) {
        // Adds this node's map, then recurses into the children, giving pre-order. The map has the
        // same keys as the collection-based getMemberList.
        DynamicObject doc = dimTree.getData().getDyn();
        Map<String, String> memberMap = new HashMap<>(10);
        memberMap.put("id", doc.getString(id));
        memberMap.put("number", doc.getString(pnumber));
        memberMap.put("name", doc.getString(pnumber) + SEPARATOR + doc.getString(pname));
        memberMap.put("parentid", doc.get(pparentid).toString());
        memberMap.put("storagetype", pstoragetype == null ? null : doc.getString(pstoragetype));
        memberMap.put("propertyid", property == null ? null : doc.getString(property));
        memberMap.put("level", doc.getString("level"));
        memberMap.put("dseq", doc.getString("dseq"));
        Object ruleFlag = this.getView().getFormShowParameter().getCustomParam("rule");
        if (ruleFlag != null && Boolean.parseBoolean(ruleFlag.toString())) {
            memberMap.put("isleaf", doc.getString("isleaf"));
        }
        memberList.add(memberMap);
        List<DimensionTree<String, DimensionNode>> children = dimTree.getChildren();
        if (children.size() > 0) {
            // 说明有子级，对子集再进行遍历
            for (DimensionTree<String, DimensionNode> child : children) {
                setValueOfMemberList(memberList, child, id, pnumber, pname, pparentid, pstoragetype, property);
            }
        }
    }

    protected void filterCurrency(QFilter filter, String membermodel) {
        // When parameter CM031 is on for the model, the OC currency is removed unless the caller
        // asked to show it.
        if ("bcm_currencymembertree".equals(membermodel)) {
            // 开启OC参数且未要求显示OC时，过滤掉OC
            boolean ifShowCurrencyOC = this.ifShowCurrencyOC();
            boolean openOC = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM031");
            if (openOC && !ifShowCurrencyOC)
                filter.and("number", "!=", "OC");
        }
    }

    private boolean ifShowCurrencyOC() {
        boolean flag = false;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // customData must be a JSONObject here. The mere presence of showCurrencyOC counts, so a
        // false value still shows OC.
        JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
        if (customParamJson != null) {
            Map<String, Object> customParamMap = customParamJson.getInnerMap();
            Object showCurrencyPC = customParamMap.get("showCurrencyOC");
            if (showCurrencyPC != null) {
                flag = true;
            }
        }
        return flag;
    }

}
