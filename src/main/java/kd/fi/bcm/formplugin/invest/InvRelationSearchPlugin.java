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

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
        TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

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
    private static final int STATIC_RELATION_TYPE_SUM = 25;
    private static final String SYSTEM_TYPE = "fi-bcm-formplugin";
    public static final String VALIDATE_TEMPLATION_REF = "validateTemplationRef";
    private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod", "bar_invrelation",
            "set_invrelation", "btn_relationlog", "btn_exit");
    private static final String MERGESTRUCTIMPORTDATABACK = "mergestructimportdataback";
    private OrgF7Com directOrgF7Com;

    private String getCheckTypeForDelete() {
        // Always the simplified Chinese text, whatever the user's locale.
        return ResManager.getLocaleString("处置且已跨财年", "InvRelationSearchPlugin_0", "fi-bcm-business")
                .getLocaleValue_zh_CN();
    }

    @Override
    public void refreshList() {
    }

    private void refreshPage() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            initConfig(model.getString("id"));
        }
        this.rebuildList();
        // Button visibility follows the read-write permission of the node cached as selected.
        String oldNodeId = (String) this.getPageCache().get("nodeSelected");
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
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        // Registers shareholder1 to shareholder25 as custom controls so onGetControl builds their
        // F7 editors.
        String[] shareholders = new String[STATIC_RELATION_TYPE_SUM];
        for (int i = 0; i < STATIC_RELATION_TYPE_SUM; i++) {
            shareholders[i] = "shareholder" + (i + 1);
        }
        this.getView().addCustomControls(shareholders);
        // 其他关联类别
        this.getView().addCustomControls(new String[]{"shareholder100"});

        initSingleMemberF7(map);
        // Investee company fields 1 to 25 plus 100 share one org F7 component, so they get the
        // same filters registered in registerListener.
        List<String> otherRltInvStedCompany = IntStream.rangeClosed(1, STATIC_RELATION_TYPE_SUM)
                .mapToObj(i -> "investeecompany" + i).collect(Collectors.toList());
        otherRltInvStedCompany.add("investeecompany100");

        directOrgF7Com = new OrgF7Com(getView(), otherRltInvStedCompany);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // For AI-flow views the flow parameters are copied into the same custom params (modelId,
        // cslId, sceneId, yearId, periodId, orgId) that initParentParam and afterCreateNewData
        // read.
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
        if (AIFlowActionUtils.isAiFlowActionView(this.getView())) {
            modelId = IDUtils.toString(AIFlowActionUtils.getParamId(getView(), MODEL));
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        }
        // Without a model nothing else is initialised and the page stays empty.
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        refreshBillByUserSelect(dimKeys, false);
        initParentParam();
        String orgid = (String) this.getFormCustomParam("orgId");
        if (orgid != null) {
            this.getPageCache().put(PARENT_ORG, orgid);
        }
        // A model id passed by the opening form takes precedence over the user's saved selection
        // from here on.
        String pModelid = (String) this.getFormCustomParam("modelId");
        if (pModelid != null) {
            modelId = pModelid;
        }
        initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            initConfig(modelId);
            refreshTree(modelId);
            if (orgid == null) {
                orgid = (String) this.getPageCache().get("nodeSelected");
            }
            // Always-false default: with no org from params or cache, the list is shown empty.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                // The org id is mapped to its entity base member before filtering on "orgunit".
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

        checkGradeOrgScheme();

        // Buttons are shown only for a numeric org id with read-write permission.
        this.setBtnVisible(LongUtil.isvalidLong(orgid) && this.checkOrgMemberIsReadAndWrite(orgid));
        this.setDataChanged(false);
        // Exactly one of the two toolbars is visible, chosen by the app type.
        getView().setVisible(ConfigServiceHelper.isHwApp(), "bar_invrelation");
        getView().setVisible(!ConfigServiceHelper.isHwApp(), "set_invrelation");

        // 启用CMCSTE特性时隐藏合并数据源
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            getView().setVisible(false, "mergedatasource");
        }
    }

    private void initParentParam() {
        String pModelid = (String) this.getFormCustomParam("modelId");
        String pSceneid = (String) this.getFormCustomParam("sceneId");
        String pYearid = (String) this.getFormCustomParam("yearId");
        String pPeriodid = (String) this.getFormCustomParam("periodId");
        String cslid = (String) this.getFormCustomParam("cslId");
        // Each value is set only when the opening form passed it, so values set by
        // refreshBillByUserSelect are kept otherwise.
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
        super.registerListener(e);
        addClickListeners("searchbefore", "searchnext");
        // Holds 27 keys: toolbars 1 to 25, 0 and 100.
        List<String> toolbars = new ArrayList<>(32);
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            toolbars.add("advcontoolbarap" + i);
        }
        toolbars.add("advcontoolbarap0");
        toolbars.add("advcontoolbarap100");// 其他关联注册
        addItemClickListeners(toolbars.toArray(new String[0]));
        addBeforeF7SelectListeners(SCENARIO, YEAR, PERIOD, "cslscheme", "mergemethod", "mergeorg",
                "changetype");
        this.directOrgF7Com.addModelFilter(MODEL).addPermFilter(MODEL).addExchangeRateFilter().addIndependentFilter()
                .registerFilters();

        // The data-bind listener is attached only to the "other relation" grid, entryentity100.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(dynentryentity);
        entryGrid.addDataBindListener(this);
    }

    private void addBeforeF7SelectListeners(String... keys) {
        // Keys without a control on this form are skipped, so the list can name optional fields.
        Arrays.stream(keys).filter(p -> getView().getControl(p) != null)
                .forEach(p -> ((BasedataEdit) getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals("mergemethod")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter(MODEL, "=", this.getModelId()));
            qFilterList.add(new QFilter("isleaf", "=", true));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        } else if (key.equals("mergeorg")) {
            this.checkDim();
            final TreeView tree = this.getControl("tree_org");
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            // A focused node with a parent is required; with no focus, or on the root (blank
            // parentid), the tip is shown and the F7 is cancelled.
            if (Objects.nonNull(focusNode) && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                Object nodeId = focusNode.get("id");
                Set<Long> selectedOrg = this.getSelectedOrg();
                // Offers only the direct children of the focused tree node that are not already
                // used in another row.
                QFBuilder qfBuilder = new QFBuilder("parent", "=", ConvertUtil.convertObjToLong(nodeId))
                        .and(MODEL, "=", this.getModelId())
                        .and("id", "not in", selectedOrg);
                DynamicObject[] orgs =
                        BusinessDataServiceHelper.load("bcm_entitymembertree", "id", qfBuilder.toArray());
                final Set<Long> ids = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toSet());
                // With no candidates, the always-false condition keeps the F7 list empty instead
                // of depending on an empty "in" list.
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

    private QFilter getChangeTypeFilter() {
        QFilter filter = new QFilter("enable", "=", "1").and(MODEL, "=", this.getModelId());
        DynamicObjectCollection invChangeTypes = QueryServiceHelper.query("bcm_invchangetype",
                "id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        // 同一编码只保留第一条
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.size());
        for (DynamicObject invChangeType : invChangeTypes) {
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString(NUMBER), typeNumber -> invChangeType);
        }
        Set<Long> ids = invChangetypeSettingMap.values().stream().map(type -> type.getLong("id"))
                .collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }

    /**
     * Collects the merge orgs of every other row, so the F7 hides orgs already used elsewhere
     * while the edited row's own org stays selectable.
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

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        if (this.checkOrgMemberIsNoPerm(selectedNodeId)) {
            // The node is still cached, and the always-false filter empties the list, so nothing
            // from the previous node stays on screen.
            this.setBtnVisible(false);
            this.getPageCache().put("nodeSelected", selectedNodeId);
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
        if (focus(selectedNodeId)) {
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        // Marks that the pending confirmation comes from switching tree nodes.
        this.getPageCache().put("isModelChange", "1");// 标识是"切换节点"
    }

    private boolean focus(String selectedNodeId) {
        String oldNodeId = (String) this.getPageCache().get("nodeSelected");
        // The new node is cached before any check, so while the confirm dialog is open
        // "nodeSelected" already holds the new node, not the old one.
        this.getPageCache().put("nodeSelected", selectedNodeId);

        if (StringUtils.isBlank(selectedNodeId)) {
            this.refreshBillListByTabKey(selectedNodeId);
            return true;
        }

        // In read-only mode the node is also stored as the user's selected entity, and the edit
        // buttons are hidden.
        if (this.checkOrgMemberIsOnlyRead(selectedNodeId)) {
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectedNodeId);
            this.setBtnVisible(false);
        } else {
            this.setBtnVisible(true);
        }
        // Returns false only when there are unsaved changes and the node actually changed; the
        // caller then asks for confirmation.
        if ((getDataChanged() || getModel().getDataChanged()) && !selectedNodeId.equals(oldNodeId)) {
            return false;
        }
        this.gotoNode();
        return true;
    }

    private void setBtnVisible(boolean visible) {
        List<String> visibleAps = Lists.newArrayList("btn_save", "btn_recalculate", "btn_import1", "btn_export1",
                "btn_mergemethod", "btn_copydata", "addstruct", "delstruct");
        List<String> enableAps = Lists.newArrayList("advconap", "advconap0");
        // Types 1 to 25 have numbered controls; the "other" relation type uses suffix 100 and is
        // added separately below.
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

        // This runs after the general toggle, so "addstruct" and "delstruct" end up visible
        // according to the merge-info-struct parameter, not according to the visible argument.
        boolean isOpenMergeInfoStruct = ConfigServiceHelper.getBoolParam(getModelId(), "isMergeInfoStruct");
        this.getView().setVisible(isOpenMergeInfoStruct, "addstruct", "delstruct", "mergeorg");
        this.getView().setVisible(!isOpenMergeInfoStruct, "mergeorgnumber");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("shareholder")) {
            // 添加f7弹出过滤条件
            long modelId = this.getModelId();
            // Example: "shareholder7" splits into "" and "7", so the editor binds to entry
            // "entryentity7"; "shareholder100" binds to "entryentity100".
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
            bsEdit.setQFilter(new QFilter(MODEL, "=", modelId));
            // Only leaf internal-company members of this model, without the "ICNone" member.
            bsEdit.getQFilters().add(new QFilter("isleaf", "=", "1"));
            bsEdit.getQFilters().add(new QFilter(NUMBER, "!=", "ICNone"));
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
            bsEdit.getQFilters().add(new QFilter(DIMENSION, "=", dimensionId));
            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }

    protected void initConfig(String modelId) {
        InvRelationTypeHelper.consumeStaticRelationsType(LongUtil.toLong(modelId),
                (String number, ILocaleString name, Boolean isUse) -> _lambda$initConfig$6(number, name, isUse));
    }

    /**
     * 设置第6至25个关联类别的股东与被投资公司F7过滤条件
     */
    private void setFilter() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            QFilter qf = new QFilter(MODEL, "=", this.getModelId());
            QFilter isLeafQf = new QFilter("isleaf", "=", "1");
            // Investees may be leaf orgs or non-leaf orgs flagged as independent; the root
            // "Entity" member is excluded below.
            isLeafQf.or(new QFilter("isleaf", "!=", "1").and(new QFilter("isindependentorg", "=", "1")));
            qf.and(isLeafQf);
            qf.and(new QFilter("longnumber", "!=", "Entity"));
            // Starts at 6: the comment above limits these filters to relation types 6 to 25.
            for (int i = 6; i <= STATIC_RELATION_TYPE_SUM; i++) {
                BasedataEdit shareholderX = (BasedataEdit) this.getControl("shareholder" + i);
                // Shareholders take the model id from the page cache and allow only leaf members.
                shareholderX.setQFilter(new QFilter(MODEL, "=", modelId).and("isleaf", "=", true));
                BasedataEdit investedCompanyX = (BasedataEdit) this.getControl("investeecompany" + i);
                investedCompanyX.setQFilter(qf);
            }
        }
    }

}
