/*
 * Drives the equity-relationship search page: a left organisation tree, 25 static shareholding
 * entry grids (entryentity1..25), a dynamic stock-ratio grid (entryentity100), a one-row merge
 * data-source entry and a merge-structure grid. Clicking a tree node or changing model, scenario,
 * year, period or consolidation scheme reloads every grid through refreshBillList. When unsaved
 * edits exist, the change is held back behind a confirm dialog that confirmCallBack resolves.
 * Saving validates first and then runs saveOp, which writes static relations, merge data sources,
 * merge-structure rows and dynamic ratios, and saves one shared relation log. The page cache
 * carries the shared state: nodeSelected, KEY_MODEL_ID, the dataChange flag, the visited-node list
 * selectorgs and the cached tree model.
 */
package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.componet.OrgF7Com;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.AIFlowActionUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import java.math.BigDecimal;
import java.util.Date;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import java.io.File;
import java.util.StringJoiner;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.adjust.model.LogFileManager;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.ZipFileUtil;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmTypes;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.UserUtils;
import java.util.Comparator;
import java.util.function.Function;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import org.apache.commons.collections.CollectionUtils;
import com.google.common.collect.HashMultimap;
import kd.bos.algo.DataSet;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.permission.perm.PermissionService;
import com.google.common.collect.Sets;
import java.util.Iterator;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.bos.entity.EntryType;
import kd.bos.form.container.AdvContainer;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import java.util.Queue;
import java.util.function.BiFunction;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;


/**
 * Form plugin that listens for F7 selection, tree clicks, toolbar clicks, grid binding and
 * property changes. Every handler reads and writes the same page-cache keys, so a handler that
 * changes nodeSelected or KEY_MODEL_ID affects every later handler.
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
        TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

    /**
     * The three dimension fields whose choice is remembered per user. initialize restricts them to
     * leaf members, and the confirm and change paths pass them to savetUserSelectWhenOtherChange
     * and propertyChangedModelUse.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    private static final String MODEL = "model";
    private static final String NUMBER = "number";
    private static final String DIMENSION = "dimension";
    private static final String SCENARIO = "scenario";
    private static final String PERIOD = "period";
    private static final String YEAR = "year";
    private static final String MERGEENTRY_ENTITY = "mergeentry";
    private static final String MERGE_FIELD = "mergedatasource";
    private static final String CHANGEDORG_KEY = "changedOrgMerge";
    private static final String TWOSPACE = "  ";
    private static final String PARENT_ORG = "parentOrg";
    /**
     * Key of the dynamic stock-ratio grid. registerListener adds this plugin as its bind-data
     * listener so that entryGridBindData can lock rows.
     */
    private static final String dynentryentity = "entryentity100";
    private static final String BTN_LINK_TEMP = "btn_linktemp";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_ENTITY_SELECT_SUFFIX = "linkTempSelectKey";
    private static final String ENTRY_ENTITY_SELECT_ROWS = "linkTempSelectRows";
    private static final String DYN_RATIO_ENTITY_SUFFIX = "100";
    private static final String LINKTEMP_TXT_PREFIX = "linktemptxt";
    private static final String LINKTEMP_ID_PREFIX = "linktempid";
    private static final String LINK_TEMP_NEW_TXT_PREFIX = "linktempnewtxt";
    private static final String LINK_TEMP_NEW_ID_PREFIX = "linktempnewid";
    /**
     * Count of static relation types. It drives the generated control keys shareholderN,
     * investeecompanyN, entryentityN, advconapN, addentryN and so on for N from 1 to 25. Suffix
     * 100 is the separate dynamic/other group and is always added outside these loops.
     */
    private static final int STATIC_RELATION_TYPE_SUM = 25;
    private static final String SYSTEM_TYPE = "fi-bcm-formplugin";
    public static final String VALIDATE_TEMPLATION_REF = "validateTemplationRef";
    /**
     * Toolbar keys that itemClick still handles when the focused tree node is the root "Entity"
     * member. Every other key is refused until a real organisation is focused.
     */
    private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod", "bar_invrelation",
            "set_invrelation", "btn_relationlog", "btn_exit");
    private static final String MERGESTRUCTIMPORTDATABACK = "mergestructimportdataback";
    /**
     * F7 helper over investeecompany1..25 and investeecompany100. It is built in initialize and
     * dereferenced in registerListener, so initialize must run first or registerListener fails
     * with a null reference.
     */
    private OrgF7Com directOrgF7Com;

    /**
     * fillMergeStructInfo and exportStructData compare each organisation's change-type text with
     * this value. An organisation that has no saved structure row and carries this text is left
     * out of the rows.
     */
    private String getCheckTypeForDelete() {
        // The same localized text that getBizchangetype produces for this case.
        return ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin",
                new Object[0]);
    }

    /**
     * Left empty, so calling IRefreshList.refreshList on this plugin reloads nothing. Page reloads
     * go through refreshPage, rebuildList and refresh instead.
     */
    @Override
    public void refreshList() {
    }

    /**
     * Re-applies the relation-type captions and visibility for the current model, rebuilds the
     * tree and grids, and then sets the edit buttons from the read/write permission on the node
     * that ends up focused.
     */
    private void refreshPage() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            initConfig(model.getString("id"));
        }
        this.rebuildList();
        // Read after rebuildList, which refocuses the tree and may update nodeSelected, so the
        // permission check runs on the node that is actually shown.
        String oldNodeId = this.getPageCache().get("nodeSelected");
        if (!this.checkOrgMemberIsReadAndWrite(oldNodeId)) {
            setBtnVisible(false);
        } else {
            setBtnVisible(true);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * 代替构造函数 初始化实体和组件之间的关联关系 此方法中初始化数据在对应刷新方法中可以直接取到
     */
    @Override
    public void initialize() {
        // Runs before registerListener. Both the custom controls and the F7 helper must exist by
        // the time listeners are attached.
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        // Builds shareholder1..shareholder25. Together with shareholder100, these keys are
        // registered as custom controls so that onGetControl can replace each one with an
        // LTreeRListEdit.
        String[] shareholders = new String[STATIC_RELATION_TYPE_SUM];
        for (int i = 0; i < STATIC_RELATION_TYPE_SUM; i++) {
            shareholders[i] = "shareholder" + (i + 1);
        }
        this.getView().addCustomControls(shareholders);
        // 其他关联类别
        this.getView().addCustomControls(new String[]{"shareholder100"});

        // Restricts scenario, year and period pickers to leaf members, as mapped just above.
        initSingleMemberF7(map);
        // Produces investeecompany1..investeecompany25 and then appends investeecompany100, which
        // is the full set of investee fields that directOrgF7Com filters.
        List<String> otherRltInvStedCompany = IntStream.rangeClosed(1, STATIC_RELATION_TYPE_SUM)
                .mapToObj(i -> "investeecompany" + i).collect(Collectors.toList());
        otherRltInvStedCompany.add("investeecompany100");

        directOrgF7Com = new OrgF7Com(getView(), otherRltInvStedCompany);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // When the page is opened as an AI flow action, the flow's model, scheme, scenario, year,
        // period and entity ids are copied into the custom params. afterCreateNewData and
        // initParentParam read those params, so both entry paths are handled by the same later
        // code.
        if (AIFlowActionUtils.isAiFlowActionView(e)) {
            e.getFormShowParameter().setCustomParam("modelId",
                    IDUtils.toString(AIFlowActionUtils.getParamId(e.getFormShowParameter(), MODEL)));
            e.getFormShowParameter().setCustomParam("cslId",
                    IDUtils.toString(AIFlowActionUtils.getParamId(e.getFormShowParameter(), "cslscheme")));
            e.getFormShowParameter().setCustomParam("sceneId",
                    IDUtils.toString(AIFlowActionUtils.getParamId(e.getFormShowParameter(), SCENARIO)));
            e.getFormShowParameter().setCustomParam("yearId",
                    IDUtils.toString(AIFlowActionUtils.getParamId(e.getFormShowParameter(), YEAR)));
            e.getFormShowParameter().setCustomParam("periodId",
                    IDUtils.toString(AIFlowActionUtils.getParamId(e.getFormShowParameter(), PERIOD)));
            e.getFormShowParameter().setCustomParam("orgId",
                    IDUtils.toString(AIFlowActionUtils.getParamId(e.getFormShowParameter(), "entity")));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId;
        // The model id comes either from the AI flow parameter or from the user's last selection.
        // Without one, the method returns and the page stays without a tree or data.
        if (AIFlowActionUtils.isAiFlowActionView(this.getView())) {
            modelId = IDUtils.toString(AIFlowActionUtils.getParamId(getView(), MODEL));
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        }
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        // Order matters here. The model is set, the dimensions are refreshed from the user
        // selection, and only then does initParentParam overwrite them with any values the caller
        // passed.
        this.getModel().setValue(MODEL, modelId);
        refreshBillByUserSelect(dimKeys, false);
        initParentParam();
        // A caller-supplied org is parked under parentOrg. findCacheNode consumes it once through
        // getParentPageOrg, so it wins over the remembered selection only on this first tree
        // build.
        String orgid = (String) this.getFormCustomParam("orgId");
        if (orgid != null) {
            this.getPageCache().put(PARENT_ORG, orgid);
        }
        // A modelId passed by the caller replaces the one resolved earlier for the scheme, cache
        // and tree steps below.
        String pModelid = (String) this.getFormCustomParam("modelId");
        if (pModelid != null) {
            modelId = pModelid;
        }
        initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            initConfig(modelId);
            // Builds the tree and, through initTree, writes the focused node into nodeSelected.
            // That is why orgid can fall back to nodeSelected right after this call.
            refreshTree(modelId);
            if (orgid == null) {
                orgid = this.getPageCache().get("nodeSelected");
            }
            // A filter that can never match, so the grids load empty when no organisation is
            // known.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                // Relations are stored against the base member. A node id is therefore translated
                // through getEntityBaseMemberId; for example, a node whose base tree node is 45
                // filters orgunit = 45.
                qf = new QFilter("orgunit", "=",
                        StringUtils.isNotEmpty(orgid) ? getEntityBaseMemberId(Long.parseLong(orgid)) : orgid);
            }
            // 过滤被删除的合并关系行
            qf.and(new QFilter("isdelete", "=", "0"));
            this.refreshBillList(qf);
            setFilter();
        } else {
            this.getView().setEnable(false, new String[]{"copymergestruct"});
        }

        // Called after the grids are filled and before the button visibility is set.
        checkGradeOrgScheme();

        // Edit buttons show only when orgid parses as a valid long and the member has read/write
        // permission. A null orgid or a non-numeric one hides them.
        this.setBtnVisible(LongUtil.isvalidLong(orgid) && this.checkOrgMemberIsReadAndWrite(orgid));
        this.setDataChanged(false);
        // Exactly one of the two relation-setting entry points is visible, depending on isHwApp.
        getView().setVisible(ConfigServiceHelper.isHwApp(), "bar_invrelation");
        getView().setVisible(!ConfigServiceHelper.isHwApp(), "set_invrelation");

        // 启用CMCSTE特性时隐藏合并数据源
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            getView().setVisible(false, "mergedatasource");
        }
    }

    /**
     * Copies any caller-supplied model, scheme, scenario, year and period into the form fields. A
     * param that is absent leaves its field as refreshBillByUserSelect set it.
     */
    private void initParentParam() {
        String pModelid = (String) this.getFormCustomParam("modelId");
        String pSceneid = (String) this.getFormCustomParam("sceneId");
        String pYearid = (String) this.getFormCustomParam("yearId");
        String pPeriodid = (String) this.getFormCustomParam("periodId");
        String cslid = (String) this.getFormCustomParam("cslId");
        if (pModelid != null) {
            getModel().setValue(MODEL, pModelid);
        }
        if (pPeriodid != null) {
            getModel().setValue(PERIOD, pPeriodid);
        }
        if (cslid != null) {
            getModel().setValue("cslscheme", cslid);
        }
        if (pSceneid != null) {
            getModel().setValue(SCENARIO, pSceneid);
        }
        if (pYearid != null) {
            getModel().setValue(YEAR, pYearid);
        }
        if (pPeriodid != null) {
            getModel().setValue(PERIOD, pPeriodid);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Registers click listeners for 25 static toolbars plus toolbar 0 and toolbar 100, then F7
        // listeners, then the investee filters and the dynamic grid binding.
        super.registerListener(e);
        addClickListeners("searchbefore", "searchnext");
        List<String> toolbars = new ArrayList<>(32);
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            toolbars.add("advcontoolbarap" + i);
        }
        toolbars.add("advcontoolbarap0");
        toolbars.add("advcontoolbarap100");// 其他关联注册
        addItemClickListeners(toolbars.toArray(new String[0]));
        // Only keys whose control exists get a listener, through addBeforeF7SelectListeners.
        addBeforeF7SelectListeners(SCENARIO, YEAR, PERIOD, "cslscheme", "mergemethod", "mergeorg",
                "changetype");
        // Investee pickers are limited to the current model, the user's permitted members, and
        // further exchange-rate and independent-org filters, all added by the helper.
        this.directOrgF7Com.addModelFilter(MODEL).addPermFilter(MODEL).addExchangeRateFilter().addIndependentFilter()
                .registerFilters();

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(dynentryentity);
        entryGrid.addDataBindListener(this);
    }

    /**
     * Skips keys that have no control on the form, so a layout without one of these fields does
     * not break registration. Each found control is assumed to be a BasedataEdit.
     */
    private void addBeforeF7SelectListeners(String... keys) {
        Arrays.stream(keys).filter(p -> getView().getControl(p) != null)
                .forEach(p -> ((BasedataEdit) getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        // Merge-method choices are restricted to leaf methods of the current model.
        if (key.equals("mergemethod")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter(MODEL, "=", this.getModelId()));
            qFilterList.add(new QFilter("isleaf", "=", true));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        } else if (key.equals("mergeorg")) {
            this.checkDim();
            final TreeView tree = this.getControl("tree_org");
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            if (Objects.nonNull(focusNode) && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                Object nodeId = focusNode.get("id");
                Set<Long> selectedOrg = this.getSelectedOrg();
                QFBuilder qfBuilder = new QFBuilder("parent", "=", ConvertUtil.convertObjToLong(nodeId))
                        .and(MODEL, "=", this.getModelId())
                        .and("id", "not in", selectedOrg);
                DynamicObject[] orgs =
                        BusinessDataServiceHelper.load("bcm_entitymembertree", "id", qfBuilder.toArray());
                final Set<Long> ids = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toSet());
                // When no candidate remains, a 1 = 2 condition is appended, so the picker opens
                // empty instead of being filtered by an empty id list.
                if (ids.isEmpty()) {
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("1", "=", 2).toList());
                } else {
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("id", "in", ids).toList());
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择合并节点。", "InvRelationSearchPlugin_59", "fi-bcm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            }
        }else if(key.equals("changetype")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(getChangeTypeFilter());
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }

    /**
     * Queries the enabled change types of the model ordered by model descending, keeps the first
     * row met for each number, and returns an id-in filter over those ids. For example, two
     * enabled rows numbered X keep only the first one returned by the query. With no enabled types
     * the id set is empty.
     */
    private QFilter getChangeTypeFilter() {
        QFilter filter = new QFilter("enable", "=", "1").and(MODEL, "=", this.getModelId());
        DynamicObjectCollection invChangeTypes = QueryServiceHelper.query("bcm_invchangetype",
                "id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        // 同一编码只保留第一条
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.size());
        for (DynamicObject invChangeType : invChangeTypes) {
            // computeIfAbsent never replaces an existing entry, so the first row for a number
            // wins.
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString(NUMBER), typeNumber -> invChangeType);
        }
        Set<Long> ids = invChangetypeSettingMap.values().stream().map(type -> type.getLong("id"))
                .collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }

    /**
     * Collects the mergeorg ids of every merge-structure row except the first selected one. For
     * example, with rows 0..2 and row 1 selected, it returns the ids of rows 0 and 2. The method
     * needs at least one selected row; an empty selection makes selectRows[0] throw
     * ArrayIndexOutOfBoundsException.
     */
    private Set<Long> getSelectedOrg() {
        int[] selectRows = ((EntryGrid) this.getView().getControl("mergestruct")).getSelectRows();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("mergestruct");
        Set<Long> selectedOrg = new HashSet<>(entryColl.size());
        // 排除当前选中行以外已选的合并组织
        for (int i = 0; i < entryColl.size(); i++) {
            if (i != selectRows[0]) {
                selectedOrg.add(entryColl.get(i).getLong("mergeorg.id"));
            }
        }
        return selectedOrg;
    }

    /**
     * Handles a tree click. Without member permission, the node is still recorded, the grids are
     * cleared and a tip is shown. Otherwise the org's consolidation scheme is cached and focus
     * decides whether to load at once or to ask about unsaved changes first.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        if (this.checkOrgMemberIsNoPerm(selectedNodeId)) {
            this.setBtnVisible(false);
            this.getPageCache().put("nodeSelected", selectedNodeId);
            // A 1 = 0 condition empties all grids, so data of the previous node is not left on
            // screen for a node the user may not see.
            this.refreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "InvRelationSearchPlugin_36", "fi-bcm-formplugin"));
            return;
        }
        DynamicObjectCollection org = QueryServiceHelper.query("bcm_entitymembertree", "cslscheme",
                new QFBuilder("id", "=", Long.valueOf(selectedNodeId)).toArray());
        // 缓存被选取组织的合并体系
        if (!org.isEmpty()) {
            this.getPageCache().put("selectorg_cslscheme", org.get(0).getString("cslscheme"));
        }
        // focus returns false only when there are unsaved edits and the node really changed. In
        // that case the treeNodeClickTip confirm decides whether gotoNode runs.
        if (focus(selectedNodeId)) {
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        this.getPageCache().put("isModelChange", "1");// 标识是"切换节点"
    }

    /**
     * Writes the new node into nodeSelected before anything else, so the confirm callback's
     * gotoNode reads it. A blank id reloads the grids with a blank orgunit. Read-only nodes are
     * stored as the user's entity selection and get their edit buttons hidden.
     */
    private boolean focus(String selectedNodeId) {
        String oldNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);

        if (StringUtils.isBlank(selectedNodeId)) {
            this.refreshBillListByTabKey(selectedNodeId);
            return true;
        }

        if (this.checkOrgMemberIsOnlyRead(selectedNodeId)) {
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectedNodeId);
            this.setBtnVisible(false);
        } else {
            this.setBtnVisible(true);
        }
        // Both flags count as unsaved: the plugin's own dataChange page flag and the model's
        // change tracking. Refocusing the same node reloads even when edits exist.
        if ((getDataChanged() || getModel().getDataChanged()) && !selectedNodeId.equals(oldNodeId)) {
            return false;
        }
        this.gotoNode();
        return true;
    }

    /**
     * Shows or hides the editing buttons of all 25 static groups and group 100, and enables or
     * disables their containers. The merge-structure controls are then set from the
     * isMergeInfoStruct parameter alone, so addstruct, delstruct and mergeorg follow that
     * parameter even when visible is false.
     */
    private void setBtnVisible(boolean visible) {
        List<String> visibleAps = Lists.newArrayList("btn_save", "btn_recalculate", "btn_import1", "btn_export1",
                "btn_mergemethod", "btn_copydata", "addstruct", "delstruct");
        List<String> enableAps = Lists.newArrayList("advconap", "advconap0");
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            visibleAps.add("moveon" + i);
            visibleAps.add("movedown" + i);
            visibleAps.add("addentry" + i);
            visibleAps.add("delentry" + i);
            visibleAps.add(BTN_LINK_TEMP + i);
            enableAps.add("advconap" + i);
        }
        visibleAps.addAll(
                Arrays.asList("moveon100", "movedown100", "addentry100",
                        "delentry100", BTN_LINK_TEMP + "100")); // 其他关联按钮的显隐控制
        enableAps.add("advconap100");
        this.getView().setVisible(visible, visibleAps.toArray(new String[0]));

        this.getView().setEnable(visible, enableAps.toArray(new String[0]));

        boolean isOpenMergeInfoStruct = ConfigServiceHelper.getBoolParam(getModelId(), "isMergeInfoStruct");
        // These calls run after the generic ones, so they override them for addstruct and
        // delstruct. mergeorgnumber is shown exactly when mergeorg is hidden.
        this.getView().setVisible(isOpenMergeInfoStruct, "addstruct", "delstruct", "mergeorg");
        this.getView().setVisible(!isOpenMergeInfoStruct, "mergeorgnumber");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Replaces each shareholder control with a tree-and-list picker over internal-company
        // members. The suffix after the prefix chooses the grid; for example,
        // "shareholder7".split("shareholder") gives ["", "7"], so the entry key becomes
        // entryentity7, and shareholder100 maps to entryentity100.
        if (key.startsWith("shareholder")) {
            // 添加f7弹出过滤条件
            long modelId = this.getModelId();
            String[] shareholders = key.split("shareholder");
            String index = shareholders[1];
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(
                    ResManager.loadKDString("成员选择", "InvRelationSearchPlugin_7", "fi-bcm-formplugin"));
            bsEdit.setModelId(modelId);
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name(key);
            bsEdit.setKey(key);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setEntryKey(ENTRY_ENTITY + index);
            bsEdit.setDisplayProp("name");
            bsEdit.setFieldKey(key);
            bsEdit.setEditSearchProp(NUMBER);
            // The picker shows only leaf members of this model in the InternalCompany dimension
            // and excludes the ICNone member.
            bsEdit.setQFilter(new QFilter(MODEL, "=", modelId));
            bsEdit.getQFilters().add(new QFilter("isleaf", "=", "1"));
            bsEdit.getQFilters().add(new QFilter(NUMBER, "!=", "ICNone"));
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
            bsEdit.getQFilters().add(new QFilter(DIMENSION, "=", dimensionId));
            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }

    /**
     * Walks every static relation type configured for the model and passes its number, name and
     * in-use flag to updateAdvConfigControl, which sets the caption and visibility of container
     * advconapN.
     */
    protected void initConfig(String modelId) {
        InvRelationTypeHelper.consumeStaticRelationsType(LongUtil.toLong(modelId),
                (String number, ILocaleString name, Boolean isUse) -> updateAdvConfigControl(number, name, isUse));
    }

    /**
     * 设置第6至25个关联类别的股东与被投资公司F7过滤条件
     */
    private void setFilter() {
        // Runs only when a model id is cached. For types 6..25, shareholders are limited to leaf
        // members of the model. Investees accept leaves or non-leaf independent organisations and
        // exclude the root whose long number is Entity.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            QFilter qf = new QFilter(MODEL, "=", this.getModelId());
            QFilter isLeafQf = new QFilter("isleaf", "=", "1");
            isLeafQf.or(new QFilter("isleaf", "!=", "1").and(new QFilter("isindependentorg", "=", "1")));
            qf.and(isLeafQf);
            qf.and(new QFilter("longnumber", "!=", "Entity"));
            for (int i = 6; i <= STATIC_RELATION_TYPE_SUM; i++) {
                BasedataEdit shareholderX = (BasedataEdit) this.getControl("shareholder" + i);
                // The shareholder filter uses the cached model id string, while the investee
                // filter qf was built from getModelId.
                shareholderX.setQFilter(new QFilter(MODEL, "=", modelId).and("isleaf", "=", true));
                BasedataEdit investedCompanyX = (BasedataEdit) this.getControl("investeecompany" + i);
                investedCompanyX.setQFilter(qf);
            }
        }
    }



	/**
	 * Keeps selectorgs as a most-recently-visited list: a node seen before is moved to the end.
	 * For example, [A, B] becomes [B, A] after visiting A. The confirm-cancel path and
	 * findCacheNode both take the last element to restore focus.
	 */
	private void gotoNode() {
		String selectedNodeId = getPageCache().get("nodeSelected");
		getPageCache().put("nodeSelected", selectedNodeId);
		List<String> selectnodes = new ArrayList<>(10);
		if (getPageCache().get("selectorgs") != null) {
			selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
		}
		if (!selectnodes.contains(selectedNodeId)) {
			selectnodes.add(selectedNodeId);
		} else {
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
		}
		getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
		// An empty id clears every grid with a filter that cannot match and skips the view log.
		if (selectedNodeId.isEmpty()) {
			refreshBillList(new QFilter("1", "=", "0"));
			return;
		}
		this.writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "InvRelationSearchPlugin_1", "fi-bcm-formplugin", "view"),
				new OPDescMultiLangEnumBridge("查看成功。", "InvRelationSearchPlugin_122", "fi-bcm-formplugin"));
		// Loads the node's relations and then re-applies any cached unsaved edits through
		// refillChangeValue.
		refreshBillListByTabKey(selectedNodeId);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		Object resultObj = messageBoxClosedEvent.getResult();
		if ("treeNodeClickTip".equals(callBackId)) {
			// Any answer other than Yes keeps the old node: focus returns to the last visited node
			// from selectorgs and nodeSelected is reset to it, undoing the early write made in
			// focus.
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
				TreeView tree = (TreeView) getControl("tree_org");
				String selectnode = null;
				if (getPageCache().get("selectorgs") != null) {
					List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
					selectnode = selects.get(selects.size() - 1);
				}
				AbstractTreeNode root = new OrgTreeNode(selectnode, "");
				TreeNode fouRoot = findCacheNode(root);
				tree.focusNode(fouRoot);
				getPageCache().put("nodeSelected", selectnode);
				return;
			}
			// On Yes the cached unsaved edits are dropped and the dirty flag cleared before
			// loading, so refillChangeValue has nothing to re-apply to the new node.
			getPageCache().put("valueCacheMap", null);
			getPageCache().put("usedInvRuleCacheMap", null);
			setDataChanged(false);
			gotoNode();
		} else if ("propertyChangedTip".equals(callBackId)) {
			// Yes applies the pending dimension change. The relation-type config is reloaded first
			// only when the model itself changed, which is the ischangeModel marker set in
			// propertyChanged.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				if (getPageCache().get("ischangeModel") != null) {
					initConfig(getModelIdCache());
				}
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				getPageCache().put("ischangeModel", null);
				setDataChanged(false);
				doDimChange(getPageCache().get("doDimChangeKey"));
			} else {
				// No restores the previous value from doDimChangeOldValue. refillData makes the
				// next propertyChanged ignore this restore, and the user selection is saved again
				// so it matches the restored value.
				String json = getPageCache().get("doDimChangeOldValue");
				String key = getPageCache().get("doDimChangeKey");
				DynamicObject dy = (DynamicObject) deSerializedBytes(json);
				getPageCache().put("refillData", "1");
				getModel().setValue(key, dy.get("id"));

				if (dimKeys.contains(key)) {
					savetUserSelectWhenOtherChange(key, new UserSelectModel());
				}
				// A scenario change may also have moved the period, so the period snapshot taken
				// in propertyChanged is restored as well, with refillData set again for that
				// second setValue.
				if ("scenario".equals(key)) {
					String periodCache = getPageCache().get("oldPeriodCache");
					DynamicObject period = (DynamicObject) deSerializedBytes(periodCache);
					getPageCache().put("refillData", "1");
					getModel().setValue("period", period.get("id"));
					getPageCache().put("oldPeriodCache", null);
					savetUserSelectWhenOtherChange("period", new UserSelectModel());
				}
				if ("cslscheme".equals(key)) {
					saveUserChangedCslscheme(dy);
				}
				if ("model".equals(key)) {
					propertyChangedModelUse(dimKeys);
				}
			}

		} else if ("exitTip".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// Both flags are cleared before close, so the beforeClosed raised by close no
				// longer sees unsaved data and does not prompt again.
				setDataChanged(false);
				getModel().setDataChanged(false);
				this.getModel().updateCache();
				this.getView().close();
			}
		} else if ("refreshPage".equals(callBackId)) {
			if (resultObj == MessageBoxResult.Yes) {
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				setDataChanged(false);
				refreshPage();
			}
		} else if ("validateTemplationRef".equals(callBackId)) {
			// Yes removes dynamic-ratio templates that do not match each row's change type before
			// saving. The save runs whatever the answer is.
			if (resultObj == MessageBoxResult.Yes) {
				clearNotRefTemplation();
			}
			saveOp();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Snapshots the current period before super.propertyChanged runs, so the No branch of
		// propertyChangedTip can put back the period as it was before this scenario change was
		// processed.
		if ("scenario".equals(propertyName) && getDataChanged()) {
			Object oldValue = getValue("period");
			if (oldValue != null) {
				String json = toByteSerialized(oldValue);
				getPageCache().put("oldPeriodCache", json);
			}
		}
		super.propertyChanged(e);
		// One-shot guard. A change caused by the restore in confirmCallBack clears the flag and
		// stops here, so the restore does not prompt again.
		if (getPageCache().get("refillData") != null) {
			getPageCache().put("refillData", null);
			return;
		}
		// Dimension fields: user selections are stored first. A clean page then applies the change
		// at once; a dirty page stashes the old value and asks through propertyChangedTip.
		if ("model".equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName) || "period".equals(propertyName)
				|| "cslscheme".equals(propertyName)) {
			ChangeData[] data = e.getChangeSet();
			DynamicObject oldValue = (DynamicObject) data[0].getOldValue();
			DynamicObject newValue = (DynamicObject) data[0].getNewValue();
			propertyChangedModelUse(new ArrayList<>(dimKeys));
			if (dimKeys.contains(propertyName)) {
				savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
			}
			if ("cslscheme".equals(propertyName)) {
				saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
			}
			// Without unsaved edits, a model change reloads the type config first and doDimChange
			// then rebuilds the tree and grids.
			if (!getDataChanged()) {
				if ("model".equals(propertyName) && newValue != null) {
					initConfig(String.valueOf(newValue.getLong("id")));
					propertyChangedModelUse(dimKeys);
				}
				doDimChange(propertyName);
				return;
			}
			// When the old value is null and the page is dirty, nothing is stashed and no prompt
			// is shown.
			if (oldValue != null) {
				String json = toByteSerialized(oldValue);
				getPageCache().put("doDimChangeKey", propertyName);
				getPageCache().put("doDimChangeOldValue", json);
				if ("model".equals(propertyName)) {
					getPageCache().put("ischangeModel", "1");
				}
				getView().showConfirm(
						ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
			}

		} else if ("showorgtype".equals(propertyName)) {
			String showType = (String) getModel().getValue("showorgtype");
			getPageCache().put("showorgtype", showType);
			String modelId = getPageCache().get("KEY_MODEL_ID");
			refreshTree(modelId);
		} else if (propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))) {
			changeScale(propertyName);
			setDataChanged(true);
		} else if (propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed")
				|| propertyName.startsWith("equvscale"))) {
			setDataChanged(true);
		// 投资单位和被投资单位不能一样
		} else if (propertyName != null && propertyName.startsWith("shareholder")) {
			// The numeric suffix pairs the shareholder with the investee in the same group; for
			// example, "shareholder12" gives 12 and reads investeecompany12 on the same row. Equal
			// numbers, compared ignoring case, abort the change with a KDBizException, and the
			// shareholder must also pass the entity permission check.
			int index = Integer.parseInt(propertyName.substring("shareholder".length()));
			DynamicObject shareholder = (DynamicObject) getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
			
			DynamicObject investeecompany = (DynamicObject) getModel().getValue("investeecompany" + index, e.getChangeSet()[0].getRowIndex());
			if (shareholder != null && investeecompany != null
					&& shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
				throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			if (shareholder != null) {
				InvRelationSetHelper.checkShareholderHasEntityPerm(this.getModelId(), shareholder.getString("number"));
			}
			setDataChanged(true);
		} else if (propertyName != null && propertyName.startsWith("investeecompany")) {
			int index = Integer.parseInt(propertyName.substring("investeecompany".length()));
			DynamicObject investeecompany = (DynamicObject) getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
			DynamicObject shareholder = (DynamicObject) getModel().getValue("shareholder" + index, e.getChangeSet()[0].getRowIndex());
			if (shareholder != null && investeecompany != null
					&& shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
				throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			setDataChanged(true);
		} else if (propertyName != null && propertyName.startsWith("linktemptxt")) {
			getModel().setDataChanged(true);
		} else if ("mergedatasource".equals(propertyName)) {
			// The merge entry has a single row (row 0). Its orgid and the new source are cached
			// for saveMergeDataSet; a null source leaves the cache untouched.
			Object newMergeSource = e.getChangeSet()[0].getNewValue();
			DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
			String orgid = mergeEntryData.getString("orgid");
			cacheOrgMerge(orgid, newMergeSource == null ? null : newMergeSource.toString());
			setDataChanged(true);
		} else if ("ismerge".equals(propertyName) || "mergemethod".equals(propertyName) || "userdefined1".equals(propertyName)
				|| "userdefined2".equals(propertyName) || "userdefined3".equals(propertyName)) {
			setDataChanged(true);
		} else if ("mergeorg".equals(propertyName)) {
			// Recomputes the derived columns of a merge-structure row after its organisation
			// changes. Missing scenario, year or period skips the update. A cleared organisation
			// writes an empty OrgToStruct, which nulls the name, number, currency and change
			// columns.
			DynamicObject period = (DynamicObject) this.getModel().getValue("period");
			DynamicObject year = (DynamicObject) this.getModel().getValue("year");
			DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
			if (Objects.isNull(period) || Objects.isNull(year) || Objects.isNull(scenario)) {
				return;
			}
			ChangeData[] data = e.getChangeSet();
			DynamicObject newValue = (DynamicObject) data[0].getNewValue();
			int rowIndex = data[0].getRowIndex();
			OrgToStruct orgToStruct = new OrgToStruct();
			if (Objects.nonNull(newValue)) {
				orgToStruct = buildOrgToStruct(period, year, scenario, newValue);
			}
			IDataModel rowObj = this.getModel();
			rowObj.setValue("mergeorgname", orgToStruct.getMergeOrgName(), rowIndex);
			rowObj.setValue("mergeorgnumber", orgToStruct.getMergeOrgNumber(), rowIndex);
			rowObj.setValue("orgcurrency", orgToStruct.getOrgCurrency(), rowIndex);
			rowObj.setValue("orgbizchangetype", orgToStruct.getOrgBizChangeType(), rowIndex);
			rowObj.setValue("orgbizimpact", orgToStruct.getOrgBizImpact(), rowIndex);
			setDataChanged(true);
		} else if ("confirmopenscale".equals(propertyName) || "confirmsharescale".equals(propertyName)) {
			// Keeps change = closing - opening on the same row. For example, opening 30 and
			// closing 45 give 15. If either side is empty, the change is not touched.
			Object start = this.getModel().getValue("confirmopenscale", e.getChangeSet()[0].getRowIndex());
			Object end = this.getModel().getValue("confirmsharescale", e.getChangeSet()[0].getRowIndex());
			if (start != null && end != null) {
				this.getModel().setValue("confirmchangescale", ((BigDecimal) end).subtract((BigDecimal) start),
						e.getChangeSet()[0].getRowIndex());
			}
		}
	}

	/**
	 * Loads the organisation, works out the first and last day of the selected period, and builds
	 * the row values with the organisation name valid for that year and period. If either period
	 * boundary cannot be resolved, an empty OrgToStruct is returned.
	 */
	public OrgToStruct buildOrgToStruct(DynamicObject period, DynamicObject year, DynamicObject scenario, DynamicObject newValue) {
		long id = newValue.getLong("id");
		DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
		String periodNum = period.getString("number");
		String yearNum = year.getString("number");
		DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getPageCache().get("KEY_MODEL_ID"));
		DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
		Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
		Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
		if (Objects.isNull(firstDate) || Objects.isNull(lastDate)) {
			return new OrgToStruct();
		}
		long scenarioId = scenario.getLong("id");
		String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
		Map<Long, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriodById(modelNumber, org.getLong("id"), yearNum,
				periodNum, scenarioId);
		String orgName = orgNameByFYAndPeriod.get(org.getLong("id"));
		return getOrgToStruct(yearNum, firstDate, lastDate, orgName, org);
	}
	
	/**
	 * With a null org id or value, this only reads the cache: it returns the parsed map, an empty
	 * map when nothing is cached, or null when the JSON cannot be parsed. With both set, it stores
	 * a new map holding only that org and value, and returns it.
	 */
	private Map<String, String> cacheOrgMerge(String orgid, String val) {
		String mergeStr = getPageCache().get("changedOrgMerge");
		try {
			if (mergeStr == null) {
				mergeStr = "{}";
			}
			Map<String, String> mergeMap = (Map<String, String>) JSONUtils.cast(mergeStr, Map.class);
			if (orgid != null && val != null) {
				mergeMap = new HashMap<>();
				mergeMap.put(orgid, val);
				this.getPageCache().put("changedOrgMerge", JSONUtils.toString(mergeMap));
			}
			return mergeMap;
		} catch (Exception e) {

			return null;
		}
	}
	/**
	 * The plugin's own unsaved flag lives in the page cache. Putting null clears the key, and
	 * getDataChanged tests for presence, not for the value.
	 */
	private void setDataChanged(boolean flag) {
		getPageCache().put("dataChange", flag ? "1" : null);
	}

	private boolean getDataChanged() {
		return getPageCache().get("dataChange") != null;
	}

	/**
	 * For a model change, stores the new model id (or null) in the cache and refreshes the
	 * consolidation scheme. It then drops the thread-cached model id so getModelId resolves again,
	 * rebuilds the tree and grids, and resets the edit buttons for the focused node.
	 */
	private void doDimChange(String propertyName) {
		String modelId = null;
		if ("model".equals(propertyName)) {
			Object value = getModel().getValue("model");
			if (value != null) {
				modelId = ((DynamicObject) value).getString("id");
				getPageCache().put("KEY_MODEL_ID", modelId);
				initCslschemeValue(modelId, false);
			} else if (value == null) {
				getPageCache().put("KEY_MODEL_ID", null);
			}
			ThreadCache.remove("getModelId");
		}
		rebuildList();
		String nodeSelected = getPageCache().get("nodeSelected");
		if (!StringUtil.isEmptyString(nodeSelected)) {
			if (!checkOrgMemberIsReadAndWrite(nodeSelected)) {
				setBtnVisible(false);
			} else {
				setBtnVisible(true);
			}
		}
	}
	
	/**
	 * Keeps the two halves of a 100 split consistent on the first selected row of the matching
	 * grid. For example, setting confirmscale1 to 60 writes 40 into minconfirmscale1.
	 * confirmscale4 and confirmscale5 are left alone, and a minconfirmscale change only marks the
	 * page dirty.
	 */
	private void changeScale(String propertyName) {
		if ("confirmscale4".equals(propertyName) || "confirmscale5".equals(propertyName)) {
			return;
		} else {
			// 另一方比例 = 100 - 当前比例
			String[] split = null;
			if (propertyName.startsWith("confirmscale")) {
				split = propertyName.split("confirmscale");
			} else if (propertyName.startsWith("minconfirmscale")) {
				split = propertyName.split("minconfirmscale");
			} else if (!"equvscale2".equals(propertyName)) {
				return;
			} else {
				split = propertyName.split("equvscale");
			}
			String key = split[1];
			// The grid is chosen by the field suffix, for example entryentity3 for confirmscale3.
			// The first selected row is used, not the changed row index, and no selection means
			// nothing is recomputed.
			int[] selectRows = ((EntryGrid) this.getView().getControl("entryentity" + key)).getSelectRows();
			if (selectRows.length == 0) {
				return;
			}
			setDataChanged(true);
			BigDecimal value = BigDecimal.ZERO;
			if ("minconfirmscale6".equals(propertyName) || "minconfirmscale7".equals(propertyName) || "minconfirmscale8".equals(propertyName)) {
				return;
			}
			if (propertyName.startsWith("confirmscale")) {
				value = (BigDecimal) this.getModel().getValue("confirmscale" + key, selectRows[0]);
				BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
				this.getModel().setValue("minconfirmscale" + key, subtract, selectRows[0]);
			} else if (propertyName.equalsIgnoreCase("equvscale2")) {
				value = (BigDecimal) this.getModel().getValue("equvscale2", selectRows[0]);
				BigDecimal subtract = BigDecimal.valueOf(100L).subtract(value);
				this.getModel().setValue("minconfirmscale2", subtract, selectRows[0]);	
			}
		}
	}



    /**
     * 执行股比重算
     */
    private boolean calculateShareRela(boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, boolean checkCtrlOrgSetting) {
        // Runs equity recalculation for the focused node, or for the node and all descendants when
        // calcRange is includeSub. After the service's checks pass, it calculates, optionally
        // packages the detailed log files for download, and records a recalculation log. It
        // returns false when a precheck or the service's own check fails.
        String model = this.getPageCache().get("KEY_MODEL_ID");
        Long scenario = (Long) getModel().getValue("scenario_id");
        Long year = (Long) getModel().getValue("year_id");
        Long period = (Long) getModel().getValue("period_id");
        String selectedNodeId = this.getPageCache().get("nodeSelected");

        //判断是否存在自身未控股的组织，不允许执行股比重算
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) && QueryServiceHelper.exists("bcm_entitymembertree",
                QFilter.of("id = ?", Long.valueOf(selectedNodeId)).and("ctrlorg", "=", Long.valueOf(0L)).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。", "InvRelationSearchPlugin_10", "fi-bcm-formplugin"));
            return false;
        }

        // The tree model cached by initTree is reloaded here to collect descendants.
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        Set<Long> orgNodes = new HashSet<>(16);
        orgNodes.add(LongUtil.toLong(selectedNodeId));
        // Descendants with an empty id are skipped, so only real organisation nodes join the
        // calculation set.
        if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
            //包含下级
            orgNodes.addAll(treeModel.seekAllChildren(selectedNodeId, p -> StringUtils.isNotEmpty(p.getId())).stream().map(t -> LongUtil.toLong(t.getId())).collect(Collectors.toSet()));
        }
        //若存在是否检查组织直接计入无权限组织列表
        Long modelId = LongUtil.toLong(model);
        InvRelationSearchService.dealNoPermOrg(orgNodes, modelId);
        //若存在是否检查组织直接计入期间关闭列表
        InvRelationSearchService.dealPeriodOpen(modelId, orgNodes, scenario, year, period);
        //若是否检查组织直接计入未提交列表
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isStructNotCheckSubmitStatus")) {
            InvRelationSearchService.dealOrgSubmit(modelId, orgNodes, scenario, year, period);
        }
        //构造重算的对象
        InvRelationSearchConfig config = new InvRelationSearchConfig(
                LongUtil.toLong(model),
                scenario,
                year,
                period,
                LongUtil.toLong(selectedNodeId));

        InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgNodes);
        //开启日志切开关为true，则记录详细日志
        DynamicObject relationSet =  InvRelationSetHelper.queryRelationSet(this.getModelId());
        // Detailed logging follows the isprintlog flag of the model's relation setting and is off
        // when no setting exists.
        reCalService.setLogDetailMsg(relationSet != null && relationSet.getBoolean("isprintlog"));
        //检查
        List<String> checkRs = reCalService.doCheck();
        // Check messages are shown together, joined by line breaks, and stop the run before
        // anything is calculated.
        if (!checkRs.isEmpty()) {
            this.getView().showTipNotification(String.join("\n", checkRs));
            return false;
        }
        //执行重算
        List<String> calculateRs = reCalService.doCalculate();
        Object processId = ThreadCache.get("cache_node_prefix");
        // A process id in the thread cache together with detailed logging means log files were
        // written to a directory. They are zipped, uploaded and offered for download, and then the
        // directory is deleted.
        if (processId != null && reCalService.isLogDetailMsg()) {
            //计算产生的日志文件,打包并上传文件
            File directoryFile = LogFileManager.getDirectory(processId.toString());
            if (directoryFile.exists()) {
                File zipFile = new File(directoryFile.getPath(), ResManager.loadKDString("股比计算日志.zip", "InvRelationSearchPlugin_122", "fi-bcm-formplugin"));
                ZipFileUtil.zip(directoryFile.getPath(), zipFile.getPath());
                String url = LogFileManager.uploadFile(zipFile);
                if (url != null) {
                    downloadFile(url, "bcm_invrelation_search", "1GL+56M159N1");
                }
                //删除打包的文件
                LogFileManager.deleteDirectory(directoryFile);
            }
        }
        //添加日志
        Long mergeOrgId = LongUtil.toLong(selectedNodeId);
        // The log context uses the base member of the focused node rather than the tree node id.
        InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenario, year, period, MemberReader.findEntityMemberById(modelId, mergeOrgId).getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logReCalculate(isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, reCalService.isSupportRuleExc());
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.CALCULATE);
        this.getView().showSuccessNotification(String.join("\n", calculateRs));
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Every action except the whitelisted ones needs a real organisation focused. A focused
        // root member named Entity stops the action with an error.
        if (!ORG_AGNOSTIC_WHITE_LIST.contains(itemKey) && selectedIsRoot()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“组织”。", "InvRelationSearchPlugin_115", "fi-bcm-formplugin"));
            return;
        }

        if ("btn_save".equals(itemKey)) {
            // Save order: write permission and an open period, then the merge node status, then
            // dynamic and static ratio validation, then merge-structure validation. Only after all
            // of these does saveOp write anything.
            if (!focusNodeWritePerm() || !checksNodePeriodOpen()) {
                return;
            }
            //-------校验合并节点是否允许修改
            if (checkMergeNodeStatus()) {
                // When the node's default currency is submitted or archived, the merge entry is
                // reloaded from storage so the user's data-source edit is discarded before the tip
                // is shown.
                this.getModel().deleteEntryData("mergeentry");
                loadMergeData();
                this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin"));
                return;
            }
            List<String> validateDynamicRs = validateDynamicStockRadio();
            List<String> validateStaticRs = validateStaticStockRadio();
            // Dynamic and static messages are combined, so all problems are reported in one
            // dialog.
            if (!validateDynamicRs.isEmpty() || !validateStaticRs.isEmpty()) {
                List<String> validateMsg = new ArrayList<>(validateDynamicRs);
                validateMsg.addAll(validateStaticRs);
                showValidateMsg(this.getView(), validateMsg);
                return;
            }
            if (validateMergeStruct()) {
                return;
            }
            //保存事务
            saveOp();
        } else if ("btn_refresh".equals(itemKey)) {
            // With unsaved edits, the refresh waits for the refreshPage confirm.
            if (getDataChanged()) {
                String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
                return;
            }
            refreshPage();
        } else if ("btn_recalculate".equals(itemKey)) {
            //股比重算
            String selectedNodeId = this.getPageCache().get("nodeSelected");
            // Recalculation needs a selected node that is not the root of the cached tree, at
            // least one static relation type in use, and a node that is not submitted. The options
            // are then collected in bcm_recalculateform and handled in closedCallBack.
            if (null == selectedNodeId || StringUtils.isEmpty(selectedNodeId) ||
                    TreeModel.toTreeModel(
                            getPageCache(), "cache_treeentity").getRoot().getId().equals(selectedNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin"));
                return;
            }
            if (!InvRelationTypeHelper.haveUsingStaticRlt(this.getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("股权查询参数配置：预置持股类型或自定义持股类型不能全为空，至少选择一项。", "InvRelationSearchPlugin_61", "fi-bcm-formplugin"));
                return;
            }

            //-------校验合并节点是否允许修改
            if (checkMergeNodeStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能操作。", "MergeDataSetListPlugin_14", "fi-bcm-formplugin"));
                return;
            }

            //股比重算，弹出界面展示配置选项
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_recalculateform");
            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculateform"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            FormShowUtil.openDynamicPage(this.getView(), "bcm_recalculateform", null, new CloseCallBack(this, "bcm_recalculateform"));
        } else if ("btn_mergemethod".equals(itemKey)) {
            //体系合并方法追加
            if (null == this.getModel().getValue("model")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin"));
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", this.getModelId());
            FormShowUtil.openDynamicPage(this.getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
        } else if ("btn_import".equals(itemKey)) {
            //股权数据导入
            checkF7();
            String str = ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin");
            // checkF7 throws first when a dimension or the node is missing, so the import dialog
            // only opens for a complete context.
            super.invokeOperation("bcm_invrelation", InvRelationSearchImportNewPlugin.class.getName(), str, "importdataback");
        } else if ("btn_export".equals(itemKey)) {
            //股权数据导出,静态股比、动态股比
            super.exportData("bcm_invrelation", getQFilter(), "bcm_invrelation_search", "1G2FW/G3YIL8");
            super.exportData("bcm_dynamicstockratio", getQfBuilder().toArray(), "bcm_invrelation_search", "1G2FW/G3YIL8");
        } else if ("dyshareholdingimport".equals(itemKey)) {
            //动态股比导入
            checkF7();
            String str = ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin");
            super.invokeOperation("bcm_dynamicstockratio", "kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin", str, "importdataback");
        } else if ("structimport".equals(itemKey)) {
            //合并架构信息导入
            checkF7();
            String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin");
            // The callback id mergestructimportdataback makes closedCallBack clear the structure
            // cache before rebuilding.
            super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportNewPlugin", str, "mergestructimportdataback");
        } else if ("structexport".equals(itemKey)) {
            //合并架构信息导出
            String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin");
            // The export dialog only asks for scope. exportStructData runs in closedCallBack when
            // the answer arrives.
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
        } else if ("nodeimport".equals(itemKey)) {
            //合并节点信息导入
            String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin");
            super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");

        } else if ("nodeexport".equals(itemKey)) {
            //合并节点信息导出
            String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin");
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this,
                    "nodeexport_confirm"));
        } else if ("btn_exit".equals(itemKey)) {
            this.getView().close();
        } else if (itemKey.startsWith("addentry")) {
            //静态股比 增行、插入行
            checkDim();
            // The button suffix names the grid; for example, addentry7 adds a row to entryentity7.
            addRow(itemKey);
        } else if (itemKey.startsWith("btn_linktemp")) {
            //关联模板编辑弹窗
            openEffectTempConfig(itemKey);
        } else if ("btn_copydata".equals(itemKey)) {
            // The copy dialog receives the current scenario, year and period as the copy target.
            // handleCopyAllData runs the copy when the dialog returns.
            checkDim();
            //从其他期间复制到
            DynamicObject dyYear = (DynamicObject) getModel().getValue("year");
            DynamicObject dyPeriod = (DynamicObject) getModel().getValue("period");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_mergestructcopy");
            String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14", "fi-bcm-formplugin"), dyYear.getString("name"), dyPeriod.getString("name"));
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", this.getModelId());
            paramMap.put("scenario", (Long) getModel().getValue("scenario_id"));
            paramMap.put("year", (Long) getModel().getValue("year_id"));
            paramMap.put("period", (Long) getModel().getValue("period_id"));
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this,
                    "bcm_mergestructcopy"));
        } else if ("showdelete100".equals(itemKey)) {
            //动态股比 删除行
            openDeleteStockRadioList();
        } else if (itemKey.startsWith("showdelete")) {
            openDeleteList(itemKey);
        } else if ("bar_invrelation".equals(itemKey)) {
            openInvRelation();
        } else if ("set_invrelation".equals(itemKey)) {
            openInvRelation();
        } else if ("btn_relationlog".equals(itemKey)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bcm_invrelationloglist");
            IFormView parentView = this.getView().getParentView();
            // The log list opens in the parent view when there is one, otherwise in this view.
            openPage(listShowParameter, parentView == null ? this.getView() : parentView);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing with unsaved edits is cancelled and turned into the exitTip confirm. That
        // callback clears both flags and closes again.
        if (this.getDataChanged() || this.getModel().getDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            e.setCancel(true);
        }
    }

    /**
     * 校验参数
     */
    private void checkF7() {
        // Throws the message from checkF7 as a KDBizException when model, scenario, year, period
        // or the selected node is missing.
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        String checkRs;
        if ((checkRs = this.checkF7(selectedOrgId)) != null) {
            throw new KDBizException(checkRs);
        }
    }

    /**
     * 基于F7基础信息的回调
     */
    private void consumerF7(PentaConsumer<DynamicObject, DynamicObject, DynamicObject, DynamicObject, String> consumer) {
        // Calls the consumer only when model, scenario, year, period and a selected node all
        // exist. Otherwise it does nothing, which is how export logging is skipped without
        // context.
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        if (Objects.nonNull(model) && Objects.nonNull(scenario) && Objects.nonNull(year) && Objects.nonNull(period)
                && Objects.nonNull(selectedNodeId)) {
            consumer.accept(model, scenario, year, period, selectedNodeId);
        }
    }

    /**
     * 保存一组操作
     */
    private void saveOp() {
        // One log service collects changes from the static and dynamic steps and is saved once at
        // the end. The steps run in this order, and saveData, saveMergeStructInfo and
        // saveDynamicStockRadio each open their own transaction scope. rebuildList then reloads
        // everything from storage and clears the page dirty flag.
        InvRelationLogService logService = getInvRelationLogService();
        saveData(logService);
        saveMergeDataSet();
        saveMergeStructInfo();
        saveDynamicStockRadio(logService);
        logService.saveLogs(InvRelationLogService.OperationEnum.PAGE_SAVE);
        //重新构造对象
        rebuildList();
        this.getModel().setDataChanged(false);
    }

    /**
     * 清除关联模板中非引用变动类型的模板
     */
    private void clearNotRefTemplation() {
        // For each dynamic row, keeps only linked templates whose category is change_type and
        // whose relation-type number equals the row's change type. The ids are rewritten joined by
        // ';' and the bill numbers joined by ','. For example, a row with change type C1 linked to
        // t1 (change_type, C1) and t2 (relation) keeps only t1.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
        Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);
        rows.stream().forEach(row -> {
            String linktempids = row.getString("linktempid100");
            if (StringUtils.isBlank(linktempids)) {
                return;
            }
            StringJoiner linkNums = new StringJoiner(",");
            StringJoiner linkIds = new StringJoiner(";");
            String[] ids = linktempids.split(";");
            Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
            String changetype = row.getString("changetype.number");
            idsets.stream().forEach(id -> {
                DynamicObject temp = tempsMap.get(id);
                if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized")) &&
                        !StringUtils.isBlank(changetype) && changetype.equals(temp.getString("invrelatypebase.number"))
                ) {
                    linkNums.add(temp.getString("billno"));
                    linkIds.add(String.valueOf(temp.getLong("id")));
                    // This return only ends the lambda for one template id; the loop goes on with
                    // the next id.
                    return;
                }
            });
            row.set("linktempid100", linkIds.toString());
            row.set("linktemptxt100", linkNums.toString());
        });
    }

    /**
     * Gathers every template id referenced by the dynamic rows and loads them all in one query. If
     * the query returns an id twice, the first row wins.
     */
    private Map<Long, DynamicObject> getTemplationMap(DynamicObjectCollection rows) {
        Set<Long> tempIds = new HashSet<Long>(16);
        rows.stream().forEach(row -> {
            //关联模板
            String linktempids = row.getString("linktempid100");
            if (StringUtils.isBlank(linktempids)) {
                return;
            }
            String[] ids = linktempids.split(";");
            Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
            tempIds.addAll(idsets);
        });

        //查询信息
        DynamicObjectCollection temps = QueryServiceHelper.query("bcm_invelimtemplate",
                "id,billno,invrelatypebase,invrelatypebase.id,invrelatypebase.number,invrelatypebase.categorized",
                new QFilter[]{new QFilter("id", "in", tempIds)});
        Map<Long, DynamicObject> tempsMap = temps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> {
            return v1;
        }));
        return tempsMap;
    }

    /**
     * Builds a log service that records static changes for the current dimensions and the base
     * member of the selected node. Long.parseLong throws when nodeSelected is missing, so it needs
     * a selected node and non-null dimension values.
     */
    private InvRelationLogService getInvRelationLogService() {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String orgIdStr = this.getPageCache().get("nodeSelected");
        long orgId = Long.parseLong(orgIdStr);

        InvRelationLogContext ctx = new InvRelationLogContext(modelDy.getLong("id"), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), getEntityBaseMemberId(orgId));
        return InvRelationLogService.logWithStaticChange(ctx);
    }

    /**
     * Syncs the dynamic grid with stored ratios. A row whose stockradioid matches an active record
     * updates that record. A row matching a deleted record by shareholder, investee and change
     * type revives it. Any other row creates a new record. Active records missing from the grid
     * are marked deleted with status 1, not removed.
     */
    private void saveDynamicStockRadio(InvRelationLogService logService) {

        Set<DynamicObject> needUpdateData = new HashSet<>(16);
        Set<DynamicObject> needNewSaveData = new HashSet<>(16);
        Set<Long> needDeleteData = new HashSet<>(16);

        // "-1" loads records of every status, so both active (0) and deleted (1) ones are
        // available for matching.
        DynamicObjectCollection doc = queryDynamicStockRadio("-1");

        Map<String, List<DynamicObject>> groupBystatusMap = doc.stream().collect(Collectors.groupingBy(e -> e.getString("status")));
        // 未删除的id -> 动态股比
        Map<Long, DynamicObject> dyns = groupBystatusMap.get("0") != null ? groupBystatusMap.get("0").stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (v1, v2) -> v1)) : new HashMap<>(16);
        // 已删除的股东、被投资单位、变动类型 -> 动态股比
        Map<String, DynamicObject> deletedDyns = groupBystatusMap.get("1") != null ? groupBystatusMap.get("1").stream()
                .collect(Collectors.toMap(e -> generateKey(e, false), e -> e, (v1, v2) -> v1)) : new HashMap<>(16);

        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");

        Set<Long> rowIds = rows.stream().map(e -> e.getLong("stockradioid")).collect(Collectors.toSet());
        // 需删除的id
        needDeleteData.addAll(dyns.keySet().stream().filter(id -> !rowIds.contains(id)).collect(Collectors.toSet()));
        // Deletions are logged from the stored records before any write happens.
        needDeleteData.stream().map(dyns::get).forEach(logService::logDynamicDelete);

        List<Long> tempIds = new LinkedList<>();
        List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList<>();
        List<Long> tempNewIds = new LinkedList<>();
        List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions = new LinkedList<>();
        // Zero-based grid order, saved as seqnum. refreshDynamicStockRadio sorts by it, so the
        // display order survives a reload.
        int seq = 0;
        for (DynamicObject row : rows) {
            DynamicObject dataOld = dyns.get(row.getLong("stockradioid"));
            if (dataOld != null) {
                needUpdateData.add(copyRowDataToDyn(row, dataOld, seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
                logService.logDynamicModify(row, dataOld, row.getDynamicObject("changetype"));
            } else {
                if (deletedDyns.get(generateKey(row, true)) != null) {
                    needUpdateData.add(copyRowDataToDyn(row, deletedDyns.get(generateKey(row, true)), seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
                    logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
                } else {
                    DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
                    newDynObject.set("id", GlobalIdUtil.genGlobalLongId());
                    needNewSaveData.add(copyRowDataToDyn(row, newDynObject, seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
                    logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
                }
            }
            seq++;
        }

        // All template ids gathered by copyRowDataToDyn are loaded in one go, and the deferred
        // actions then fill each record's template rows.
        InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions, tempNewIds, fillRowNewActions);

        // Status changes, inserts and updates commit together. On any failure the failure is
        // logged, the transaction is marked for rollback and the error is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                // 更新动态股比状态为已删除
                InvDynamicStockRatioHelper.updateDynStockRadioStatus(needDeleteData, "1");

                InvDynamicStockRatioHelper.newAddSave(needNewSaveData);

                // 更新已删除或动态股比中被筛选的数据
                InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
            } catch (Throwable e) {
                this.writeMultiLangLog(OpItemEnum.SAVE.getOpMultiLangEnumBridge(),
                        new OPDescMultiLangEnumBridge("保存失败。", "InvRelationSearchPlugin_125", "fi-bcm-formplugin"));
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Starts from a copy of the stored record with the same id. It then overwrites the dimensions,
     * the merge organisation (as its base member), the parties, the change type, the three
     * confirmed scales, modifier and time, status 0, level 2 and seqnum. Template rows are cleared
     * here and refilled later by the deferred actions registered from the row's config strings.
     */
    private DynamicObject copyRowDataToDyn(DynamicObject row, DynamicObject oldDyn, int seq, List<Long> tempIds,
                                           List<Consumer<Map<Object, DynamicObject>>> fillRowActions, List<Long> tempNewIds,
                                           List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions) {
        // 复制到动态股比
        DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
        DynamicObjectUtils.copy(oldDyn, newDynObject);

        newDynObject.set("id", oldDyn.getLong("id"));

        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        Date now = TimeServiceHelper.now();
        newDynObject.set("model", model.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("year", year.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("period", period.getLong("id"));
        newDynObject.set("merge", selectedOrgId);
        newDynObject.set("shareholder", row.getLong("shareholder100.id"));
        newDynObject.set("investeecompany", row.getLong("investeecompany100.id"));
        newDynObject.set("invchangetype", row.getLong("changetype.id"));
        BigDecimal confirmopenscale = row.getBigDecimal("confirmopenscale");
        BigDecimal confirmchangescale = row.getBigDecimal("confirmchangescale");
        BigDecimal confirmsharescale = row.getBigDecimal("confirmsharescale");

        newDynObject.set("confirmopenscale", confirmopenscale);
        newDynObject.set("confirmsharescale", confirmsharescale);
        newDynObject.set("confirmchangescale", confirmchangescale);
        newDynObject.set("modifierid", userId);
        newDynObject.set("modifytime", now);
        newDynObject.set("status", "0");
        newDynObject.set("level", 2);
        newDynObject.set("seqnum", seq);

        // compareTo ignores scale, so 30 and 30.00 count as equal. Only a real change to the
        // confirmed opening or change ratio clears the stored share case.
        if (!(oldDyn.getBigDecimal("openscale").compareTo(confirmopenscale) == 0
                && oldDyn.getBigDecimal("changescale").compareTo(confirmchangescale) == 0)) {
            // 确认期初/变动持股比例有改变, 则说明已经重新取值，清空持股情形
            newDynObject.set("sharecase", null);
        }

        // 本次需要编辑（删除、编辑、新增）的模板记录
        DynamicObjectCollection oldTemp = newDynObject.getDynamicObjectCollection("invelimtemplate");
        oldTemp.clear();

        DynamicObjectCollection effectTemp = newDynObject.getDynamicObjectCollection("effecttemp");
        effectTemp.clear();

        String tmpConfig = row.getString("linktempid100");

        InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
        String tmpNewConfig = row.getString("linktempnewid100");
        InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds, fillRowNewActions);
        return newDynObject;
    }

    // 为行生成key
    private String generateKey(DynamicObject e, boolean isRowData) {
        if (isRowData) {
            return String.join("&", e.getString("shareholder100.number"), e.getString("investeecompany100.number"),
                    e.getString("changetype.number"));
        } else {
            return String.join("&", e.getString("shareholder.number"), e.getString("investeecompany.number"),
                    e.getString("invchangetype.number"));
        }
    }

    // 验证动态股比
    private List<String> validateDynamicStockRadio() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || ! this.checkValue()) {
            return Collections.emptyList();
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        String msg = checkF7(selectedOrgId);
        if(msg!=null){
            return Collections.emptyList();
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
        long modelId = this.getModelId();
        String msgHead = ResManager.loadKDString("动态股比第%1$s条数据 ", "InvRelationSearchPlugin_5", "fi-bcm-formplugin", new Object[0]);
        return validateBeforeSave(selectedOrgId, rows, modelId, msgHead);
    }

    // 校验体系、情景、财年、期间与合并节点均已选择
    private String checkF7(Long selectedOrgId) {
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if (model != null && year != null && scenario != null && period != null && selectedOrgId != 0) {
            return null;
        }
        return ResManager.loadKDString("请正确选择体系情景财年期间合并节点。", "InvRelationSearchPlugin_9", "fi-bcm-formplugin", new Object[0]);
    }
    
    /**
     * Applies the listed rules to every row. The counter is bumped in filter for each row, so when
     * flatMap runs for a failing row it holds that row's 1-based number. For example, rows 1 OK
     * and 2 failing give counter 2, a header formatted with 2, and errorRows [1]. This relies on
     * the stream being sequential.
     */
    private List<String> validateBeforeSave(Long selectedOrgId, Collection<DynamicObject> rows, long modelId, String msgHead) {
        AtomicInteger  atomicInteger = new AtomicInteger(0);
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
        String shareholderPropName = ResManager.loadKDString("投资单位","InvRelationSearchPlugin_101",
                "fi-bcm-formplugin",new Object[0]);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位","InvRelationSearchPlugin_102",
                "fi-bcm-formplugin",new Object[0]);
    	InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                .add(() -> validator.notNull("shareholder100", shareholderPropName))
                .add(() -> validator.notNull("investeecompany100", investedCompanyPropName))
                .add(() -> validator.notNull("changetype", ResManager.loadKDString("变动类型", "InvRelationSearchPlugin_103", "fi-bcm-formplugin", new Object[0])))
                .add(() -> validator.notNull("confirmopenscale", ResManager.loadKDString("确认期初持股比例","InvRelationSearchPlugin_104",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.notNull("confirmsharescale", ResManager.loadKDString("确认期末持股比例","InvRelationSearchPlugin_105",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.notNull("confirmchangescale",ResManager.loadKDString("确认变动持股比例","InvRelationSearchPlugin_106",
                        "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.ratioBetween0To100("confirmopenscale", ResManager.loadKDString("确认期初持股比例","InvRelationSearchPlugin_104",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.ratioBetween0To100("confirmsharescale", ResManager.loadKDString("确认期末持股比例","InvRelationSearchPlugin_105",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.independentOrg("shareholder100.number", shareholderPropName))
                .add(() -> validator.independentOrg("investeecompany100.number", investedCompanyPropName))
                .add(() -> validator.notEquals("shareholder100.number", "investeecompany100.number"))
                // 股东，被投资公司的组合唯一性校验
                .add(() -> validator.uniqueComboByKey("changetype.number", new String[]{"shareholder100.number", "investeecompany100.number"}));

        List<Integer> errorRows = new ArrayList<>(16);
        List<String> collect = rows.stream().map(validate::doValidate).filter(list -> {
            atomicInteger.getAndIncrement();
            return !list.isEmpty();
        }).flatMap(list -> {
            int i = atomicInteger.get();
            errorRows.add(i - 1);
            // The header is formatted only when it holds a %1$s placeholder; a null header becomes
            // empty.
            String head = Optional.ofNullable(msgHead).map(h -> {
                if (h.contains("%1$s")) {
                    return String.format(h, i);
                }
                return h;
            }).orElse("");
            return list.parallelStream().map(msg -> head + msg);
        }).collect(Collectors.toList());
        
        // 选中校验不通过的行
        selectRows("entryentity100", errorRows);
        return collect;
    }

    // 验证静态关系
    private List<String> validateStaticStockRadio() {
        List<String> rs = new ArrayList<>(16);
        long modelId = this.getModelId();
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || ! this.checkValue()) {
            return Collections.emptyList();
        }
        Map<String, String> number2NameMap = new HashMap<>(16);
        // 关系类型编码 -> 名称
        InvRelationTypeHelper.consumeStaticRelationsType(modelId,
                (TripleConsumer<String, ILocaleString, Boolean>) (number, name, isUse) -> number2NameMap.put(number, name.getLocaleValue()));

        for (int i = 0; i < STATIC_RELATION_TYPE_SUM; i++) {
            InvValidateHelper<DynamicObject> validate = getInvValidateHelper(i);
            int type = i + 1;
            String entity = "entryentity" + type;
            // A type missing from the config gives a null name, and String.format prints it as
            // "null".
            String relationType = number2NameMap.get(String.valueOf(type));
            String msgHead = ResManager.loadKDString("%1$s第%2$s条数据 ","InvRelationSearchPlugin_107",
                    "fi-bcm-formplugin",new Object[0]);
            AtomicInteger  atomicInteger = new AtomicInteger(0);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(entity);
            List<Integer> errorRows = new ArrayList<>(16);
            rs.addAll(rows.stream().map(validate::doValidate).filter(list -> {
                atomicInteger.incrementAndGet();
                return !list.isEmpty();
            }).flatMap(list -> {
                String head = Optional.ofNullable(msgHead).map(h -> {
                    int rowNumber = atomicInteger.get();
                    errorRows.add(rowNumber - 1);
                    return String.format(h, relationType, rowNumber);
                }).orElse("");
                return list.parallelStream().map(msg -> head + msg);
            }).collect(Collectors.toList()));
            
            // 选中校验不通过的行
            selectRows(entity, errorRows);
        }
        return rs;
    }
    
    /**
     * selectRows(-1) clears the current selection. Failing rows are then selected, with the last
     * one as the focused row.
     */
    private void selectRows(String entity, List<Integer> errorRows) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entity);
        entryGrid.selectRows(-1);
        if (!errorRows.isEmpty()) {
            int[] rowNumbers = new int[errorRows.size()];
            for (int j = 0; j < errorRows.size(); j++) {
                rowNumbers[j] = errorRows.get(j);
            }
            entryGrid.selectRows(rowNumbers, rowNumbers[rowNumbers.length - 1]);
        }
    }

    /**
     * Takes a 0-based index, so type = i + 1. Shareholder and investee must be present, usable and
     * independent organisations, and unique as a pair within the type. Types 1 to 3 check
     * confirmscale and minconfirmscale together through stockRadioSumLessThen100; higher types
     * check minconfirmscale alone.
     */
    private InvValidateHelper<DynamicObject> getInvValidateHelper(int i) {
        int type = i + 1;
        String relaType = String.valueOf(type);
        String shareholder = "shareholder" + type;
        String investedCompany = "investeecompany" + type;
        String shareholderNumber = "shareholder" + type + ".number";
        String investedCompanyNumber = "investeecompany" + type + ".number";
        String minConfirmScale = "minconfirmscale" + type;
        String rowPkKey = "invrelation" + type + "_id";
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(this.getModelId());
        String shareholderPropName = ResManager.loadKDString("投资单位","InvRelationSearchPlugin_101",
                "fi-bcm-formplugin",new Object[0]);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位","InvRelationSearchPlugin_102",
                "fi-bcm-formplugin",new Object[0]);
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                // 验证股东，被投资公司的非空、可引用、独立法人
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, shareholder, "shareholder", shareholderPropName))
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, investedCompany, "investeecompany", investedCompanyPropName))
                .add(() -> validator.independentOrg(shareholderNumber, shareholderPropName))
                .add(() -> validator.independentOrg(investedCompanyNumber, investedCompanyPropName))
                // 股东，被投资公司的组合唯一性校验
                .add(() -> validator.uniqueCombo(relaType, new String[]{shareholderNumber, investedCompanyNumber}));

        if (i < 3) {
            String confirmScale = "confirmscale" + type;
            // 确认持股比例,少数持股比例之和
            return validate.add(() -> validator.stockRadioSumLessThen100(ResManager.loadKDString("确认持股比例+少数持股比例","InvRelationSearchPlugin_108"
                    ,"fi-bcm-formplugin", new Object[0]), new String[]{confirmScale, minConfirmScale}));
        }
        // 少数持股比例
        return validate.add(() -> validator.stockRadioSumLessThen100(ResManager.loadKDString("持股比例","InvRelationSearchPlugin_109"
                ,"fi-bcm-formplugin", new Object[0]), new String[]{minConfirmScale}));
    }


    /**
     * A single message is shown as a tip. Several are joined with line breaks in a confirm box,
     * because the box renders the breaks.
     */
    private void showValidateMsg(IFormView view, List<String> result) {
        if (result.isEmpty()) {
            return;
        }
        if (result.size() == 1) {
            view.showTipNotification(result.get(0));
        } else {
            // 使用确认框显示弹框消息，换行符会换行
            view.showConfirm(ResManager.loadKDString("校验不通过。","InvRelationSearchPlugin_110"
                    ,"fi-bcm-formplugin", new Object[0]), String.join("\n", result), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }

	/**
	 * Returns true when the save must stop. It rejects blank organisation numbers, then duplicate
	 * numbers; for example, [A, B, A] reports "A". Last, it rejects a changed structure on a
	 * submitted node, unless isStructNotCheckSubmitStatus turns that check off.
	 */
	private boolean validateMergeStruct() {
		DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
		long numberBlankCount = entryColl.stream().map(en->en.get("mergeorgnumber")).filter(StringUtils::isBlank).count();
		if (numberBlankCount > 0) {
			getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置的组织编码不能为空，%1$s条数据存在编码为空。",
					"MergeDataSetListPlugin_12", "fi-bcm-formplugin", new Object[0]), numberBlankCount));
			return Boolean.TRUE;
		}
		// 判断合并页签中组织编码是否存在重复
		Map<String, Long> number2Count = entryColl.stream()
				.collect(Collectors.groupingBy(en->en.getString("mergeorgnumber"), Collectors.counting()));
		Set<String> repNumbers = number2Count.entrySet().stream().filter(en->en.getValue() > 1).map(Map.Entry::getKey)
				.collect(Collectors.toSet());
		if (!repNumbers.isEmpty()) {
			getView().showTipNotification(String.format(ResManager.loadKDString("合并架构信息设置组织编码不能重复，“%1$s”存在重复。",
					"MergeDataSetListPlugin_13", "fi-bcm-formplugin", new Object[0]), String.join(",", repNumbers)));
			return Boolean.TRUE;
		}
		// 当前节点组织
		IPageCache pageCache = this.getPageCache();
		String selectedNodeId = pageCache.get("nodeSelected");
		boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(this.getModelId(),
				"isStructNotCheckSubmitStatus");
		// The submission check runs only when the structure actually differs from what is stored,
		// so an unchanged structure can be saved on a submitted node.
		if (checkValue() && !StringUtil.isEmptyString(selectedNodeId) && !structNotCheckSubmitStatus) {
			// 该组织与父组织的合并架构信息无变化则不需校验状态。
			Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
			if (booleanListPair.p1 && checkMergeNodeStatus()) {
				getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并架构信息。",
						"InvRelationSearchPlugin_117", "fi-bcm-formplugin", new Object[0]));
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	// 检查下合并架构信息是否有修改
	private Pair<Boolean, List<DynamicObject>> isMergeStructChanged(String selectedNodeId) {
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		long scenarioId = scenario.getLong("id");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		long fyId = year.getLong("id");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		long periodId = period.getLong("id");
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		long modelId = model.getLong("id");
		Long orgId = LongUtil.toLong(selectedNodeId);
		IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), orgId);
		String parentNumber = selectedNode.getNumber();
		// 获取合并架构实体信息
		List<DynamicObject> list = new ArrayList<>(10);
		Date now = new Date();
		Long modifier = UserUtils.getUserId();
		DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
		for (DynamicObject en : entryColl) {
			DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
			msi.set("orgnumber", en.get("mergeorgnumber"));
			msi.set("orgpnumber", parentNumber);
			msi.set("ismerge", en.get("ismerge"));
			msi.set("mergemethod", en.get("mergemethod"));
			msi.set("userdefined1", en.get("userdefined1"));
			msi.set("userdefined2", en.get("userdefined2"));
			msi.set("userdefined3", en.get("userdefined3"));
			msi.set("modifier", modifier);
			msi.set("modifytime", now);
			msi.set("model", model);
			msi.set("scenario", scenario);
			msi.set("year", year);
			msi.set("period", period);
			list.add(msi);
		}
		return Pair.onePair(InvestServiceHelper.checkMergeStructChanged(modelId, scenarioId, fyId, periodId, orgId, list),
				list);
	}

	/**
	 * 模型、情景、年度、期间其中一个为空时返回 false；
	 * 组织的本币状态已提交或已归档时返回 true，否则返回 false。
	 */
	private boolean checkMergeNodeStatus() {
		// 获取配置参数里面是否校验提交状态
		boolean isStructNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(this.getModelId(),
				"isStructNotCheckSubmitStatus");
		// With the parameter on, status never blocks editing.
		if (isStructNotCheckSubmitStatus) {
			return Boolean.FALSE;
		}

		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		// 保存时判断当前节点状态
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if (scenario != null && year != null && period != null && modelId != null) {
			// Reads the org from row 0 of the merge entry, which loadMergeData fills. The flow
			// status of that org in the current dimensions decides, and a submitted flow returns
			// true.
			DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
			String orgid = mergeEntryData.getString("orgid");
			McStatus mcStatus = McStatus.getMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(orgid),
					LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()));
			// 提交或已归档，不能编辑数据
			return mcStatus.getFlow().isSubmit();
		} else {
			// 模型，年度，期间，组织的本币状态 其中一个为空，默认可以编辑
			return Boolean.FALSE;
		}
	}

	/**
	 * 打开比例关系已删除列表
	 */
	private void openDeleteStockRadioList() {
		// Opens the list of deleted dynamic ratios for the selected node in the current
		// dimensions. The filter uses level 2 and status 1, which are the values
		// saveDynamicStockRadio writes when a row is removed. Missing node or dimensions do
		// nothing.
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
			return;
		}
		// 当前选中的组织维度
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(getCurModelNumber(),
				"Entity", selectedOrgId);
		// 比例关系-已删除记录列表
		IDataModel dataModel = this.getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		if (model == null || year == null || scenario == null || period == null) {
			return;
		}
		QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
		qFilter.and(new QFilter("year", "=", year.getLong("id")));
		qFilter.and(new QFilter("scenario", "=", scenario.getLong("id")));
		qFilter.and(new QFilter("period", "=", period.getLong("id")));
		qFilter.and(new QFilter("merge.number", "=", treeNode.getNumber()));
		qFilter.and(new QFilter("level", "=", 2));
		// 已删除数据
		qFilter.and(new QFilter("status", "=", "1"));
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invdyratiodellist");
		showParameter.getListFilterParameter().setFilter(qFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 打开投资关系已删除列表
	 */
	private void openDeleteList(String itemKey) {
		// The button suffix is the relation type; for example, showdelete7 lists type-7 relations.
		// Only records soft-deleted through isdelete = 1 for the selected organisation in the
		// current dimensions are shown. A missing or unknown node does nothing.
		String invrelationType = itemKey.replace("showdelete", "");
		String orgId = this.getPageCache().get("nodeSelected");
		if(StringUtils.isEmpty(orgId)){
			return;
		}
		//组织实体成员树
		IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()),
				Long.valueOf(Long.parseLong(orgId)));
		if(orgTree.equals(IDNumberTreeNode.NotFoundTreeNode)){
			return;
		}

		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invrelationdellist");
		QFilter dimQFilter = getDimFilter(false);
		dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
		dimQFilter.and("invrelatype", "=", invrelationType);
		dimQFilter.and("isdelete", "=", "1");

		showParameter.getListFilterParameter().setFilter(dimQFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Exports merge data-source settings. Type "2" adds every non-leaf descendant the user may
	 * see, keeps those valid in the period's merge-structure version, and then includes the
	 * selected organisation too. Any other type exports only the selected organisation.
	 * Organisations without a saved setting get data source "1".
	 */
	private void exportNodeData(String exportType) {
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("组织或筛选条件不能为空。", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
		String parentNumber = parent.getString("number");
		String parentLongNumber = parent.getString("longnumber");
		Set<String> orgNumbers = new HashSet<String>();
		List<DynamicObject> allorgs = new ArrayList<>();
		// 当前节点组织
		IDataModel dataModel = this.getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		// ① 本级
		orgNumbers.add(parentNumber);
		allorgs.add(parent);
		if ("2".equals(exportType)) {
			// 所有非末级下级组织
			QFBuilder unitOrgQf = new QFBuilder("model", "=", getModelId());
			unitOrgQf.add("isleaf", "=", false);
			unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");
			Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper
					.loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();

			List<DynamicObject> list = unitOrgs.stream()
					.filter(org -> !checkOrgMemberIsNoPerm(String.valueOf(org.get("id"))))
					.collect(Collectors.toList());
			allorgs.addAll(list);
			// 有效的组织成员
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			FilterOrgStructParam param = new FilterOrgStructParam(model.getLong("id"), scenario.getLong("id"), yearNum,
					period.getLong("id"));
			EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
			Set<String> numbers = allorgs.stream().map(dy->(String) dy.get("number")).collect(Collectors.toSet());
			orgNumbers.addAll(numbers);
		}

		// 组织转存储
		Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers, getModelId());

		// 合并数据来源默认
		String mergedatasource = "1";
		QFBuilder qf = new QFBuilder("org", "in", orgIds);
		qf.add("model", "=", model.getPkValue());
		qf.and("scenario", "=", scenario.getPkValue());
		qf.and("year", "=", year.getPkValue());
		qf.and("period", "=", period.getPkValue());

		DynamicObject[] mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
				"org, mergedatasource, modifier, modifytime", qf.toArray());
		// Settings are keyed by organisation number. If one number has two settings, the first
		// wins.
		Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj).collect(
				Collectors.toMap(m->(String) m.getDynamicObject("org").get("number"), t->t, (t, o)->t));

		// One exported object per organisation, in allorgs order. The shared counter writes each
		// object into the next slot.
		DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
		AtomicInteger index = new AtomicInteger();
		allorgs.stream().forEach(org->{
			String number = (String) org.get("number");
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
			dynamicObject.set("model", model);
			dynamicObject.set("scenario", scenario);
			dynamicObject.set("year", year);
			dynamicObject.set("period", period);
			dynamicObject.set("org", org);

			if (mcMap.containsKey(number)) {
				dynamicObject.set("mergedatasource", mcMap.get(number).getString("mergedatasource"));
			} else {
				dynamicObject.set("mergedatasource", mergedatasource);
			}
			resultDy[index.get()] = dynamicObject;

			index.getAndIncrement();
		});
		exportAndLog(resultDy, "bcm_mergesetentity", "bcm_invrelation_search", "1G2FW/G3YIL8");


	}

	/**
	 * @param allChild 导出所有下级
	 */
	public void exportStructData(boolean allChild) {
		// Exports merge-structure rows for the selected organisation and either its direct
		// children or, with allChild, all descendants by long-number prefix. The stored structure
		// lookup then also includes rows whose parent is any of those organisations.
		Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		HookFunction hookFunction = new HookFunction(
				() -> getView().showTipNotification(
				ResManager.loadKDString("组织或筛选条件不能为空。", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0])),
			() -> getView().showTipNotification(
				ResManager.loadKDString("没有查询到组织子级数据。", "InvRelationSearchPlugin_16", "fi-bcm-formplugin", new Object[0])),
			(qf, parent)->{
				qf.add("parent", "=", parent.getLong("id"));
				if (allChild) {
					QFBuilder allQf = new QFBuilder("longnumber", "like", parent.getString("longnumber") + "!%");
					allQf.and("model", "=", modelId);
					qf.or(allQf);
				}
			}, (parentNumber, orgList)->{
				QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
				if (allChild) {
					sqf.or("orgpnumber", "in", orgList);
				}
				return sqf;
			}
		);

		// The selected organisation is placed first. A row is kept when it was saved, or when it
		// has a change type other than the cross-year disposal text. Its parent must also already
		// be kept; while nothing is kept yet, any row passes. This relies on parents coming before
		// children in allOrgs, which follows from loading by long number and level.
		Pair<Collection<DynamicObject>, Set<String>> results = buildMergeStructInfoDys(hookFunction, param->{
			List<DynamicObject> allOrgs = param.getAllOrgs();
			DynamicObject parent = param.getParent();
			allOrgs.add(0, parent);
			int sz = allOrgs.size();
			List<DynamicObject> resultList = new ArrayList<>(sz);
			int plevel = parent.getInt("level");

			DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo")
					.getDynamicObjectType();

			Set<Long> parentIdSet = new HashSet<>(16);

			for (int i = 0; i < sz; i++) {
				DynamicObject orgDy = allOrgs.get(i);
				String oNumber = orgDy.getString("number");
				String oPNumber = orgDy.getString("parent.number");
				String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
				int level = orgDy.getInt("level");
				String key = oPNumber + "|" + oNumber;
				boolean hadSave = param.getMcMap().containsKey(key);
				String yearNum = param.getYear().getString("number");
				Date firstDate = param.getFirstDate();
				Date lastDate = param.getLastDate();
				OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
				long pId = orgDy.getLong("parent.id");

				//本期新增或者已保存记录 且其父若未变更可以塞到行列里
				if ((hadSave || (orgToStruct.getOrgBizChangeType() != null
						&& !orgToStruct.getOrgBizChangeType().equals(getCheckTypeForDelete())))
						&& (parentIdSet.isEmpty() || parentIdSet.contains(pId))) {
					//去重存父级
					parentIdSet.add(orgDy.getLong("id"));
					DynamicObject rowObj = new DynamicObject(entityType);
					if (hadSave) {
						DynamicObject msi = param.getMcMap().get(key);
						rowObj.set("ismerge", msi.get("ismerge"));
						rowObj.set("mergemethod", msi.get("mergemethod"));
						rowObj.set("userdefined1", msi.get("userdefined1"));
						rowObj.set("userdefined2", msi.get("userdefined2"));
						rowObj.set("userdefined3", msi.get("userdefined3"));
					}
					String oName = orgToStruct.getMergeOrgName();

					StringBuilder pre = new StringBuilder();
					// Indents by two spaces per level below the selected organisation. For
					// example, parent level 2 and organisation level 4 give four spaces before the
					// number.
					for (int j = 0; j < level - plevel; j++) {
						pre.append("  ");
					}
					rowObj.set("orgnumber", pre.append(oNumber).toString());
					// Removes the number but keeps the indent, so the name column gets the same
					// indentation.
					pre.delete(pre.length() - oNumber.length(), pre.length());

					rowObj.set("orgname", pre.append(oName).toString());
					rowObj.set("orgpnumber", oPNumber);
					rowObj.set("model", param.getModel());
					rowObj.set("scenario", param.getScenario());
					rowObj.set("year", param.getYear());
					rowObj.set("period", param.getPeriod());
					rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
					rowObj.set("orgbizimpact", orgToStruct.getOrgBizImpact());

					resultList.add(rowObj);
				}
			}

			return resultList;
		});

		// Nothing to export means no file. Missing context or no children were already reported by
		// the hooks.
		if (results.p1.isEmpty()) {
			return;
		}

		exportAndLog(results.p1.toArray(new DynamicObject[0]), "bcm_mergestructinfo", "bcm_invrelation_search",
				"1G2FW/G3YIL8");

	}

    /**
     * 构建合并结构数据
     *
     * @param hookFunction
     * @param renderDataCompute
     * @return Pair<Collection < DynamicObject>, Set<String>> 返回过滤期间外的组织数据
     */
    public Pair<Collection<DynamicObject>, Set<String>> buildMergeStructInfoDys(HookFunction hookFunction, Function<BuildResultCtx, Collection<DynamicObject>> renderDataCompute) {
        // Shared by export and grid filling. It resolves the period's first and last day, loads
        // the selected organisation's active, non-exchange-rate descendants (narrowed by the
        // hook), loads the stored structure rows, filters organisations by the period's structure
        // version, appends saved organisations that fell out of it, and removes organisations
        // whose parent is not permitted. The render function then builds the rows. The second pair
        // element holds the numbers of the saved organisations that fell out.
        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            hookFunction.getCheckErrorTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        long periodId = period.getLong("id");
        // 期间的第一天和最后一天
        String modelId = pageCache.get("KEY_MODEL_ID");
        String yearNum = year.getString("number");
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Unresolved period boundaries return an empty result without any tip.
        if (firstDate == null || lastDate == null) {
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        // 合并控制根节点
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
        String selectStr = "currency.name,id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate,"
            + "bizchangerds.bizexpdate, currencychangerds.currencyrds, currencychangerds.currencyeffdate, "
            + "currencychangerds.currencyexpdate,longnumber,level,parent";
        // 所有子节点
        QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
        if (this.getModel().getValue("cslscheme") != null) {
            qf.add("cslscheme", "=", ((DynamicObject) dataModel.getValue("cslscheme")).getLong("id"));
        }
        qf.add("status", "!=", "A");
        hookFunction.getAllChildFun().accept(qf, parent);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree",
            selectStr, qf.toArray(), "longnumber,level");
        // No organisations runs the hook's tip, which may be empty, and returns an empty result.
        if (orgs.length == 0) {
            hookFunction.getNullOrgTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
        List<String> orgnumbers = allorgs.stream().map(o -> o.getString("number")).collect(Collectors.toList());
        Map<String, String> orgNameByFYAndPeriod =
            EntityVersioningUtil.getOrgNameByFYAndPeriod(model.getString("number"),
                orgnumbers,
                year.getString("number"),
                period.getString("number"),
                scenario.getLong("id")); // 组织对应版本的名称映射关系
        String parentNumber = parent.getString("number");
        List<String> orgnumblst = Arrays.stream(orgs).map(t -> t.getString("number")).collect(Collectors.toList());
        String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1, userdefined2, userdefined3";
        QFilter dqf = getDimFilter(false);
        // Structure rows under the selected organisation, OR the hook's extra rows (null adds
        // none), always within the current dimensions.
        QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
        QFilter orQf = hookFunction.getIncludeChildStructInfoFun().apply(parentNumber, orgnumblst);
        if (Objects.nonNull(orQf)) {
            sqf.or(orQf);
        }
        sqf.and(dqf);
        // 查询到的数据，可能具有和当前组织不匹配的组织编码
        DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo",
            selectField,
            sqf.toArray());
        // Keyed parentNumber|number, for example "P01|C03", which is the same key the render
        // functions build for each organisation. On duplicates the first wins.
        Map<String, DynamicObject> mcMap = Arrays.stream(msis)
            .collect(Collectors.toMap(m -> m.getString("orgpnumber") + "|" + m.getString("orgnumber"),
                t -> t,
                (t, o) -> t));
        // The same parent-and-number pair joined with "_", used only to spot organisations that
        // already have stored structure rows.
        Set<String> orgSettings = Arrays.stream(msis)
            .map(m -> m.getString("orgpnumber") + "_" + m.getString("orgnumber"))
            .collect(Collectors.toSet());
        // 已维护合并结构信息的组织
        Set<DynamicObject> orgDySettings = allorgs.stream()
            .filter(dy -> orgSettings.contains(dy.getString("parent.number") + "_" + dy.getString("number")))
            .collect(Collectors.toSet());
        // 按合并结构版本过滤组织
        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), scenario.getLong("id"), yearNum, periodId);
        // The version filter runs without the structure-info check, so organisations are judged by
        // version alone.
        param.setCheckStructInfo(false);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
        // 过滤后仍在期间内的组织长编码
        List<String> versionedLongNumbers = allorgs.stream().map(dy -> dy.getString("longnumber")).collect(Collectors.toList());
        // 当前期间和版本已经过期的orgnumber
        Set<String> outTimeOrgNumbers = new HashSet<>(16);
        // Saved organisations removed by the version filter are added back so their stored rows
        // stay visible, and their numbers are collected for highlighting. The later sort on level
        // is stable, so rows with equal level keep long-number order.
        List<DynamicObject> outTimeOrgs = orgDySettings.stream()
            .filter(dy -> !versionedLongNumbers.contains(dy.getString("longnumber")))
            .peek(dy -> outTimeOrgNumbers.add(dy.getString("number")))
            .sorted(Comparator.comparing(dy -> dy.getString("longnumber")))
            .sorted(Comparator.comparing(dy -> dy.getString("level")))
            .collect(Collectors.toList());
        allorgs.addAll(outTimeOrgs);
        // 去掉上级无权限的组织
        Set<Long> parentOrgIds = allorgs.stream().map(orgDy -> orgDy.getLong("parent.id")).collect(Collectors.toSet());
        Set<Long> noPermOrgNodes = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId))
          .matchNoPermMembers(MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity"), "bcm_entitymembertree", parentOrgIds);
        // An organisation whose parent the user cannot access is dropped, along with its stored
        // structure row.
        allorgs.removeIf(orgDy -> noPermOrgNodes.contains(orgDy.getLong("parent.id")));
        BuildResultCtx buildResultCtx = new BuildResultCtx();
        buildResultCtx.setModel(model).setYear(year).setScenario(scenario).setPeriod(period).setFirstDate(firstDate)
            .setLastDate(lastDate).setParent(parent).setAllOrgs(allorgs).setOrgNameByFYAndPeriod(orgNameByFYAndPeriod)
            .setMcMap(mcMap);
        Collection<DynamicObject> results = renderDataCompute.apply(buildResultCtx);
        return Pair.onePair(results, outTimeOrgNumbers);
    }

    /**
     * Exports the objects. If a download URL comes back, it is offered with the given permission
     * keys and a success log is written. Any exception shows a tip with its message and writes a
     * failure log. Both logs are skipped when the context is incomplete.
     */
    private void exportAndLog(DynamicObject[] results, String entityName, String permEntityNum, String permItemId) {
        try {
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            String url = ExportUtil.export(results, routeAppId, entityName);
            if (StringUtils.isNotEmpty(url)) {
                this.downloadFile(url, permEntityNum, permItemId);
                consumerF7(this::logExportSuccess);
            }
        } catch (Exception e) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("业务规则导出失败，错误信息：%s。", "InvRelationSearchPlugin_17", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            consumerF7(this::logExportFailure);
        }
    }

    /**
     * 打开临时计算方案配置页面
     *
     * @param itemKey
     */
    private void openEffectTempConfig(String itemKey) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // The button suffix selects the grid; for example, btn_linktemp100 gives "100" and
        // entryentity100. At least one row must be selected, and every dimension must be set.
        String[] btnSplit = itemKey.split("btn_linktemp");
        String key = btnSplit[1];
        EntryGrid eg = this.getControl("entryentity" + key);
        int[] selectRows = eg.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请至少选择一行股比记录。", "InvRelationSearchPlugin_20",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (model == null || scenario == null || year == null || period == null) {
            throw new KDBizException(
                ResManager.loadKDString("“体系”、“情景”、“财年”、“期间”不能都为空。",
                    "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }
        Pair<String, InvRelationTypeConstant.CatalogEnum> changeTypePair = this.getChangeType(key, eg, selectRows);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrlt_effect_temp");
        showParameter.setCustomParam("model", this.getModelId());
        // With exactly one row selected, its current old and new template configs are passed so
        // the dialog opens preselected.
        if (selectRows.length == 1) {
            DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
            if (dataEntities != null && dataEntities.length > 0) {
                DynamicObject dataEntity = dataEntities[selectRows[0]];
                String linkTempId = "linktempid" + key;
                String dataEntityString = dataEntity.getString(linkTempId);
                String linkTempNewId = "linktempnewid" + key;
                String dataEntityNewString = dataEntity.getString(linkTempNewId);
                showParameter.setCustomParam("selectedTemp", dataEntityString);
                showParameter.setCustomParam("selectedTempNew", dataEntityNewString);
            }
        }
        showParameter.setCustomParam("model", model.get("id"));
        showParameter.setCustomParam("scenario", scenario.get("id"));
        showParameter.setCustomParam("year", year.get("id"));
        showParameter.setCustomParam("period", period.get("id"));
        showParameter.setCustomParam("bcm_invrelatype", changeTypePair.p1);
        showParameter.setCustomParam("categorized", changeTypePair.p2.getCode());
        // The selected rows and the grid suffix are cached for the close callback.
        // setLinkTempForSelectedRows and setNewLinkTempForSelectedRows write the result back to
        // exactly these rows.
        this.getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
        this.getPageCache().put("linkTempSelectKey", key);
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取投资对配置的变更类型
     *
     * @param suffix 投资对catalog,100 -> 自定义
     * @param eg
     * @param selectRows
     * @return
     */
    private Pair<String, InvRelationTypeConstant.CatalogEnum> getChangeType(String suffix, EntryGrid eg , int[] selectRows) {
        // For a static grid, the relation type is the suffix itself, in the relation catalog. For
        // the dynamic grid, every selected row must carry the same non-null change type. For
        // example, rows with C1 and C2 raise the mismatch error, and a row without a type raises
        // an error naming its 1-based row.
        if (!"100".equals(suffix)) {
            return Pair.onePair(suffix, InvRelationTypeConstant.CatalogEnum.relation);
        }
        // 自定义(投资对变更类型)
        DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
        Set<String> changeTypeNumber = new HashSet<>(16);
        for (int i : selectRows) {
            String typeNumber = dataEntities[i].getString("changetype.number");
            if (null == typeNumber) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，请重新选择变更类型。", "InvRelationSearchPlugin_118",
                    "fi-bcm-formplugin", new Object[0]), (i + 1)));
            }
            changeTypeNumber.add(typeNumber);
        }
        if(changeTypeNumber.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("所选投资对变更类型不一致，请重新选择。", "InvRelationSearchPlugin_100",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair(changeTypeNumber.iterator().next(), InvRelationTypeConstant.CatalogEnum.change_type);
    }

    private void openInvRelation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        this.openPage(showParameter, this.getView());
    }

    /**
     * Passes the model, scenario, year and period ids (0 when unset) and the selected node. The
     * page id joins this page's id, the model id and the form id, so one tab exists per
     * combination. The form opens in the given view and the action is then sent to that view.
     */
    private void openPage(FormShowParameter showParameter, IFormView view) {
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("scenario", Optional.ofNullable(this.getModel().getValue("scenario"))
            .map(DynamicObject.class::cast)
            .map((dy) -> {
                return dy.getLong("id");
            })
            .orElseGet(() -> {
                return 0L;
            }));
        showParameter.setCustomParam("yearId", Optional.ofNullable(this.getModel().getValue("year"))
            .map(DynamicObject.class::cast)
            .map((dy) -> {
                return dy.getLong("id");
            })
            .orElseGet(() -> {
                return 0L;
            }));
        showParameter.setCustomParam("periodId", Optional.ofNullable(this.getModel().getValue("period"))
            .map(DynamicObject.class::cast)
            .map((dy) -> {
                return dy.getLong("id");
            })
            .orElseGet(() -> {
                return 0L;
            }));
        showParameter.setCustomParam("orgId", this.getPageCache().get("nodeSelected"));
        showParameter.setPageId(this.getView().getPageId() + this.getModelId() + showParameter.getFormId());
        showParameter.setHasRight(true);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        view.showForm(showParameter);
        this.getView().sendFormAction(view);
    }

    private void addRow(String itemKey) {
        // The button key maps straight to its grid; for example, addentry12 adds a row to
        // entryentity12.
        this.getModel().createNewEntryRow(itemKey.replace("addentry", "entryentity"));
    }

    /**
     * Throws a KDBizException when any of model, scenario, year or period is empty.
     */
    private void checkDim() {
        Object model = this.getModel().getValue("model");
        Object scenario = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        if (model == null || scenario == null || year == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("“体系”、“情景”、“财年”、“期间”不能都为空。",
                "InvRelationSearchPlugin_21",
                "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Saves static relations inside one transaction. A failure logs the failure, marks the
     * transaction for rollback and rethrows. The finally block closes the transaction and attaches
     * any close error to the original error as a suppressed exception. The dirty flag is cleared
     * only when no exception escaped.
     */
    private void saveData(InvRelationLogService logService) {
        TXHandle tx = TX.required();
        Throwable error = null;
        try {
            try {
                this.handleCustomEntry(logService);
                this.writeMultiLangLog(OpItemEnum.SAVE.getOpMultiLangEnumBridge(),
                    new OPDescMultiLangEnumBridge("保存成功。", "InvRelationSearchPlugin_22",
                        "fi-bcm-formplugin"));
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "InvRelationSearchPlugin_22",
                                "fi-bcm-formplugin", new Object[0]));
            } catch (Throwable ex) {
                this.writeMultiLangLog(OpItemEnum.SAVE.getOpMultiLangEnumBridge(),
                    new OPDescMultiLangEnumBridge("保存失败。", "InvRelationSearchPlugin_125",
                        "fi-bcm-formplugin"));
                tx.markRollback();
                throw ex;
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }

        }
        this.setDataChanged(false);
    }

    /**
     * 保存控制组织的归属信息
     */
    private void saveMergeDataSet() {
        // 组织归属
        String model = this.getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }
        Map<String, String> mergeMap = this.cacheOrgMerge(null, null);
        if (mergeMap != null && !mergeMap.isEmpty()) {
            // Cached keys are org id strings and are parsed to Long; a non-numeric key would make
            // Long.valueOf throw.
            Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap((t) -> {
                return Long.valueOf(t.getKey());
            }, Map.Entry::getValue));
            MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()), map);
            MergeControlHelper.resetMergeDataSetCache(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()));
        }

        this.getPageCache().remove("changedOrgMerge");
    }

    /**
     * 保存所选节点下变动的合并结构信息
     */
    private void saveMergeStructInfo() {
        if (this.checkValue()) {
            IPageCache pageCache = this.getPageCache();
            String selectedNodeId = pageCache.get("nodeSelected");
            if (!StringUtil.isEmptyString(selectedNodeId) && this.checkValue()) {
                long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
                long fyId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
                long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
                long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                Long orgId = LongUtil.toLong(selectedNodeId);
                IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
                String parentNumber = selectedNode.getNumber();
                // 当前的id加上所有直接父节点都要计算
                Set<Long> parentIdsTotal = new HashSet<>(16);
                Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
                // Only a real change marks the node and its parents for recalculation. An
                // unchanged structure is still deleted and re-saved.
                if (booleanListPair.p1) {
                    // 节点本身和所有的父都需要重新计算
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                    DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), true);
                    Collection<Long>  parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                    parentIds.add(orgId);
                    parentIdsTotal.addAll(parentIds);
                }
                List<DynamicObject> list = booleanListPair.p2;
                PlatUtil.executeWithTX((tx) -> {
                    QFilter qcf = this.getDimFilter(false);
                    qcf.and("orgpnumber", "=", parentNumber);
                    // 先删除当前父节点下已有的合并结构信息
                    DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());
                    if (!list.isEmpty()) {
                        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                        InvestServiceHelper.clearMergeStructInfoSettingCache(this.getModelId(), scenarioId, fyId, periodId); // 需要删除缓存
                    }
                    if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
                        MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, parentIdsTotal);
                    }
                });
            }
        }
    }

    /**
     * Builds a new bcm_invrelation object for every row of the 25 static grids. It then handles
     * stored relations for the organisation: a shareholder-investee pair re-entered in the same
     * type is physically deleted and saved again from the grid, while a stored relation that is no
     * longer in the grid is soft-deleted with isdelete = 1. Everything is saved in one batch.
     */
    private void handleCustomEntry(InvRelationLogService logService) {
        // 获取模型、情景、年、期间、组织成员ID
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        String orgIdStr = getPageCache().get("nodeSelected");

        if (modelDy == null || scenario == null || year == null || period == null || StringUtils.isEmpty(orgIdStr)) {
            return;
        }
        // 获取组织基础成员ID
        long orgId = Long.parseLong(orgIdStr);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number",
                new QFilter("id", "=", getEntityBaseMemberId(orgId)).toArray());
        // 构造查询权限范围过滤条件
        QFilter dimQFilter = getDimFilter(false);
        // The query scope is the current dimensions plus the organisation's number, used later to
        // find the stored relations.
        dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));
        // 本次修改的静态关系组合（股东！被投资公司）
        HashMultimap<Integer, String> newInvRelas = HashMultimap.create();
        // 保存自定义关系
        List<DynamicObject> list = new ArrayList<>(10);
        // 保存已存在关系，判断是否有变化
        Map<Long, DynamicObject> relas = new HashMap<>(16);
        Map<String, String> number2NameMap = new HashMap<>(16);
        List<Long> tempIds = new LinkedList<>();
        List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList<>();
        List<Long> tempNewIds = new LinkedList<>();
        List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions = new LinkedList<>();
        // 获取持股自定义关系类型
        InvRelationTypeHelper.consumeStaticRelationsType(modelDy.getLong("id"),
                (number, name, isUse) -> number2NameMap.put(number, name.getLocaleValue()));
        // 添加人与更新人
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // 从分录中取出数据，生效模板采用延迟加载
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity" + i);
            int seq = 1;
            for (DynamicObject en : entryColl) {
                // 先判断这条关系本身是否存在
                DynamicObject dynamicObject = en.getDynamicObject("invrelation" + i);
                // 获取股东公司与被投资公司
                DynamicObject shareholder = en.getDynamicObject("shareholder" + i);
                DynamicObject investedCompany = en.getDynamicObject("investeecompany" + i);
                // 保存所有（股东！被投资）组合
                newInvRelas.put(new Integer(i),
                        String.format("%s!%s", shareholder.getString("number"), investedCompany.getString("number")));

                // 根据持股类型，不同字段特殊处理
                BigDecimal confirmscale, minconfirmscale, equvscale;
                boolean isusedinvrule = false, isconfirmed = false;

                // Scale rules by type. Types 1 and 3 are saved as entered. Type 2 also saves its
                // two flags. Types 4 and 5 use the minimum ratio as confirmed ratio. Types 6..25
                // derive the minimum as 100 minus confirmed; for example, 70 gives 30.
                switch (i) {
                    case 1:
                    case 3:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        break;
                    case 2:
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        confirmscale = en.getBigDecimal("confirmscale" + i);

                        isusedinvrule = en.getBoolean("isusedinvrule" + i);
                        isconfirmed = en.getBoolean("isconfirmed" + i);
                        break;
                    case 4:
                    case 5:
                        equvscale = en.getBigDecimal("equvscale" + i);
                        // 确认比例取最小确认比例
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        confirmscale = minconfirmscale;
                        // For types 4 and 5 the stored record is also aligned, so its confirmscale
                        // equals its minconfirmscale.
                        if (dynamicObject != null) {
                            dynamicObject.set("confirmscale", dynamicObject.get("minconfirmscale"));
                        }
                        break;
                    default:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        minconfirmscale = BigDecimal.valueOf(100).subtract(en.getBigDecimal("confirmscale" + i));
                        break;
                }

                DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                dy.set("model", modelDy);
                dy.set("scenario", scenario);
                dy.set("year", year);
                dy.set("period", period);
                dy.set("orgunit", orgDy);
                dy.set("shareholder", shareholder);
                dy.set("investeecompany", investedCompany);
                dy.set("invrelatype", i);

                dy.set("creator", currUserId);
                dy.set("createtime", now);
                dy.set("modifier", currUserId);
                dy.set("modifytime", now);

                dy.set("confirmscale", confirmscale);
                dy.set("minconfirmscale", minconfirmscale);
                dy.set("equvscale", equvscale);

                dy.set("isusedinvrule", isusedinvrule);
                dy.set("isconfirmed", isconfirmed);

                // 设置相对顺序号，根据界面的顺序
                dy.set("relaseq", seq++);

                DynamicObjectCollection oldTemp = dy.getDynamicObjectCollection("invelimtemplate");
                oldTemp.clear();

                DynamicObjectCollection effectTemp = dy.getDynamicObjectCollection("effecttemp");
                effectTemp.clear();

                // 收集生效模板ID及填充行的动作
                String tmpConfig = en.getString("linktempid" + i);
                InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
                // 收集新生效模板ID及填充行的动作
                String tmpNewConfig = en.getString("linktempnewid" + i);
                InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds,
                        fillRowNewActions);
                // 权益比例与确认比例一致时保存持股案例
                final BigDecimal confirmScale = i > 3 ? minconfirmscale : confirmscale;
                if (equvscale.compareTo(confirmScale) == 0) {
                    dy.set("sharecase", en.get("investcase" + i));
                }
                list.add(dy);
                // 收集自定义关系对应行的已存在持股关系
                relas.put(dynamicObject == null ? 0L : dynamicObject.getLong("id"), dy);

                // 记录日志信息
                logService.collectStaticChange(dy,
                        dynamicObject == null ? Collections.emptyList() : Lists.newArrayList(dynamicObject));
            }
        }

        // 生效模板集中查询并填充行
        InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions, tempNewIds, fillRowNewActions);

        // 需要删除的、需要清空的
        Set<Long> toDeleteRelas = new HashSet<>(16), toClearRelas = new HashSet<>(16);

        try (DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation", "bcm_invrelation",
                "id,invrelatype,isdelete,shareholder.number,investeecompany.number", dimQFilter.toArray(), null)) {
            ds.forEachRemaining(row -> {
                Integer invrelatype = row.getInteger("invrelatype");
                // A stored pair that the grid still holds under the same type is cleared, so the
                // new object replaces it, even when it was soft-deleted earlier.
                if (newInvRelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"),
                        row.getString("investeecompany.number")))) {
                    // 本次修改时，以修改为准，不管之前的关系是否删除
                    toClearRelas.add(row.getLong("id"));
                } else {
                    // 本次未涉及且未删除的关系，标记删除
                    if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }
                }
            });
            if (!toDeleteRelas.isEmpty()) {
                DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(),
                        BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
                Arrays.stream(toDeleteDatas).forEach(p -> {
                    // 与界面行对应的已存在关系，新旧数据都标记为已修改
                    if (relas.containsKey(p.getLong("id"))) {
                        relas.get(p.getLong("id")).set("ismodified", "1");
                        p.set("ismodified", "1");
                    }
                    // 将需要移除的持股关系的“是否删除”字段置为true，而不是删除
                    p.set("isdelete", "1");
                    // 记录删除日志
                    logService.collectStaticDelete(p);

                    list.add(p);
                });
            }
            // 删除需要清理的，以保证数据被清空
            if (!toClearRelas.isEmpty()) {
                // Physical delete of the replaced relations happens before the batch save, so a
                // pair is not stored twice.
                DeleteServiceHelper.delete("bcm_invrelation", new QFilter[] { new QFilter("id", "in", toClearRelas) });
            }

            // 批量保存
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取组织的基础成员id
     */
    @Override
    public long getEntityBaseMemberId(Object orgId) {
        String modelStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelStr)) {
            return 0;
        }
        Long modelId = LongUtil.toLong(modelStr);
        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));
        return IDNumberTreeNode.NotFoundTreeNode == orgTreeNode ? LongUtil.toLong(orgId)
                : orgTreeNode.getBaseTreeNode().getId();
    }

    /**
     * 模型、年、情景、期间是否均已设置
     */
    public boolean checkValue() {
        IDataModel dataModel = this.getModel();
        if (dataModel.getValue("model") != null && dataModel.getValue("year") != null
                && dataModel.getValue("scenario") != null && dataModel.getValue("period") != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds the static-relation export filter: current dimensions, not deleted, restricted to the
     * enabled static types when any exist, and orgunit within the permitted base members of the
     * cached tree orgs. Without the cached org list it shows a tip and returns an empty array.
     */
    private QFilter[] getQFilter() {
        long modelId = Long.parseLong(getModelIdCache());
        QFilter modelFilter = new QFilter("model", "=", modelId);
        String temp = getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
            return new QFilter[0];
        }
        List<String> delOrgMenberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
        QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
        QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
        QFilter shareholderFilter = new QFilter("isdelete", "=", "0");
        Set<Long> newDelOrgMenberPerm = this.getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        // 根据权限判断查询条件
        QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
        // 仅查询启用的静态持股类型
        Set<String> invRelaTypeSet = InvRelationTypeHelper.getEnableStaticTypeNumbers(modelId);
        if (!invRelaTypeSet.isEmpty()) {
            shareholderFilter.and("invrelatype", "in", invRelaTypeSet);
        }
        return new QFilter[] { modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter, orgUnitFilter };
    }

    /**
     * The dynamic-ratio counterpart of getQFilter. A missing org list throws here instead of
     * returning an empty filter.
     */
    private QFBuilder getQfBuilder() {
        String temp = getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            throw new KDBizException(
                    ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
        }
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> newDelOrgMemberPerm = this.getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMemberPerm));

        long scenarioId = (Long) getModel().getValue("scenario_id");
        long yearId = (Long) getModel().getValue("year_id");
        long periodId = (Long) getModel().getValue("period_id");

        return InvDynamicStockRatioHelper.qfBuilderQueryEffectiveList(scenarioId, yearId, periodId, newDelOrgMemberPerm);
    }

    /**
     * 按权限过滤所选组织及其下级，返回基础成员ID
     */
    private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
        Set<Long> newOrgSet = new HashSet<Long>(selectOrgRanges.size());
        Long selectOrgId = LongUtil.toLong(getPageCache().get("nodeSelected"));

        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(getCurModelNumber(), "Entity", selectOrgId);
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            return newOrgSet;
        }
        PermissionService permService = PermissionServiceImpl.getInstance(getModelId());

        if (selectOrgRanges.contains(orgNode.getId())
                && permService.hasWriteOrReadPerm(orgNode.getDimId(), orgNode.getId())) {
            newOrgSet.add(orgNode.getBaseTreeNode().getId());
        }

        for (IDNumberTreeNode mergeNode : orgNode.getAllChildren(1)) {
            if (selectOrgRanges.contains(mergeNode.getId())
                    && permService.hasWriteOrReadPerm(mergeNode.getDimId(), mergeNode.getId())) {
                newOrgSet.add(mergeNode.getBaseTreeNode().getId());
            }
        }
        return newOrgSet;
    }

    /**
     * Drops the template cache, rebuilds the tree, and refocuses the current node, which reloads
     * every grid. Then the dirty flag is cleared. focus sees the same node id as before, so it
     * reloads even while edits are pending.
     */
    private void rebuildList() {
        this.getPageCache().remove("tempCacheMap");

        DynamicObject modelObj = (DynamicObject) getModel().getValue("model");
        if (modelObj != null) {
            String modelId = modelObj.getString("id");
            if (!StringUtils.isEmpty(modelId)) {
                this.refreshTree(modelId);

                String selectedNodeId = getPageCache().get("nodeSelected");
                focus(selectedNodeId);
            }
        }
        this.setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Recalculation options come back as a map with staticstock, dynamicstock, calcType and
        // calcRange. On success the grids reload and the template cache is cleared; either way an
        // operation log is written. A closed dialog with no data does nothing.
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            HashMap radios = (HashMap) returnData;

            // 重算股权
            if (!this.reCalInv(Boolean.parseBoolean(radios.get("staticstock").toString()),
                    Boolean.parseBoolean(radios.get("dynamicstock").toString()),
                    Integer.parseInt(radios.get("calcType").toString()),
                    Integer.parseInt(radios.get("calcRange").toString()))) {
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("重算股权", "InvRelationSearchPlugin_3", "fi-bcm-formplugin",
                                "Recalculate equity"),
                        new OPDescMultiLangEnumBridge("重算股权失败。", "InvRelationSearchPlugin_126", "fi-bcm-formplugin"));
            } else {
                // 刷新列表
                this.rebuildList();
                // 清除本地缓存
                this.getPageCache().remove("tempCacheMap");
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("重算股权", "InvRelationSearchPlugin_3", "fi-bcm-formplugin",
                                "Recalculate equity"),
                        new OPDescMultiLangEnumBridge("重算股权成功。", "InvRelationSearchPlugin_127", "fi-bcm-formplugin"));
            }
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_invrlt_effect_temp")) {
            /*
             * 选择生效模板对话框回调
             */
            Map<?, ?> returnData = (Map<?, ?>) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // The dialog returns old and new template selections. Both are written to the rows
            // cached in openEffectTempConfig, and the page is marked dirty.
            DynamicObjectCollection effectTemp = (DynamicObjectCollection) returnData.get("entity_temp");
            DynamicObjectCollection effectTempNew = (DynamicObjectCollection) returnData.get("entity_tempnew");
            // 回填生效模板
            InvRelationSearchHelper.buildShowTxtAndConfig(effectTemp,
                    (showTxt, config, configNumber) -> setLinkTempForSelectedRows(showTxt, config,
                            configNumber));

            // 回填新生效模板
            InvRelationSearchHelper.buildShowTxtAndConfigNew(effectTempNew,
                    (showTxt, config, configNumber) -> setNewLinkTempForSelectedRows(showTxt, config,
                            configNumber));
            // 设置数据改变
            this.setDataChanged(true);
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) {
            handleCopyAllData((Map<String, Object>) evt.getReturnData());
        } else if ("structexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19",
                        "fi-bcm-formplugin");
                ResManager.loadKDString("合并架构信息导出",
                        "InvRelationSearchPlugin_52", "fi-bcm-formplugin");
                // Scope "2" exports all descendants; anything else exports direct children only.
                boolean allChild = "2".equals(data) ? true : false;
                this.exportStructData(allChild);
            }
        } else if ("nodeexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19",
                        "fi-bcm-formplugin");
                ResManager.loadKDString("合并节点信息导出",
                        "InvRelationSearchPlugin_51", "fi-bcm-formplugin");
                // The returned scope string is used directly as exportNodeData's export type.
                this.exportNodeData((String) data);
            }
        } else if ("importdataback".equals(evt.getActionId())) {
            rebuildList();
        } else if ("mergestructimportdataback".equals(evt.getActionId())) {
            // An import may change stored structure rows, so the structure cache is cleared before
            // the grids are rebuilt.
            DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            // 变更了架构需要清理缓存
            InvestServiceHelper.clearMergeStructInfoSettingCache(getModelId(), scenario.getLong("id"), year.getLong("id"),
                    period.getLong("id"));
            rebuildList();
        }
    }


    /**
     * 从其他期间复制数据，并记录复制日志
     */
    private void handleCopyAllData(Map<String, Object> returnData) {
        if (returnData == null) {
            return;
        }
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedNodeIdLong = Long.valueOf(selectedNodeId);
        DynamicObject selectedNode = BusinessDataServiceHelper.loadSingleFromCache(selectedNodeIdLong, "bcm_entitymembertree", "name, number, longnumber");
        Long mode = getModelId();
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String copyway = (String) returnData.get("copyway");

        InvRelationLogContext logContext = new InvRelationLogContext(
                mode,
                scenario.getLong("id"),
                year.getLong("id"),
                period.getLong("id"),
                MemberReader.findEntityMemberById(mode, selectedNodeIdLong).getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService =
                InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.COPY);

        //复制数据
        Tuple tuple = InvestServiceHelper.periodCopy(returnData, selectedNode, mode,
                scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
        String exMsg = (String) tuple.p1;
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        String logStatus = "";
        if (StringUtils.isBlank(header) && StringUtils.isBlank(exMsg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "InvRelationSearchPlugin_28", "fi-bcm-formplugin", new Object[0]));
            logStatus = getOperationStstusSuccess();
        } else if (StringUtils.isBlank(header) && !StringUtils.isBlank(exMsg)) {
            this.getView().showTipNotification(exMsg);
            logStatus = getOperationStstusFail();
        } else {
            if (!StringUtils.isBlank(exMsg)) {
                StringJoiner sj = new StringJoiner("\n");
                sj.add(detail).add(exMsg);
                detail = sj.toString();
            }
            this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default, null);
            logStatus = getOperationStstusFail();
        }
        //写日志
        writeMultiLangLog(
                new OpNameMultiLangEnumBridge(
                        "从其他期间复制",
                        "InvRelationSearchPlugin_37",
                        "fi-bcm-formplugin",
                        "Copy from other"),
                new OPDescMultiLangEnumBridge(
                        "[%1$s]从%2$s,%3$s%4$s复制到%5$s%6$s,%7$s",
                        "InvRelationSearchPlugin_128",
                        "fi-bcm-formplugin",
                        new String[]{
                                selectedNode.getString("number"),
                                InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(),
                                MemberReader.findFyMemberById(
                                        Long.valueOf(getModelId()),
                                        (Long) returnData.get("yearId"))
                                        .getNumber(),
                                MemberReader.findPeriodMemberById(
                                        Long.valueOf(getModelId()),
                                        (Long) returnData.get("periodId"))
                                        .getNumber(),
                                year.getString("number"),
                                period.getString("number"),
                                logStatus
                        }));

        rebuildList();
    }


    /**
     * 回填缓存中的修改数据
     */
    private void refillChangeValue() {
        String json = this.getPageCache().get("valueCacheMap");
        String json2 = this.getPageCache().get("usedInvRuleCacheMap");
        String json3 = this.getPageCache().get("confirmedCacheMap");
        String json5 = this.getPageCache().get("minValueCacheMap");

        Map<Long, BigDecimal> valueMap = null;
        Map<Long, BigDecimal> minValueMap = null;

        Map<Long, Boolean> usedInvRuleMap = null;
        Map<Long, Boolean> confirmedMap = null;
        if (json != null) {
            valueMap = (Map<Long, BigDecimal>) deSerializedBytes(json);
        }

        if (json2 != null) {
            usedInvRuleMap = (Map<Long, Boolean>) deSerializedBytes(json2);
        }
        if (json3 != null) {
            confirmedMap = (Map<Long, Boolean>) deSerializedBytes(json3);
        }
        if (json5 != null) {
            minValueMap = (Map<Long, BigDecimal>) deSerializedBytes(json5);
        }
        if (valueMap == null && usedInvRuleMap == null && confirmedMap == null && minValueMap == null) {
            return;
        }
        if (valueMap != null) {
            resetBigDecimal(valueMap);
        }
        if (minValueMap != null) {
            resetMinBigDecimal(minValueMap);
        }
        if (usedInvRuleMap != null) {
            resetButton(usedInvRuleMap, "isusedinvrule2");
        }
        if (confirmedMap != null) {
            resetButton(confirmedMap, "isconfirmed2");
        }

        this.getView().updateView("entryentity1");
        this.getView().updateView("entryentity2");
        this.getView().updateView("entryentity3");
        this.getView().updateView("entryentity4");
        this.getView().updateView("entryentity5");
        this.getView().updateView("entryentity6");
        this.getView().updateView("entryentity7");
        this.getView().updateView("entryentity8");
    }


    /**
     * 还原最小控股比例
     *
     * @param minValueMap 缓存数据
     */
    private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {
        // 找到数据分录,设置模型值
        Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    this.getModel().setValue("minconfirmscale2", value, index - 1);
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * 还原控股比例
     * 先通过持股关系找到指定分录,再设置确认比例
     *
     * @param valueMap 缓存数据
     */
    private void resetBigDecimal(Map<Long, BigDecimal> valueMap) {
        // 找到数据分录,设置模型值
        Iterator<Map.Entry<Long, BigDecimal>> it = valueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity("entryentity1");
            DynamicObjectCollection entryEntity3 = this.getModel().getEntryEntity("entryentity3");
            boolean flag = false;
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation1");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (!invId.equals(id)) {
                    continue;
                }
                this.getModel().setValue("confirmscale1", value, index - 1);
                this.getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100L).subtract(value), index - 1);
                it.remove();
                flag = true;
                break;
            }
            if (!flag) {
                for (DynamicObject dy : entryEntity3) {
                    DynamicObject inv = (DynamicObject) dy.get("invrelation3");
                    int index = (int) dy.get("seq");
                    Long invId = inv.getLong("id");
                    if (invId.equals(id)) {
                        this.getModel().setValue("confirmscale3", value, index - 1);
                        this.getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100L).subtract(value), index - 1);
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 还原按钮值
     *
     * @param valueMap 缓存数据
     * @param key      需要重置的按钮属性
     */
    private void resetButton(Map<Long, Boolean> valueMap, String key) {
        // 找到数据分录,设置模型值
        Iterator<Map.Entry<Long, Boolean>> it2 = valueMap.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<Long, Boolean> en = it2.next();
            Long id = en.getKey();
            boolean usedInvRule = en.getValue();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    this.getModel().setValue(key, usedInvRule, index - 1);
                    it2.remove();
                    break;
                }
            }
        }
    }


    /**
     * Recalculation from the dialog always includes the check for an organisation without a
     * controlling company.
     */
    private boolean reCalInv(boolean isCalcStaticstock, boolean isCalcdynamicStock, int calcType, int calcRange) {
        return calculateShareRela(isCalcStaticstock, isCalcdynamicStock, calcType, calcRange, true);
    }

    /**
     * Loads relations for the base member of orgId, excluding soft-deleted ones, and then
     * re-applies cached edits. A blank id is passed into the filter as it is.
     */
    private void refreshBillListByTabKey(String orgId) {
        QFilter qf = new QFilter("orgunit", "=",
                StringUtils.isNotEmpty(orgId) ? Long.valueOf(getEntityBaseMemberId(Long.valueOf(Long.parseLong(orgId)))) : orgId);
        qf.and("isdelete", "=", "0");
        refreshBillList(qf);
        refillChangeValue();
    }

    /**
     * A null model clears the tree and the cached org list used by the export filters.
     */
    private void refreshTree(String modelid) {
        if (modelid != null) {
            buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

    /**
     * Save is enabled only with write permission on the focused node. All static grids and the
     * merge entry are emptied before loading. Names are replaced with the versioned ones, and the
     * grids, merge entry, structure and dynamic ratios are filled in that order. Both dirty flags
     * are cleared last, so values set while filling do not count as user edits.
     */
    private void refreshBillList(QFilter qf) {
        //是否设置保存按钮可用性
        getView().setEnable(focusNodeWritePerm(), "btn_save");
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            this.getModel().deleteEntryData("entryentity" + i);
        }
        this.getModel().deleteEntryData("mergeentry");
        DynamicObject[] collection = getInvData(qf);

        //将数据集中的名称替换为此期间名称、若查询不到则用名称替换
        changeNameByFyandPeriod(collection);
        genEntity(collection);
        loadMergeData();
        fillMergeStructInfo();
        refreshDynamicStockRadio();
        setCurrentSharecase();
        setDataChanged(false);
        getModel().setDataChanged(false);

    }

    /**
     * 显示当前的 方案
     */
    private void setCurrentSharecase() {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        String orgid = this.getPageCache().get("nodeSelected");
        if (Objects.isNull(scenario) || StringUtils.isBlank(orgid)) {
            return;
        }
        Map<Long, Long> orgToCaseMap = InvShareCaseSetHelper.findShareCaseByOrg(this.getModelId(), scenario.getLong("id"), Sets.newHashSet(LongUtil.toLong(orgid)));
        Long caseId = orgToCaseMap.get(LongUtil.toLong(orgid));
        DynamicObject shareCase = QueryServiceHelper.queryOne("bcm_invsharecase",
                "id,number,name",
                new QFilter[]{new QFilter("id", "=", caseId)});
        if (Objects.nonNull(shareCase)) {

            List<Control> advconsummarypanelap = ((Container) this.getControl("advconsummarypanelap8")).getItems();
            Label sharecaseLabel = (Label) advconsummarypanelap.get(0);
            String labalText = String.format(ResManager.loadKDString("当前方案：%s", "InvRelationSearchPlugin_116", "fi-bcm-formplugin", new Object[0]), shareCase.getString("number") + " " + shareCase.getString("name"));
            sharecaseLabel.setText(labalText);
        }
    }


    /**
     * 获取需要显示的持股比例
     *
     * @param status 状态，"-1" 表示不按状态过滤
     * @return 持股比例数据
     */
    private DynamicObjectCollection queryDynamicStockRadio(String status) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Long selectedOrgId = selectedOrgBaseId();
        if (Objects.isNull(selectedOrgId)) {
            return result;
        }
        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if (Objects.nonNull(model) && Objects.nonNull(year) && Objects.nonNull(scenario) && Objects.nonNull(period)) {
            long yearId = year.getLong("id");
            long scenarioId = scenario.getLong("id");
            long periodId = period.getLong("id");
            if ("-1".equals(status)) {
                return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Collections.emptyList(), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
            }
            return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Lists.newArrayList(status), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
        }
        return result;
    }

    /**
     * Null when no node is selected or a dimension is missing; otherwise the base member id of the
     * selected node.
     */
    private Long selectedOrgBaseId() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
            return null;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        return selectedOrgId;
    }

    /**
     * 渲染持股比例
     */
    private void refreshDynamicStockRadio() {
        this.getModel().deleteEntryData("entryentity100");
        // 查询状态为 0 的持股比例数据
        DynamicObjectCollection doc = queryDynamicStockRadio("0");
        // 新模板数据
        Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(doc);
        // 有序
        doc.sort(Comparator.comparing(e -> e.getInt("seqnum")));
        if (!doc.isEmpty()) {
            this.getModel().beginInit();
            int row = 0;
            this.getModel().batchCreateNewEntryRow("entryentity100", doc.size());
            getView().setVisible(DebugServiceHelper.isDebugInvElim(), "investcase100");
            for (DynamicObject dynaObj : doc) {
                boolean isMannal = dynaObj.getLong("sharecase.id") == 0;
                this.getModel().setValue("stockradioid", dynaObj.getLong("id"), row);
                this.getModel().setValue("shareholder100", dynaObj.getLong("shareholder.id"), row);
                this.getModel().setValue("investeecompany100", dynaObj.getLong("investeecompany.id"), row);
                this.getModel().setValue("changetype", dynaObj.getLong("invchangetype.id"), row);
                this.getView().setEnable(isMannal, row, "shareholder100", "investeecompany100", "changetype");
                this.getModel().setValue("openscale", dynaObj.getBigDecimal("openscale"), row);
                this.getModel().setValue("changescale", dynaObj.getBigDecimal("changescale"), row);
                this.getModel().setValue("sharescale", dynaObj.getBigDecimal("sharescale"), row);
                this.getModel().setValue("confirmopenscale", dynaObj.getBigDecimal("confirmopenscale"), row);
                this.getModel().setValue("confirmchangescale", dynaObj.getBigDecimal("confirmchangescale"), row);
                this.getModel().setValue("confirmsharescale", dynaObj.getBigDecimal("confirmsharescale"), row);
                this.getModel().setValue("dynmodifier", dynaObj.getLong("modifierid.id"), row);
                this.getModel().setValue("dynmodifytime", dynaObj.getDate("modifytime"), row);
                this.getModel().setValue("investcase100", dynaObj.get("sharecase"), row);
                // 返回的是模板数据
                Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dynaObj, temId2Dy, this::findTempByNumberAndGroupId);
                int currentRow = row;
                // currentRow is a copy of the loop counter, so each callback writes to its own
                // row.
                InvRelationSearchHelper.buildShowTxtAndConfig((Collection) pair.p1, (showTxt, config, configNumber) -> {
                    setDynamicStockLinkTemp(currentRow, showTxt, config, configNumber);
                });
                InvRelationSearchHelper.buildShowTxtAndConfigNew((Collection) pair.p2, (showTxt, config, configNumber) -> {
                    setDynamicStockNewLinkTemp(currentRow, showTxt, config, configNumber);
                });
                row++;
            }
            this.getModel().endInit();
        }
        this.getView().updateView("entryentity100");
    }


    /**
     * 手工录入的持股比例行才允许编辑投资方、被投资方和变动类型
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        if ("entryentity100".equals(((EntryGrid) e.getSource()).getEntryKey())) {
            for (RowDataEntity row : e.getRows()) {
                DynamicObject dynaObj = row.getDataEntity();
                boolean isMannal = dynaObj.getLong("investcase100.id") == 0;
                this.getView().setEnable(isMannal, row.getRowIndex(), "shareholder100", "investeecompany100", "changetype");
            }
        }
    }

    /**
     * 将数据集中的名称替换为此期间的名称、若查询不到则用名称替换
     *
     * @param collection 持股关系数据
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        if (collection.length == 0) {
            return;
        }
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");//年
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");//期间

        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();
        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            if (null != shareholder && null != investeecompany) {
                numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
            }
        });
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber, storagetype, copyfrom.storagetype");

        QFBuilder qf = new QFBuilder();
        //筛选出组织Number
        qf.add(new QFilter("number", "in", numbers));
        qf.add(new QFilter("model", "=", Long.valueOf(getModelId())));
        // Only descendants of the selected organisation are checked against the structure version.
        qf.add("longnumber", "like", unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent",
                qf.toArray());
        //拿到所有的id ， 有些可能不存在这期间
        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());


        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        Long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenarioId, yearNum, period.getLong("id"));
        //按合并结构过滤组织
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dynamicObjects);

        //筛选此期间存在的
        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        //算出不存在的id
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);

        String modelNumber = MemberReader.findModelNumberById(this.getModelIdCache());
        //拿到不同期间名称
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers,
                year.getString("number"), period.getString("number"), scenarioId);
        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if (null != shareholder && null != investeecompany) {
                String shareholdernumber = shareholder.getString("number");
                String investeecompanynumber = investeecompany.getString("number");
                String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                if (StringUtils.isBlank(shareholderName)) {
                    shareholderName = coll.getString("shareholder.name");
                }
                //如果被投企业名称不存在 或者 在此期间不存在该id
                if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                    investeecompanyName = coll.getString("investeecompany.name");
                }
                shareholder.set("name", shareholderName);
                investeecompany.set("name", investeecompanyName);
            }
        });
    }
    /**
     * Fills the single merge-entry row with the organisation, its parent and its controlling
     * organisation, using names for the selected year and period. orgid holds the entity member id
     * found by number. The data source defaults to "1" unless a setting is stored, and any cached
     * unsaved choice is dropped. Missing node, permission or dimensions leave the entry empty.
     */
    private void loadMergeData() {
        String orgid = getPageCache().get("nodeSelected");
        if (orgid == null || checkOrgMemberIsNoPerm(orgid)) {
            return;
        }
        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj == null) {
            return;
        }
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }
        // 按财年期间取组织、上级组织、控制组织的名称
        List<String> orgs = new ArrayList<>();
        orgs.add(orgobj.getString("number"));
        orgs.add(orgobj.getString("parent.number"));
        orgs.add(orgobj.getString("ctrlorg.number"));
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject) orgobj.get("model")).getString("number"), orgs, year.getString("number"), period.getString("number"), scenario.getLong("id"));

        getModel().createNewEntryRow("mergeentry");
        DynamicObject entryentity = getModel().getEntryRowEntity("mergeentry", 0);
        entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)), orgobj.getString("number")).getId());
        entryentity.set("orgnumber", orgobj.get("number"));
        entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));
        entryentity.set("parentorgnumber", orgobj.get("parent.number"));
        entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
        entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
        entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));

        // 未保存过合并设置时数据来源默认为 "1"
        Object mergedatasource = "1";
        QFBuilder qf = new QFBuilder("org", "=", entryentity.getLong("orgid"));
        qf.add("model", "=", LongUtil.toLong(model));
        qf.and("scenario", "=", scenario.getPkValue());
        qf.and("year", "=", year.getPkValue());
        qf.and("period", "=", period.getPkValue());
        DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "org, mergedatasource, modifier, modifytime", qf.toArray());
        if (mergeobj != null) {
            mergedatasource = mergeobj.get("mergedatasource");
            entryentity.set("modifier", mergeobj.get("modifier"));
            entryentity.set("modifytime", mergeobj.get("modifytime"));
        }
        entryentity.set("mergedatasource", mergedatasource);
        getPageCache().remove("changedOrgMerge");
        getView().updateView("mergeentry");
    }

    /**
     * Fills the merge-structure grid with the selected organisation's direct children, skipping
     * those not saved whose change-type text is the cross-year disposal text. Saved rows keep
     * their stored merge flags, method and user fields. Rows of saved organisations that fell out
     * of the period's version are shaded.
     */
    private void fillMergeStructInfo() {
        // 清空旧数据
        getModel().deleteEntryData("mergestruct");
        // 查询数据
        HookFunction hookFunction = new HookFunction(
                () -> getView().setEnable(false, "copymergestruct"),
                () -> {},
                (qf, parent) -> qf.add("parent", "=", parent.getLong("id")),
                (parentNumber, orgList) -> null
        );

        Pair<Collection<DynamicObject>, Set<String>> result = this.buildMergeStructInfoDys(
                hookFunction, param -> {
                    List<DynamicObject> allOrgs = param.getAllOrgs();
                    int sz = allOrgs.size();
                    // 合并结构实体标识
                    EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
                    DynamicObjectCollection resultList = new DynamicObjectCollection(entityType, this);
                    for (int i = 0; i < sz; i++) {
                        // 取值
                        DynamicObject orgDy = allOrgs.get(i);
                        String oNumber = orgDy.getString("number");
                        String oPNumber = orgDy.getString("parent.number");
                        String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
                        String key = oPNumber + "|" + oNumber;
                        boolean hadSave = param.getMcMap().containsKey(key);
                        String yearNum = param.getYear().getString("number");
                        Date firstDate = param.getFirstDate();
                        Date lastDate = param.getLastDate();

                        OrgToStruct orgToStruct = this.getOrgToStruct(yearNum,
                                firstDate, lastDate, orgName, orgDy);

                        // 如果没有保存过并且是无用的 则跳过
                        if (!hadSave && (orgToStruct.getOrgBizChangeType() == null || orgToStruct.getOrgBizChangeType().equals(getCheckTypeForDelete()))) {
                            continue;
                        }
                        // 构建合并组织一行数据
                        DynamicObject rowObj = new DynamicObject(entityType);
                        if (hadSave) {
                            DynamicObject msi = param.getMcMap().get(key);
                            rowObj.set("ismerge", msi.get("ismerge"));
                            rowObj.set("mergemethod", msi.get("mergemethod"));
                            rowObj.set("userdefined1", msi.get("userdefined1"));
                            rowObj.set("userdefined2", msi.get("userdefined2"));
                            rowObj.set("userdefined3", msi.get("userdefined3"));
                        }
                        rowObj.set("mergeorg", orgToStruct.getMergeOrg().getLong("id"));
                        rowObj.set("mergeorgname", orgToStruct.getMergeOrgName());
                        rowObj.set("mergeorgnumber", orgToStruct.getMergeOrgNumber());
                        rowObj.set("orgcurrency", orgToStruct.getOrgCurrency());
                        rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
                        rowObj.set("orgbizimpact", orgToStruct.getOrgBizImpact());
                        resultList.add(rowObj);
                    }
                    return resultList;
                });

        if (result.p1.isEmpty()) {
            return;
        }
        Set<String> orgSettings = result.p2;
        // 批量插入分录行
        List<String> properties = Arrays.asList("mergeorgnumber", "mergeorg", "mergeorgname", "orglnumber",
                "orgbizimpact", "orgcurrency", "orgbizchangetype", "ismerge", "mergemethod_id", "userdefined1", "userdefined2", "userdefined3");
        BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
        List<Integer> rowIndexes = new ArrayList<>();
        AtomicInteger rowIndex = new AtomicInteger(0);
        bs.batchCreateNewEntryRow(getView(), result.p1, mcData -> {
            List<Object> mcRowData = new ArrayList<>(10);
            properties.forEach(p -> mcRowData.add(mcData.get(p)));
            int andIncrement = rowIndex.getAndIncrement();
            // Row positions follow insertion order, so the counter matches each row index in the
            // grid.
            if (orgSettings.contains(mcData.getString("mergeorgnumber"))) {
                rowIndexes.add(andIncrement);
            }
            return mcRowData.toArray();
        });
        setRowBackcolor(rowIndexes);
    }

    /**
     * Shades the given rows of the merge-structure grid with a fixed grey.
     */
    private void setRowBackcolor(List<Integer> rowIndexes) {
        EntryGrid control = (EntryGrid) getControl("mergestruct");
        int[] rows = new int[rowIndexes.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = rowIndexes.get(i);
        }
        control.setRowBackcolor("#e5e5e5", rows);
    }

    /**
     * Builds row values for one organisation: the versioned name (or the stored name), number and
     * currency. The first business change record whose dates suit the period gives the change text
     * and the impact. Without such a record, fillChangeType sets the not-yet-effective text.
     */
    public OrgToStruct getOrgToStruct(String yearNum, Date firstDate, Date lastDate, String orgName, DynamicObject org) {
        OrgToStruct orgToStruct = new OrgToStruct();
        orgToStruct.setMergeOrg(org);
        orgToStruct.setMergeOrgName(!StringUtils.isBlank(orgName) ? orgName : org.getString("name"));
        orgToStruct.setMergeOrgNumber(org.getString("number"));
        orgToStruct.setOrgCurrency(org.getString("currency.name"));
       org.getDynamicObjectCollection("bizchangerds")
                .stream().filter(e ->
                        EntityVersioningUtil.isSuitableRecord(e.getDate("bizeffdate"), e.getDate("bizexpdate"), firstDate, lastDate)).findFirst().ifPresent(bizrd -> {
                    orgToStruct.setOrgBizChangeType(getBizchangetype(firstDate, lastDate, bizrd, yearNum));
                    orgToStruct.setOrgBizImpact(getBizchangetypeNew(firstDate, lastDate, bizrd, yearNum));
                });
        fillChangeType(orgToStruct);
        return orgToStruct;
    }

    private void fillChangeType(OrgToStruct orgToStruct) {
        String orgBizChangeType = orgToStruct.getOrgBizChangeType();
        if (Objects.isNull(orgBizChangeType)) {
            orgToStruct.setOrgBizChangeType(ResManager.loadKDString("未到生效期", "InvRelationSearchPlugin_60", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Three cases. If the change record takes effect inside the period, the model's text for its
     * change type is used. Otherwise a disposal gives the earlier-period text when its date falls
     * in the selected fiscal year, and the cross-year text when it does not. Anything else gives
     * the no-change text. For example, a disposal dated January viewed in March of the same year
     * is reported as disposed earlier.
     */
    public String getBizchangetype(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
        String bizchangetypetext;
        Boolean result = checkOrgbizchangetype(bizrd);
        Date bizeffdate = bizrd.getDate("bizeffdate");
        if (firstDate.getTime() <= bizeffdate.getTime() && lastDate.getTime() >= bizeffdate.getTime()) {
            String modelId = getPageCache().get("KEY_MODEL_ID");
            // 设置处置类型，模型为空时按 0 取
            bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"), Optional.ofNullable(modelId).map(Long::valueOf).orElseGet(() -> 0L));
        } else if (result) {
            // The fiscal-year range is cached per year number in the thread cache, so
            // organisations of one year share one lookup.
            Date[] yearRange = ThreadCache.get("yearRange_" + yearNum, () -> PeriodUtils.calcStartAndEndDate(this.getModelId(), yearNum));
            if (EntityVersioningUtil.isBetweenDateRange(yearRange[0], yearRange[1], bizeffdate)) {
                bizchangetypetext = ResManager.loadKDString("以前期间已处置。", "InvRelationSearchPlugin_31", "fi-bcm-formplugin", new Object[0]);
            } else {
                bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin", new Object[0]);
            }
        } else {
            bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin", new Object[0]);
        }
        return bizchangetypetext;
    }

    /**
     * Returns the disposal text when the record is a disposal effective on or before the period's
     * last day, otherwise null.
     */
    public String getBizchangetypeNew(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
        Boolean result = checkOrgbizchangetype(bizrd);
        if (result && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
            return ResManager.loadKDString("处置", "InvRelationSearchPlugin_121", "fi-bcm-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * True only for liquidation disposal or same-control disposal. A change type configured for
     * the model is first mapped to its real change type; an unmapped one is used as it is.
     */
    private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
        // 区分切换类型和合并范围中的内置处置类型的code
        Map<String, ChangeTypeModel> invChangeMap = InvestServiceHelper.getInvChangetypeModel(this.getModelId());
        ChangeTypeModel invChangeModel = invChangeMap.get(bizrd.getString("changetype"));
        // 获取变更类型
        String value = invChangeModel == null ? bizrd.getString("changetype") : invChangeModel.getRealChangeType();
        if (value != null && (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Loads stored relations for the current dimensions, narrowed by qf, ordered by org, type and
     * relaseq, so each grid fills in saved order. Any party whose stored name differs from the
     * current member name is evicted from the base-data cache, so later reads see the current
     * name.
     */
    private DynamicObject[] getInvData(QFilter qf) {
        QFilter filter = this.getDimFilter(false);
        if (qf != null) {
            filter.and(qf);
        }

        QFilter[] qfs = new QFilter[]{filter};
        DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_invrelation", "id,shareholder,investeecompany,orgunit,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate,sharecase,effecttemp.temtype,effecttemp.temp,effecttemp.temp.sheettemplate,effecttemp.isexcept,effecttemp.group,effecttemp.number", qfs, "orgunit,invrelatype,relaseq");

        // 如果股东、被投方名称与维度成员数据中最新名称不一致，清除缓存
        Set<Long> shareholderIds = new HashSet<>(16);
        Set<Long> investeecompanyIds = new HashSet<>(16);
        Arrays.stream(collection).forEach(col -> {
            String shareholderName = col.getString("shareholder.name");
            String investeecompanyName = col.getString("investeecompany.name");
            IDNumberTreeNode shareholderNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.getModelId()), col.getString("shareholder.number"));
            if (!StringUtils.isEmpty(shareholderName) && shareholderNode != IDNumberTreeNode.NotFoundTreeNode) {
                String shareholderLastestName = shareholderNode.getName();
                if (!shareholderName.equals(shareholderLastestName)) {
                    shareholderIds.add(col.getLong("shareholder.id"));
                }
            }

            // Investees are looked up by id, while shareholders above are looked up by number.
            IDNumberTreeNode investeecompanyNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), col.getLong("investeecompany.id"));
            if (!StringUtils.isEmpty(investeecompanyName) && investeecompanyNode != IDNumberTreeNode.NotFoundTreeNode) {
                String investeecompanyLastestName = investeecompanyNode.getName();
                if (!investeecompanyName.equals(investeecompanyLastestName)) {
                    investeecompanyIds.add(col.getLong("investeecompany.id"));
                }
            }
        });

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        DynamicObjectType icType = EntityMetadataCache.getDataEntityType("bcm_icmembertree");
        DataEntityCacheManager entityTypeDataManager = new DataEntityCacheManager(entityType);
        DataEntityCacheManager icTypeDataManager = new DataEntityCacheManager(icType);
        entityTypeDataManager.removeByPrimaryKey(shareholderIds.toArray());
        icTypeDataManager.removeByPrimaryKey(investeecompanyIds.toArray());
        return collection;
    }

    /**
     * With false, matches the exact scenario, year and period ids. With true, matches the
     * scenario, year numbers up to the selected one, and periods with a lower number. For the
     * first period (M_M01, M_Q1, HF_HF1), or with any dimension missing, a 1 != 1 clause is added
     * so nothing matches.
     */
    public QFilter getDimFilter(boolean isQueryLastPeriod) {
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");

        QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
        QFilter filter2 = null;
        QFilter filter3 = null;
        QFilter filter4 = null;
        if (scenario != null) {
            filter2 = new QFilter("scenario", "=", scenario.get("id"));
        }

        if (isQueryLastPeriod) {
            if (year != null) {
                filter3 = new QFilter("year.number", "<=", year.getString("number"));
            }

            if (period != null && !period.getString("number").equals("M_M01") && !period.getString("number").equals("M_Q1") && !period.getString("number").equals("HF_HF1")) {
                filter4 = new QFilter("period.number", "<", period.getString("number"));
            }
        } else {
            if (year != null) {
                filter3 = new QFilter("year", "=", year.get("id"));
            }

            if (period != null) {
                filter4 = new QFilter("period", "=", period.get("id"));
            }
        }

        filter.and(filter2).and(filter3).and(filter4);
        // 维度不全时不返回任何数据
        if (filter2 == null || filter3 == null || filter4 == null) {
            filter.and("1", "!=", 1);
        }

        return filter;
    }

    /**
     * Counts rows per type in rowNumbers while filling. For example, three type-7 relations give
     * rowNumbers[6] = 3. Types the enum does not know are skipped, and containers of empty types
     * are collapsed.
     */
    private void genEntity(DynamicObject[] collection) {
        int[] rowNumbers = new int[STATIC_RELATION_TYPE_SUM];
        Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(Lists.newArrayList(collection));
        Map<String, InvRelaTypeEnum> type2Enum = Arrays.stream(InvRelaTypeEnum.values()).collect(Collectors.toMap(InvRelaTypeEnum::getType, typeEnum -> typeEnum));
        for (DynamicObject dy : collection) {
            String invRelaType = dy.getString("invrelatype");
            InvRelaTypeEnum invRelaTypeEnum = type2Enum.get(invRelaType);
            if (Objects.isNull(invRelaTypeEnum)) {
                continue;
            }
            this.fillData(invRelaTypeEnum.getType(), dy, rowNumbers, temId2Dy);
        }
        // 设置分录是否展开
        for (int i = 0; i < rowNumbers.length; i++) {
            AdvContainer egX = getControl("advconap" + (i + 1));
            egX.setCollapse(rowNumbers[i] == 0);
            getView().updateView("entryentity" + (i + 1));
        }
    }

    /**
     * Appends one row to the type's grid and fills the relation, parties and scales. For types
     * above 5 the minimum is derived as 100 minus confirmed; for example, 80 gives 20. The direct
     * type also loads its two flags into the fields suffixed 2. Linked template texts and share
     * case come last.
     */
    private void fillData(String entryKey, DynamicObject dy, int[] rowNumbers, Map<Object, DynamicObject> temId2Dy) {
        int key = Integer.parseInt(entryKey);
        int i = rowNumbers[key - 1];
        rowNumbers[key - 1] += 1;
        getModel().createNewEntryRow("entryentity" + entryKey);
        DynamicObject entryentity = getModel().getEntryRowEntity("entryentity" + entryKey, i);
        entryentity.set("invrelation" + entryKey, dy);
        entryentity.set("shareholder" + entryKey, dy.getDynamicObject("shareholder"));
        entryentity.set("investeecompany" + entryKey, dy.getDynamicObject("investeecompany"));
        if (key > 5) {
            // 填充
            entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
            entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
            entryentity.set("minconfirmscale" + entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
        } else if (!InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey) && !InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)) {
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)) {
                boolean isusedinvrule = dy.getBoolean("isusedinvrule");
                boolean isconfirmed = dy.getBoolean("isconfirmed");
                entryentity.set("isusedinvrule" + "2", isusedinvrule);
                entryentity.set("isconfirmed" + "2", isconfirmed);
                entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
            } else {
                entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
            }
        } else {
            BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
            entryentity.set("confirmscale" + entryKey, confirmscale);
            entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
            entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
        }

        // 构建模板说明和配置
        Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dy, temId2Dy, this::findTempByNumberAndGroupId);
        InvRelationSearchHelper.buildShowTxtAndConfig(pair.p1, (showTxt, config, configNumber) -> setLinkTempValues(entryentity, entryKey, showTxt, config, configNumber));
        InvRelationSearchHelper.buildShowTxtAndConfigNew(pair.p2, (showTxt, config, configNumber) -> setLinkTempNewValues(entryentity, entryKey, showTxt, config, configNumber));

        // 持股说明
        getView().setVisible(DebugServiceHelper.isDebugInvElim(), "investcase" + entryKey);
        entryentity.set("investcase" + entryKey, dy.get("sharecase"));
    }

    /**
     * 按分组和编码查询当前体系、财年、期间所用的模板
     */
    private DynamicObject findTempByNumberAndGroupId(Long groupId, String tempNumber) {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (model != null && year != null && period != null) {
            long modelId = model.getLong("id");
            long yearId = year.getLong("id");
            long periodId = period.getLong("id");
            return InvSheetTemplateService.queryPeriodUseTempDyByGroupIdAndNumber(groupId, tempNumber, modelId, yearId,
                    periodId);
        }
        return null;
    }

    /**
     * 树结构-构建ORM树
     */
    private void buildLeftTree(Long modelid) {

        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        if (rootNodecollection == null || rootNodecollection.size() == 0) {
            TreeView tree = getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
            return;
        }
        String showType = getPageCache().get("showorgtype");
        AbstractTreeNode<Object> root = null;
        root = (AbstractTreeNode<Object>) TreeBuilder.getOrgCslTree(rootNodecollection, showType);
        root = TreeBuilder.setOpen(root);
        root.SetIsOpened(true);
        initTree(root);

    }

    /**
     * 树初始化
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = getControl("tree_org");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                return;
            }
            TreeNode selectnode = this.findCacheNode(root);
            tree.focusNode(selectnode);
            getPageCache().put("nodeSelected", selectnode.getId());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), "cache_treeentity");
        }
    }

    /**
     * 组织选择-获取缓存的组织节点
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {

        DynamicObject org = getParentPageOrg();
        if (org != null) {
            return new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name"));
        }

        String selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), true,false);
        if (getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(selectnode));
        //判断selectnode节点是否存在，如果不存在选第一个子节点，子节点为空选根节点
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber()) ||root.getTreeNode(selectnode, 999) == null) {
            selectnode = CollectionUtil.isEmpty(root.getChildren()) ? root.getId() : root.getChildren().get(0).getId();
        }

        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        queue.add(root);
        //层序遍历，在树中找到当前缓存节点
        while (!queue.isEmpty()) {

            ITreeNode<Object> node = queue.poll();
            // The root is never returned from the search; the fallback below builds it with parent
            // "0".
            if (selectnode.equals(node.getId()) && !selectnode.equals(root.getId())) {
                return new TreeNode(node.getParent().getId(), node.getId(), "");
            }
            List<ITreeNode<Object>> children = node.getChildren();
            if (children.size() == 0) {
                continue;
            }
            queue.addAll(children);
        }
        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * 组织树-读取并清除页面缓存中传入的组织
     */
    private DynamicObject getParentPageOrg() {

        // The caller's org is removed from the cache as soon as it is read, so it only steers the
        // first tree build.
        String orgid = getPageCache().get("parentOrg");
        if (orgid == null) {
            return null;
        }
        getPageCache().remove("parentOrg");
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
    }

    /**
     * 组织树-获取ORM树结构
     */
    private DynamicObjectCollection getTreeListORM(Long modelid) {

        // Loads non-leaf organisations when all dimensions are set, lets delOrgMenberPerm process
        // them, and caches the remaining ids under delOrgMenberPerm for the export filters.
        // Without year or period the cache is removed, and missing dimensions return null.
        if (checkValue()) {
            DynamicObjectCollection doc = null;
            if ((getModel().getValue("year") != null) && (getModel().getValue("period") != null)) {
                QFBuilder builder = new QFBuilder();
                //非原始组织
                builder.add("isleaf", "!=", true);
                doc = getCustomOrgDynamicObjectCollection(modelid, builder);
                if (doc != null) {
                    delOrgMenberPerm(doc, modelid);
                    if (doc.size() > 0) {
                        getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
                    }
                } else {
                    getPageCache().remove("delOrgMenberPerm");
                }
            } else {
                getPageCache().remove("delOrgMenberPerm");
            }
            return doc;
        } else {
            return null;
        }

    }

    public String getModelIdCache() {
        return getPageCache().get("KEY_MODEL_ID");
    }

    /**
     * 取集合中每个对象指定字段的值
     */
    private List<String> toList(DynamicObjectCollection docs,String param){
        List<String> temp = new ArrayList<>(10);
        for (DynamicObject doc : docs) {
            temp.add(doc.getString(param));
        }
        return temp;
    }


    /**
     * 展开选中的组织
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {

        List<String> selects = new ArrayList<>(10);
        if (getPageCache().get("selectorgs") != null) {
            selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
        }
        if (!StringUtil.isEmptyString(getPageCache().get("nodeSelected"))) {
            selects.add(getPageCache().get("nodeSelected"));
        }
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        OrgTreeNode node;
        for (String nodeid: selects) {
            node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            if (node != null && node.getId() != null) {
                if (!node.getId().equals(root.getId())) {
                    String parentid = node.getId();
                    treeView.expand(parentid);
                }
            }
        }
    }

    /**
     * True only when the focused tree node is found and the user has write permission on it in the
     * entity dimension; no tree or no focus gives false.
     */
    private boolean focusNodeWritePerm() {
        long modelId = getModelId();
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        return Optional.ofNullable(getControl("tree_org")).map(TreeView.class::cast)
                .map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong)
                .map(focusNodeId -> PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, "bcm_entitymembertree", Sets.newHashSet(focusNodeId)))
                .orElseGet(() -> false);
    }

    /**
     * checkDim throws first when a dimension is missing. The node's data period must be open under
     * datastatus, otherwise a tip is shown and false returned.
     */
    private boolean checksNodePeriodOpen() {
        long modelId = getModelId();
        String selectedNodeId = getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, selectedOrgId);
        checkDim();
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, node.getNumber(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * A missing tree or focus gives id 0. True only when the member found for the focused id has
     * number Entity.
     */
    private boolean selectedIsRoot() {
        long modelId = getModelId();
        long orgId = Optional.ofNullable(getView().getControl("tree_org")).map(TreeView.class::cast)
                .map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong).orElseGet(() -> 0L);
        IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelId, orgId);
        return "Entity".equals(entityMemberById.getNumber());
    }

    /**
     * 按传入的体系、情景、财年和期间刷新页面
     */
    @SDKMark
    @Override
    public void refresh(Long cslSchemeId, Long scenarioId, Long yearId, Long periodId) {

        if (getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString("有未保存的数据，不允许操作。", "InvelimSheetListPlugin_53",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        getModel().beginInit();
        getModel().setValue("cslscheme", cslSchemeId);
        getModel().setValue("scenario", scenarioId);
        getModel().setValue("year", yearId);
        getModel().setValue("period", periodId);
        getModel().endInit();

        getView().updateView("flexpanelap1");
        doDimChange("period");
    }

    /**
     * 设置联动模板新值
     */
    private static void setLinkTempNewValues(DynamicObject entryentity, String entryKey, String showTxt,
                                             String config, String configNumber) {
        entryentity.set("linktempnewtxt" + entryKey, showTxt);
        entryentity.set("linktempnewid" + entryKey, config);
    }


    /**
     * 设置联动模板老值
     */
    private static void setLinkTempValues(DynamicObject entryentity, String entryKey, String showTxt, String config,
                                          String configNumber) {
        entryentity.set("linktemptxt" + entryKey, showTxt);
        entryentity.set("linktempid" + entryKey, config);
    }



    /**
     * 设置动态权益变动联动模板新值
     */
    private void setDynamicStockNewLinkTemp(int currentRow, String showTxt, String config, String configNumber) {
        getModel().setValue("linktempnewtxt100", showTxt, currentRow);
        getModel().setValue("linktempnewid100", config, currentRow);
    }
    /**
     * 设置动态权益变动联动模板老值
     */
    private void setDynamicStockLinkTemp(int currentRow, String showTxt, String config, String configNumber) {
        getModel().setValue("linktemptxt100", showTxt, currentRow);
        getModel().setValue("linktempid100", config, currentRow);
    }

    /**
     * 为缓存中选中的行设置联动模板新值
     */
    private void setNewLinkTempForSelectedRows(String showTxt, String config, String configNumber) {
        String rows = getPageCache().get("linkTempSelectRows");
        int[] selectRows = (int[]) deSerializedBytes(rows);
        String suffix = getPageCache().get("linkTempSelectKey");
        String linkTempId = "linktempnewid" + suffix;
        String linkTempTxt = "linktempnewtxt" + suffix;
        for (int row : selectRows) {
            getModel().setValue(linkTempTxt, showTxt, row);
            getModel().setValue(linkTempId, config, row);
        }
    }

    /**
     * 为缓存中选中的行设置联动模板老值
     */
    private void setLinkTempForSelectedRows(String showTxt, String config, String configNumber) {
        String rows = getPageCache().get("linkTempSelectRows");
        int[] selectRows = (int[]) deSerializedBytes(rows);
        String suffix = getPageCache().get("linkTempSelectKey");
        String linkTempId = "linktempid" + suffix;
        String linkTempTxt = "linktemptxt" + suffix;
        for (int row : selectRows) {
            getModel().setValue(linkTempTxt, showTxt, row);
            getModel().setValue(linkTempId, config, row);
        }
    }
    private static void putNumberToName(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue());
    }

    /**
     * The five arguments arrive from consumerF7, so each is non-null; the org is logged by long
     * number.
     */
    private void logExportFailure(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, String selectedNodeId) {
        writeMultiLangLog(OpItemEnum.EXPORT.getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge("%1$s体系%2$s情景%3$s财年%4$s期间%5$s导出失败。 ", "InvRelationSearchPlugin_124", "fi-bcm-formplugin", new String[]{model.getString("shownumber"), scenario.getString("number"), year.getString("number"), period.getString("number"), MemberReader.findEntityMemberById(model.getLong("id"), LongUtil.toLong(selectedNodeId)).getLongNumber()}));
    }

    private void logExportSuccess(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, String selectedNodeId) {
        writeMultiLangLog(OpItemEnum.EXPORT.getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge("%1$s体系%2$s情景%3$s财年%4$s期间%5$s导出成功。 ", "InvRelationSearchPlugin_123", "fi-bcm-formplugin", new String[]{model.getString("shownumber"), scenario.getString("number"), year.getString("number"), period.getString("number"), MemberReader.findEntityMemberById(model.getLong("id"), LongUtil.toLong(selectedNodeId)).getLongNumber()}));
    }

    private  static void putNumberToNameForStatic(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue() );
    }

    /**
     * Sets the caption of container advconap<number> to the type name and shows it only when the
     * type is in use.
     */
    private void updateAdvConfigControl(String number, ILocaleString name, Boolean isUse) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("text", name);
        getView().updateControlMetadata("advconap" + number, map);
        getView().setVisible(isUse, new String[]{"advconap" + number});
    }

    /**
     * Caller hooks for buildMergeStructInfoDys: a tip for missing context, a tip for no
     * organisations, a clause that limits which descendants are loaded, and an extra structure-row
     * filter where null adds nothing.
     */
    static class HookFunction {
        private final Runnable checkErrorTipFun;
        private final Runnable nullOrgTipFun;
        private final BiConsumer<QFBuilder, DynamicObject> allChildFun;
        private final BiFunction<String, List<String>, QFilter> includeChildStructInfoFun;

        public HookFunction(Runnable checkErrorTipFun, Runnable nullOrgTipFun, BiConsumer<QFBuilder, DynamicObject> allChildFun, BiFunction<String, List<String>, QFilter> includeChildStructInfoFun) {
            this.checkErrorTipFun = checkErrorTipFun;
            this.nullOrgTipFun = nullOrgTipFun;
            this.allChildFun = allChildFun;
            this.includeChildStructInfoFun = includeChildStructInfoFun;
        }

        public Runnable getCheckErrorTipFun() {
            return checkErrorTipFun;
        }

        public Runnable getNullOrgTipFun() {
            return nullOrgTipFun;
        }

        public BiConsumer<QFBuilder, DynamicObject> getAllChildFun() {
            return allChildFun;
        }

        public BiFunction<String, List<String>, QFilter> getIncludeChildStructInfoFun() {
            return includeChildStructInfoFun;
        }
    }

    /**
     * Carries the loaded context and query results into the render function of
     * buildMergeStructInfoDys; setters return this so calls can be chained.
     */
    static class BuildResultCtx {
        private DynamicObject model;
        private DynamicObject year;
        private DynamicObject scenario;
        private DynamicObject period;
        private Date firstDate;
        private Date lastDate;
        private DynamicObject parent;
        private List<DynamicObject> allOrgs;
        /**
         * Keyed by organisation number and holding the name valid for the selected year and
         * period.
         */
        private Map<String, String> orgNameByFYAndPeriod;
        /**
         * Stored structure rows keyed parentNumber|number.
         */
        private Map<String, DynamicObject> mcMap;

        public Date getFirstDate() {
            return firstDate;
        }

        public BuildResultCtx setFirstDate(Date firstDate) {
            this.firstDate = firstDate;
            return this;
        }

        public Date getLastDate() {
            return lastDate;
        }

        public BuildResultCtx setLastDate(Date lastDate) {
            this.lastDate = lastDate;
            return this;
        }

        public BuildResultCtx setModel(DynamicObject model) {
            this.model = model;
            return this;
        }

        public BuildResultCtx setYear(DynamicObject year) {
            this.year = year;
            return this;
        }

        public BuildResultCtx setScenario(DynamicObject scenario) {
            this.scenario = scenario;
            return this;
        }

        public BuildResultCtx setPeriod(DynamicObject period) {
            this.period = period;
            return this;
        }

        public BuildResultCtx setParent(DynamicObject parent) {
            this.parent = parent;
            return this;
        }

        public BuildResultCtx setAllOrgs(List<DynamicObject> allOrgs) {
            this.allOrgs = allOrgs;
            return this;
        }

        public BuildResultCtx setOrgNameByFYAndPeriod(Map<String, String> orgNameByFYAndPeriod) {
            this.orgNameByFYAndPeriod = orgNameByFYAndPeriod;
            return this;
        }

        public BuildResultCtx setMcMap(Map<String, DynamicObject> mcMap) {
            this.mcMap = mcMap;
            return this;
        }

        public DynamicObject getModel() {
            return model;
        }

        public DynamicObject getYear() {
            return year;
        }

        public DynamicObject getScenario() {
            return scenario;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public DynamicObject getParent() {
            return parent;
        }

        public List<DynamicObject> getAllOrgs() {
            return allOrgs;
        }

        public Map<String, String> getOrgNameByFYAndPeriod() {
            return orgNameByFYAndPeriod;
        }

        public Map<String, DynamicObject> getMcMap() {
            return mcMap;
        }
    }

    /**
     * Display values for one merge-structure row. A fresh instance has every field null and is
     * used to blank a row's derived columns.
     */
    static class OrgToStruct {

        private String mergeOrgNumber;
        private DynamicObject mergeOrg;
        private String mergeOrgName;
        private String orgCurrency;
        private String orgBizChangeType;
        /**
         * The disposal text from getBizchangetypeNew, or null when the organisation is not a
         * disposal effective by the period's end.
         */
        private String orgBizImpact;

        public String getMergeOrgNumber() {
            return mergeOrgNumber;
        }

        public void setMergeOrgNumber(String mergeOrgNumber) {
            this.mergeOrgNumber = mergeOrgNumber;
        }

        public DynamicObject getMergeOrg() {
            return mergeOrg;
        }

        public void setMergeOrg(DynamicObject mergeOrg) {
            this.mergeOrg = mergeOrg;
        }

        public String getMergeOrgName() {
            return mergeOrgName;
        }

        public void setMergeOrgName(String mergeOrgName) {
            this.mergeOrgName = mergeOrgName;
        }

        public String getOrgCurrency() {
            return orgCurrency;
        }

        public void setOrgCurrency(String orgCurrency) {
            this.orgCurrency = orgCurrency;
        }

        public String getOrgBizChangeType() {
            return orgBizChangeType;
        }

        public void setOrgBizChangeType(String orgBizChangeType) {
            this.orgBizChangeType = orgBizChangeType;
        }

        public String getOrgBizImpact() {
            return orgBizImpact;
        }

        public void setOrgBizImpact(String orgBizImpact) {
            this.orgBizImpact = orgBizImpact;
        }
    }
}
