/*
 * Shows a list of working-paper templates filtered by selectors for model, scenario, year, period,
 * currency and consolidation scheme, and by an organisation tree beside the list. At startup,
 * afterCreateNewData (or initFromMergeControl when a model id is passed in) fills the selectors,
 * builds the tree through refreshTree and initTree, then reloads the list; setFilter narrows the
 * rows to the ids that getTemplateIds computes from the current selections. State is shared
 * through page-cache keys: the focused org id, the history of clicked orgs, the serialized tree
 * and the search results. Opening rows turns them into in-memory report-list objects, groups them
 * by organisation and shows one working-paper tab per group, reusing a tab whose page id already
 * exists. Setting CAN_REFRESH to "0" makes refreshTree and refreshBillList return at once, so
 * several values can change before a single rebuild.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperSnapshotService;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class WorkPaperListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * The four dimension selector keys. They are registered as leaf-only single-member F7 fields,
     * and propertyChanged sends their changes through propertyChangedDimUse. Being a HashSet, its
     * order is unspecified when copied into a list.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", "currency");

    /**
     * Page-cache key holding a JSON list of tree node ids that matched the last search. initTree
     * removes it whenever the tree is rebuilt, and an empty search sets it to null.
     */
    private static final String ROWLLIST = "llist";
    /**
     * Page-cache key holding the index, within the ROWLLIST matches, of the node now focused by
     * search or prev/next.
     */
    private static final String LFOCUS = "lfocus";
    private static final String TREEVIEW_ENTITY = "treeview_entity";
    /**
     * Page-cache key under which initTree stores the serialized tree model that searchMember and
     * click read back.
     */
    private static final String CACHE_TREEORG = "cache_treeentity";
    /**
     * Page-cache key holding a serialized list of org node ids in click order. The last entry is
     * the most recent and is the one findCacheNode restores; expandAllSelected expands the
     * ancestors of every entry.
     */
    private static final String SELECTORGS = "selectorgs";
    /**
     * Page-cache key holding the id of the org whose templates the list shows. getTemplateIds,
     * getSelectedEntity, getSelectTemplates and getlogMessageMap read it.
     */
    private static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";
    private static final String STR_MODEL = "model";
    private static final String STR_SCENE = "scenario";
    private static final String STR_YEAR = "year";
    private static final String STR_PERIOD = "period";
    private static final String CURRENCY = "currency";
    /**
     * Used both as a form custom parameter, whose presence sends startup to initFromMergeControl,
     * and as a page-cache key that is read after refreshBillByUserSelect.
     */
    private static final String MODEL_CACHE_KEY = "KEY_MODEL_ID";
    private static final String BILLLISTAP = "billlistap";
    private static final String SHOWORGTYPE_CACHE = "showorgtype";
    private static final String BTN_REFRESH = "btn_refresh"; // 刷新按钮
    private static final String BTN_BATCHEXPORT = "btn_batchexport"; // 批量导出按钮
    private static final String MODEL_F7ID = "modelf7id";
    private static final String SCENE_F7ID = "scenariof7id";
    private static final String YEAR_F7ID = "yearf7id";
    private static final String PERIOD_F7ID = "periodf7id";
    private static final String CURRENCY_F7ID = "currencyf7id";
    /**
     * First segment of the page id given to every opened working-paper tab; see getMenuPageId.
     */
    public static final String PREFIX_ENT = "Prefix_Ent_";
    private static final String CTL_CSLSCHEME = "cslscheme";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    /**
     * Page-cache flag. The value "0" makes refreshTree and refreshBillList return without work;
     * refresh sets it while it assigns several fields.
     */
    private static final String CAN_REFRESH = "canRefresh";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WorkPaperListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // The list control is bound to bcm_reportlistentity as its bill form, which is also the
        // type of the objects built in getSelectTemplates.
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setBillFormId("bcm_reportlistentity");

        // Each of the four dimension keys is mapped to SingleF7TypeEnum.LEAF before the
        // single-member F7 controls are set up.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        this.asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
    }

    public boolean isSingleF7() {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = (TreeView) this.getControl(TREEVIEW_ENTITY);
        orgTreeView.addTreeNodeClickListener(this);
        this.addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);

        // Pressing Enter in the entity search box starts a tree search. Empty text sets ROWLLIST
        // to null, so prev/next then prompt for a search. Other text is lowercased and trimmed
        // before searchMember is called.
        Search sl = this.getControl("entitysearchap");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    WorkPaperListPlugin.this.getPageCache().put(ROWLLIST, null);
                    WorkPaperListPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    WorkPaperListPlugin.this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
                }
            }
        });
        // The scheme field needs this listener so that beforeF7Select can apply its filter to it.
        BasedataEdit edit = this.getView().getControl(CTL_CSLSCHEME);
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        // Only the scheme picker is filtered: the scheme numbered DefaultRateScheme is excluded
        // from its choices.
        if (((BasedataEdit)e.getSource()).getKey().equals(CTL_CSLSCHEME)){
            // 过滤掉默认汇率方案
            e.addCustomQFilter(new QFilter(NUMBER,"!=","DefaultRateScheme"));
        }
    }


    /**
     * 按传入参数初始化模型、折算方案、维度及选中的组织
     */
    private void initFromMergeControl() {
        // Runs only when the KEY_MODEL_ID form parameter is present. The custom parameters must
        // include selectedOrgid, which picks the consolidation scheme and is also seeded as the
        // only entry of the org history.
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
        getModel().beginInit();
        // 数据填充
        getModel().setValue(STR_MODEL,customParams.get(STR_MODEL));
        setCslschemeValue(customParams.get("selectedOrgid").toString());

        getModel().setValue(STR_SCENE,customParams.get(STR_SCENE));
        getModel().setValue(STR_YEAR,customParams.get(STR_YEAR));
        getModel().setValue(STR_PERIOD,customParams.get(STR_PERIOD));
        // The currency is set to the model's EC member, with the model taken here from the
        // KEY_MODEL_ID parameter.
        setCurrencyValue();



            // 将选择的组织放入缓存中
            List<String> selectnodes = new ArrayList<>();
            selectnodes.add(customParams.get("selectedOrgid").toString());
            this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        getModel().endInit();
        // The tree and the list are refreshed explicitly once after endInit, using the values set
        // above.
        this.refreshTree(null);
        this.refreshBillList(false);
        this.checkGradeOrgScheme();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The org display type is taken from the model field, or "4" when it is unset. refreshTree
        // reads this cached value when it builds the tree.
        String showType = (String) this.getModel().getValue(SHOWORGTYPE_CACHE);
        this.getPageCache().put(SHOWORGTYPE_CACHE, showType != null ? showType : "4");

        // A model id passed as a form parameter takes the initFromMergeControl path and skips the
        // user-selection defaults below.
        Object modelIdStr = getFormCustomParam(MODEL_CACHE_KEY);
        if (modelIdStr != null) {
            initFromMergeControl();
            return;
        }

        // 初始化时带出模型
        this.refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
        // After refreshBillByUserSelect, the model id is read back from the page cache. When it is
        // empty, neither the scheme nor the tree can be set up.
        String modelId = this.getPageCache().get(MODEL_CACHE_KEY);
        if (!StringUtils.isEmpty(modelId)) {
            initCslschemeValue(modelId, false);
            String selectOrgid = (String) this.getFormCustomParam("selectedOrgid");
            // With a passed org, the scheme comes from that org and the tree is rebuilt from the
            // model field. Without one, the tree is built from the cached model id.
            if (!StringUtil.isEmptyString(selectOrgid)) {
                this.setCslschemeValue(selectOrgid);

                // 非引导页进入时设置本位币
                if (!GuidePageUtils.isFromGuide(getView())) {
                    this.setCurrencyValue();
                }

                this.refreshTree(null);// 根据折算方案刷新组织树
            } else {
                this.refreshTree(Long.valueOf(modelId));
            }
        } else {
            // setCslschemeValue(null) changes nothing. refreshTree(null) then clears the tree
            // whenever the model or the scheme is still empty.
            this.setCslschemeValue(null);
            this.refreshTree(null);
        }
        // 刷新单据
        this.refreshBillList(false);
        this.checkGradeOrgScheme();

        // The org display format saved for this app and model is applied to the tree.
        WorkPaperUtil.updateOrgDisplay(getView(), WorkPaperUtil.getOrgDisplayFromUserSelect(ModelUtil.queryApp(getView()), getModelId()));
    }

    /**
     * Sets the currency F7 to the model's EC member. The model is taken from the KEY_MODEL_ID form
     * parameter, or from the page's model when that parameter is absent.
     */
    private void setCurrencyValue() {
        // The currency member is looked up by the model and the EC number, and its id becomes the
        // currency field value.
        DynamicObject ecCurrency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id",
                new QFilter[] { new QFilter("model", "=", getFormCustomParam(MODEL_CACHE_KEY) != null
                        ? getFormCustomParam(MODEL_CACHE_KEY) : getModelId()),
                        new QFilter(NUMBER, "=", CurrencyEnum.EC) });
        getModel().setValue(CURRENCY, ecCurrency.getLong("id"));
    }

    /**
     * Looks the id up in the model's entity dimension through the thread cache. When it is found,
     * it is stored under "selectedNodeId", saved as the user's entity selection, and the scheme
     * field is set to the node's cslscheme.id property. A null or unknown id changes nothing.
     */
    private void setCslschemeValue(Object selectOrgid) {
        if (selectOrgid != null) {
            IDNumberTreeNode node = BcmThreadCache.findNodeById(this.getModelNumber(),
                    DimTypesEnum.ENTITY.getNumber(), LongUtil.toLong(selectOrgid));
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                this.getPageCache().put("selectedNodeId", selectOrgid.toString());
                // 设置缓存用户选择值
                UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectOrgid);
                getModel().setValue(CTL_CSLSCHEME, node.getProperty("cslscheme.id"));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The tabs are opened first and the default hyperlink action is cancelled. One "view" log
        // entry is then written per selected row.
        this.openMultTabReportProcessPage();
        args.setCancel(true);

        HashMap<String, ArrayList<Object>> map = null;
        try {
            map = this.getlogMessageMap();
            // Each map value is [org name, number, name], as built by getlogMessageMap, so indexes
            // 1 and 2 give the number and name.
            for (Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
                ArrayList<Object> value = iterator.next().getValue();
                String number = (String) value.get(1);
                String name = (String) value.get(2);
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("查看", "WorkPaperListPlugin_1", FI_BCM_FORMPLUGIN, "check"),
                        new OPDescMultiLangEnumBridge("%1$s %2$s，查看成功。", "WorkPaperListPlugin_2",
                                FI_BCM_FORMPLUGIN, new String[] { number, name }));
            }
        }catch (Exception e){
            logger.error(e);
        }
    }

    /**
     * 获取无权限报表集合
     * 
     * @return 无权限的报表
     */
    private Set<Long> getNoPermList() {
        long modelId = this.getModelId();
        long userId = this.getUserId();
        boolean superUser = PermissionServiceHelper.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
        Set<Long> noPermTemIds;
        // 判断用户是否超级管理员或者默认有模型权限
        if (superUser || MemberPermHelper.ifUserHasRootPermByModel(
                Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
            noPermTemIds = new HashSet<>();
            return noPermTemIds;
        }
        noPermTemIds = this.getNoPermTemId(modelId, userId);
        return noPermTemIds;
    }

    @SuppressWarnings("unchecked")
    private Set<Long> getNoPermTemId(long modelId, long userId) {
        // The ThreadCache key "noPermTemIds" includes neither modelId nor userId, so within one
        // thread the first set computed is returned to every later call.
        return (Set<Long>) ThreadCache.get("noPermTemIds", () -> {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper
                    .getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(userId));
            // 获取没权限的模板列表
            List<Long> noPermIds = map.get("1");
            if (noPermIds == null) {
                noPermIds = new ArrayList<>();
            }
            return new HashSet<>(noPermIds);
        });
    }

    /**
     * 功能描述 : 获取日志信息
     *
     * @return java.util.HashMap<java.lang.String, java.util.ArrayList<java.lang.Object>>
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        ArrayList selectIdList = new ArrayList<>();
        BillList billlistap = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        long orgId = LongUtil.toLong(this.getPageCache().get(ENTITYSELECTED_NODE_ID));
        String orgName = MemberReader
                .findEntityMemberById(Long.valueOf(this.getModelId()), Long.valueOf(orgId))
                .getName();
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : load) {
            ArrayList<Object> list = new ArrayList<>();
            list.add(orgName);
            list.add(dynamicObject.getString(NUMBER));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Double-clicking a row opens the same pages as the hyperlink and cancels the default row
        // action.
        this.openMultTabReportProcessPage();
        evt.setCancel(true);
    }

    private void openMultTabReportProcessPage() {
        // Works on the transient report-list objects from getSelectTemplates, not on saved rows.
        // An empty selection returns without any message.
        DynamicObject[] templates = this.getSelectTemplates();
        if (templates == null || templates.length == 0) {
            return;
        }

        StringBuilder notificationMessage = new StringBuilder();
        List<DynamicObject> finList = new ArrayList<>();
        Set<Long> noPermIds = getNoPermList(); //获取无权限的模板id集合
        // 过滤禁用的报表
        for (DynamicObject dyo : templates) {
            if (dyo != null && "0".equals(dyo.getString("template.status"))) {
                notificationMessage.append(dyo.getString("template.number")).append("、");
            } else {
                finList.add(dyo);
            }
            //判断是否存在无权限报表
            if (dyo == null) {
                return;
            }
            if (noPermIds != null && noPermIds.contains(dyo.getLong("template.id"))) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("编码为%s的工作底稿模板已设置无权不能打开，请点击刷新。",
                                "WorkPaperListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]),
                                dyo.getString("template.number")));
            }
        }

        // 提示禁用报表
        if (null != notificationMessage && notificationMessage.length() > 0) {
            // The list is reloaded before the notice, and the trailing separator is removed, so
            // "T01、T03、" becomes "T01、T03".
            this.refreshBillList(false);
            notificationMessage = notificationMessage.deleteCharAt(notificationMessage.lastIndexOf("、"));
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("编码为%s的工作底稿模板已经被禁用，不能打开页面，如需打开请将该模板状态改为启用。",
                            "WorkPaperListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]),
                    notificationMessage));
        }

        // Each entity id in the sorted map becomes one call to handleOpenFinTemplate, which opens
        // or reuses one tab.
        TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);
        // sortMap 为空代表没有可打开的模板
        if (sortMap != null) {
            sortMap.keySet().forEach(e -> handleOpenFinTemplate(sortMap.get(e)));
        }
    }

    /**
     * Opens or reuses one tab for templates that share an organisation. The postman is built from
     * the first template. Every template adds a pair whose key is the template id when the postman
     * sorts by entity, otherwise the entity id, and whose value is report.id, which
     * getSelectTemplates sets to null. The page id from getMenuPageId decides whether a tab
     * already exists.
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
        AbstractReportPostman postman = null;
        for (DynamicObject template : templates) {
            if (postman == null) {
                postman = ReportPostmanFactory.getReportPostman(true, template);
            }
            if (postman.isSortByEntity()) {
                postman.addPair(template.get("template.id"), template.get("report.id"));
            } else {
                postman.addPair(template.get("entity.id"), template.get("report.id"));
            }

        }
        // 打开页面
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        if (postman != null) {
            String menuPageID = this.getMenuPageId(postman);
            // An existing tab is activated, and each plugin implementing IIncreaseReportTab is
            // given the postman so it can add the new reports. sendFormAction pushes the change to
            // the client.
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();

                FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
                AbstractReportPostman pm = postman;
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                    }
                });
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setPageId(menuPageID);
                formShowParameter.setFormId("bcm_workpaper");
                String moduleName = ResManager.loadKDString("工作底稿", "WorkPaperListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
                String caption = this.getOpenFormCaption(postman);
                formShowParameter.setCaption(moduleName + " : " + caption);
                // The postman is passed as serialized bytes. The selector values below are cast
                // and read directly, so the scheme, year, period, scenario and model fields must
                // all be set here.
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                formShowParameter.setCustomParam("schemeId", ((DynamicObject) this.getModel().getValue(CTL_CSLSCHEME)).getLong("id"));
                formShowParameter.setCustomParam("schemeNum", ((DynamicObject) this.getModel().getValue(CTL_CSLSCHEME)).getString(NUMBER));
                formShowParameter.setCustomParam("yearId", ((DynamicObject) this.getModel().getValue(STR_YEAR)).getLong("id"));
                formShowParameter.setCustomParam("periodId", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).getLong("id"));
                formShowParameter.setCustomParam("yearNum", ((DynamicObject) this.getModel().getValue(STR_YEAR)).get(NUMBER));
                formShowParameter.setCustomParam("periodNum", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).get(NUMBER));
                formShowParameter.setCustomParam("scenarioId", ((DynamicObject) this.getModel().getValue(STR_SCENE)).getLong("id"));
                formShowParameter.setCustomParam("model", ((DynamicObject) this.getModel().getValue(STR_MODEL)).getLong("id"));
                // The entity number and name are read from the first template. sortTemplates keys
                // the groups by entity id, so each template in a group has the same entity.
                DynamicObject[] array = templates.toArray(new DynamicObject[0]);
                formShowParameter.setCustomParam("entityNumber", array[0].getString("entity.number"));
                formShowParameter.setCustomParam("entityName", array[0].getString("entity.name"));
                // Without a parent view, the tab is opened from this list. Otherwise it is opened
                // in the parent view with its page and form ids, and the action is sent to that
                // view.
                if(parentView == null){
                    XkMergeUtils.setNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
                    this.getView().showForm(formShowParameter);
                }else{
                    XkMergeUtils.setNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }

            }
        }
    }

    private String getOpenFormCaption(AbstractReportPostman pm) {
        // Loads the organisation identified by the postman's sort-view key from the entity type of
        // its tab sort. It passes a one-item collection through filterOrgsByMergeStruct for the
        // model, scenario, year number and period, then returns the name read from that same
        // object.
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(),
                "name,id,number", new QFilter[] { new QFilter("id", "=", pm.getSortViewPK()) });
        // 根据组织、年、期间、情景获取组织版本
        DynamicObject year = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject period = (DynamicObject) getModel().getValue(STR_PERIOD);
        DynamicObject scenario = (DynamicObject) getModel().getValue(STR_SCENE);
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);

        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), scenario.getLong("id"),
                year.getString(NUMBER), period.getLong("id"));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dys);
        return entity.getString("name");
    }

    /**
     * Builds the page id as prefix, then entity or template key (following isSortByEntity), then
     * this list's page id, then the dimension suffix. The same organisation opened with another
     * period therefore gets a new tab, while an identical combination finds the existing tab in
     * handleOpenFinTemplate.
     */
    private String getMenuPageId(AbstractReportPostman pm) {
        return this.getMenuPagePrefix() + ((pm.isSortByEntity()) ? pm.getEntityPK(null) : pm.getTemplatePK(null))
                + this.getView().getPageId() + this.isolationByPageFilterInfo(pm);
    }

    /**
     * 根据情景、年、期间、币别生成页面隔离信息
     * 
     * @param pm 报表推手，内含页签动态因子信息
     * @return 生成的隔离信息
     */
    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        // Joins the scenario, year, period and currency member numbers from the postman's keys
        // with '-'. Example: members SC, FY, P1 and EC give "SC-FY-P1-EC".
        String modelNum = ((DynamicObject) this.getModel().getValue(STR_MODEL)).getString(NUMBER);
        List<String> otherDim = Lists.newArrayList(
            MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
            MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
            MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
            MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber()
        );
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        return PREFIX_ENT;
    }

    /**
     * 根据组织-编号，建立TreeMultimap对象<br>
     * 1.按组织id排序<br>
     * 2.同一组织下按模板编号排序<br>
     * 
     * @param templates 选择的模板
     * @return 编号有序组织集合
     */
    private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
        if (templates.isEmpty()) {
            return null;
        }

        // 根据编号优先排序
        Comparator<DynamicObject> cp = (d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number"));
        // 根据组织优先排序
        TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
        templates.forEach(e -> {
            if (e.getString("template.number") != null) {
                multiMap.put(e.getLong("entity.id"), e);
            }
        });
        if (multiMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该模板已删除，请刷新页面后重试。",
                    "WorkPaperListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            return null;
        }
        return multiMap;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        // Refresh rebuilds the tree before reloading the list, so the focused org is set again
        // before the list filter reads it.
        case BTN_REFRESH:
            this.refreshTree(null);
            this.refreshBillList(false);
            break;
        case BTN_BATCHEXPORT:
            this.showMultiBatchExportView(itemKey);
            break;
        case "btn_number":
        case "btn_name":
        case "btn_simple":
        case "btn_numname":
        case "btn_numsimple":
            // All five display buttons share this path: the enum is chosen by button key, saved as
            // the user's choice for this model and app, applied to the tree, and logged with its
            // display text.
            DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(itemKey);
            WorkPaperUtil.saveUserSelect(getModelId(), displayTypeEnum, ModelUtil.queryApp(getView()));
            WorkPaperUtil.updateOrgDisplay(getView(), displayTypeEnum);
            writeMultiLangLog(
                    OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ORGDISPLAY.getMultiLangEnumBridge(), "Org Display Format"),
                    new OPDescMultiLangEnumBridge("%s，设置成功。", "WorkPaperListPlugin_16", FI_BCM_FORMPLUGIN, displayTypeEnum.getText()));
            break;
        case "btn_saveversion":
            this.showSaveVersion();
            break;
        default:
            break;
        }
    }

    /**
     * Opens the bcm_workpaperversion dialog for the selected templates. It returns silently if the
     * org or any of the five selectors is empty, or if no template is selected. The combine map
     * links each dimension number to the selected member's number, and the snapshot context
     * carries these together with the template ids and org id.
     */
    private void showSaveVersion(){
        DynamicObject orgDy = this.getSelectedEntity();
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject fyearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);
        DynamicObject currencyDy = (DynamicObject) this.getModel().getValue(CURRENCY);
        if (null == modelDy || null == scenarioDy || null == fyearDy || null == periodDy || null == orgDy || null == currencyDy) {
            return;
        }
        DynamicObject[] seltemps = this.getSelectTemplates();
        if (seltemps == null || seltemps.length == 0) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, String> combine = new HashMap<>(16);
        combine.put(DimTypesEnum.ENTITY.getNumber(), orgDy.getString("number"));
        combine.put(DimTypesEnum.SCENARIO.getNumber(), scenarioDy.getString("number"));
        combine.put(DimTypesEnum.YEAR.getNumber(), fyearDy.getString("number"));
        combine.put(DimTypesEnum.PERIOD.getNumber(), periodDy.getString("number"));
        combine.put(DimTypesEnum.CURRENCY.getNumber(), currencyDy.getString("number"));
        List<Long> ids = Arrays.stream(seltemps).map(t -> t.getLong("template.id")).collect(Collectors.toList());
        WorkPaperSnapshotService.WSnapshotContext context = new WorkPaperSnapshotService.WSnapshotContext(this.getModelId(),
            scenarioDy.getString("number"), fyearDy.getString("number"), periodDy.getString("number"),
            currencyDy.getString("number"), orgDy.getLong("id"), ids, combine);
        context.setFromlistView(true);
        formShowParameter.setFormId("bcm_workpaperversion");
        formShowParameter.setCustomParam("wsnapshotcontext", toByteSerialized(context));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        // The close callback is registered under the form id bcm_workpaperversion.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_workpaperversion"));
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    /**
     * The scenario is mandatory and throws when it is missing. Missing year, period, currency or
     * scheme are passed as 0. itemClick passes btn_batchexport, so the export form is opened from
     * there; btn_batchprint would open the print form.
     */
    public void showMultiBatchExportView(String key) {
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD); // 期间
        DynamicObject cyDy = (DynamicObject) this.getModel().getValue(CURRENCY); // 币别
        DynamicObject cslSchemDy = (DynamicObject) this.getModel().getValue(CTL_CSLSCHEME); // 折算方案
        // 选择情景
        if (null == sceneDy) {
            throw new KDBizException(ResManager.loadKDString("请选择情景", "WorkPaperListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        FormShowParameter fm = new FormShowParameter();
        fm.setParentFormId(this.getView().getFormShowParameter().getFormId());
        if ("btn_batchprint".equals(key)) {
            fm.setFormId("bcm_reportlistmultiprint");
        } else {
            fm.setFormId("bcm_reportlistmultiexport");
        }

        // 选择模型
        fm.setCustomParam(MODEL_CACHE_KEY, getModelId());
        // 情景
        fm.setCustomParam(STR_SCENE, sceneDy.getLong("id"));

        // 年
        fm.setCustomParam(STR_YEAR, yearDy == null ? 0 : yearDy.getLong("id"));
        // 期间
        fm.setCustomParam(STR_PERIOD, periodDy == null ? 0 : periodDy.getLong("id"));

        // 币别
        fm.setCustomParam(CURRENCY, cyDy == null ? 0 : cyDy.getLong("id"));

        // 折算方案
        fm.setCustomParam(CTL_CSLSCHEME, cslSchemDy == null ? 0 : cslSchemDy.getLong("id"));

        // 选择组织
        DynamicObject orgDy = this.getSelectedEntity();

        // 选择模板
        DynamicObject[] temps = this.getSelectTemplates();
        // When no template ids are available, the single value 0 is passed instead of an empty
        // array.
        if (temps == null) {
            fm.setCustomParam("selecttemplate", new Long[] { 0l });
        } else {
            Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "template.id");
            fm.setCustomParam("selecttemplate", (ids == null || ids.length == 0 ? new Long[] { 0l } : ids));
        }

        // A missing org, or the member numbered "Entity", throws. Only one concrete org id is
        // passed on, as a one-item array.
        if ((orgDy != null && orgDy.getString("number").equals("Entity")) || orgDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织。", "WorkPaperListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        Long[] ids = { orgDy.getLong("id") };
        fm.setCustomParam("org", ids);

        fm.setStatus(OperationStatus.EDIT);
        fm.setCustomParam("KEY_MODEL_NUMBER", this.getModelNumber());
        // isFromWorkPaper = "1" tells the opened form that the export was started from this
        // working-paper list.
        fm.setCustomParam("isFromWorkPaper", "1");// 传参 便于 获取当前是不是从工作底稿发起的批量打印或者导出操作
        fm.setParentPageId(this.getView().getPageId());
        fm.setCaption(ResManager.loadKDString("工作底稿-批量导出", "WorkPaperListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), fm);
        this.getView().showForm(fm);
    }

    private String getModelNumber() {
        return MemberReader.findModelNumberById(this.getModelId());
    }

    private DynamicObject getSelectedEntity() {
        // A missing focused org id makes this load id 0 from bcm_entitymembertree.
        String orgId = this.getPageCache().get(ENTITYSELECTED_NODE_ID);
        return BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L),
                "bcm_entitymembertree");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // An empty node id, or an org the user has no permission for, empties the list without a
        // reload, so rows from the previous org are not left visible.
        String selectedNodeId = (String) event.getNodeId();
        if (selectedNodeId.isEmpty()) {
            this.refreshBillList(true);
            return;
        }

        if (this.checkOrgMemberIsNoPerm(selectedNodeId)) {
            this.refreshBillList(true);
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                    "WorkPaperListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> selectnodes = new ArrayList<>();
        if (this.getPageCache().get(SELECTORGS) != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
        }
        // Removing and then adding the id keeps the history free of duplicates, ordered by
        // recency. Example: [A, B, C] and a click on B gives [A, C, B], and B is what
        // findCacheNode restores.
        selectnodes.remove(selectedNodeId);
        selectnodes.add(selectedNodeId);
        this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectedNodeId);
        // 设置缓存组织
        UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectedNodeId);
        // The reload calls setFilter, and through it getTemplateIds, which reads the focused org
        // id stored just above.
        this.refreshBillList(false);

    }

    /**
     * 刷新Bill方法
     * 
     * @param clearData:是否清空数据
     */
    private void refreshBillList(boolean clearData) {
        // Selection is always cleared. clearData empties the rows without a query, while refresh
        // reloads them through setFilter.
        if ("0".equals(this.getPageCache().get(CAN_REFRESH))) return;
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        billList.clearSelection();
        if (clearData) {
            billList.clearData();
        } else {
            billList.refresh();
        }
    }

    /**
     * Returns the ids of templates to show. It gives an empty list when any selector or the
     * focused org is missing. Enabled working-paper templates of the model are mapped by
     * getRightTplIdByVersioned for the chosen year and period, and the mapped ids are loaded as
     * template models. Each model is then kept only if every dimension is in its range and, for EC
     * currency, the org's own currency is in range.
     */
    private List<Long> getTemplateIds() {
        List<Long> templateIds = new ArrayList<>(16);
        HashMap<String, Long> f7IdMap = this.getF7id(null);
        if (f7IdMap == null) {
            return templateIds;
        }
        Long modelId = f7IdMap.get(MODEL_F7ID);
        QFilter modelFilter = new QFilter(STR_MODEL, "=", modelId);

        String selectedNodeId = this.getPageCache().get(ENTITYSELECTED_NODE_ID);
        if (selectedNodeId == null) {
            return templateIds;
        }
        // 过滤维度
        Long orgid = Long.parseLong(selectedNodeId);
        // 判断币别是否为本位币，如果是，则过滤维度时不用过滤币别
        DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue(CURRENCY);
        // getF7id has already returned null when the currency was empty, so the field is set here.
        boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString(NUMBER)) ? true : false;

        List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair(STR_SCENE, "bcm_scenemembertree"),
                Pair.onePair(STR_YEAR, "bcm_fymembertree"), Pair.onePair(STR_PERIOD, "bcm_periodmembertree"));
        // With EC, the selected currency member is not range-checked; doByCurrency instead checks
        // the org's actual currency. Any other currency is checked like the other dimensions.
        if (!isEcCurrency) {
            dimensionPairList.add(Pair.onePair(CURRENCY, "bcm_currencymembertree"));
        }
        // 工作底稿QFilter
        QFilter qFilter = new QFilter("templatetype", "in",
                TemplateTypeEnum.getWPTypes());
        qFilter.and("status", "=", TemplateModel.TplStatus.ENABLE.getStatuValue());
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_templateentity", "id",
                new QFilter[] { modelFilter, qFilter });
        // 获取启用的工作底稿模板id
        Set<Long> templateIdSet = new HashSet<>(16);
        col.forEach(e -> templateIdSet.add(e.getLong("id")));
        Map<Long, Long> paramSource2Rights = TemplateUtil.getRightTplIdByVersioned(modelId,
                f7IdMap.get(YEAR_F7ID), f7IdMap.get(PERIOD_F7ID), templateIdSet);
        templateIdSet.clear();
        // From here on only the mapped ids are used; the ids found by the query are dropped.
        templateIdSet.addAll(paramSource2Rights.values());
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(templateIdSet, modelId,
                false);
        // The model counts as new when its year dimension contains a member numbered CurrentYear.
        // That lets handleTemplateViewPageDim also accept the current-year and last-year, and
        // current-period and last-period members.
        boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel(NUMBER, NUMBER, "CurrentYear", "bcm_fymembertree", String.valueOf(modelId));
        for (TemplateModel templateModel : templateModelList) {
            long templateId = templateModel.getId();
            boolean flag = this.handleTemplateViewPageDim(dimensionPairList, templateModel, isNewModel);
            if (flag) {
                continue;
            }

            // 校验币别是否在当前模板范围内
            Map<String, Boolean> iscurrencyinner = new HashMap<>(16);

            boolean istrue = true;
            if (isEcCurrency) {
                istrue = this.doByCurrency(f7IdMap, orgid, templateModel, iscurrencyinner);
            }
            if (istrue) {
                templateIds.add(templateId);
            }
        }
        return templateIds;
    }

    /**
     * 刷新树
     * 
     * @param modelid:模型id
     */
    @SuppressWarnings("unchecked")
    private void refreshTree(Long modelid) {
        // Model and scheme must both be set to build a tree; otherwise the tree and the focused
        // org are cleared. An empty result also clears both and shows a tip. The first top-level
        // node is opened before initTree builds the view.
        if ("0".equals(this.getPageCache().get(CAN_REFRESH))) return;

        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(STR_MODEL);
            if (modelDynamicObject != null) {
                modelid = modelDynamicObject.getLong("id");
            }
        }
        if (modelid != null && this.getModel().getValue(CTL_CSLSCHEME) != null) {
            String showType = this.getPageCache().get(SHOWORGTYPE_CACHE);
            AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) this.initOrgTree(modelid.longValue(), showType, false, true);// 初始化树
            if (root == null || CollectionUtils.isEmpty(root.getChildren())) {
                TreeView tree = (TreeView) this.getControl(TREEVIEW_ENTITY);
                tree.deleteAllNodes();
                this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
                this.getView().showTipNotification(ResManager.loadKDString("没有有权限的组织。",
                        "WorkPaperListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            TreeBuilder.setOpen(root.getChildren().get(0));
            this.initTree(root);
        } else {
            TreeView tree = (TreeView) this.getControl(TREEVIEW_ENTITY);
            tree.deleteAllNodes();
            this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A model change clears the org history and the focused org first, so findCacheNode falls
        // back to the user's saved selection in the new model. The display format falls back to
        // NUMBERANDNAME when the model is cleared.
        if (STR_MODEL.equals(propertyName)) {
            this.getPageCache().remove(SELECTORGS);
            this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
            DynamicObject newValue = (DynamicObject) (e.getChangeSet()[0].getNewValue());
            this.propertyChangedModelUse(new ArrayList<>(dimKeys));// 联动处理
            DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
            if (newValue != null) {
                // Outside EPM, the model's default scheme is set and the scheme field redrawn
                // before the tree is built, because refreshTree needs a scheme.
                if (!isEPM()) {
                    // 设置默认折算方案
                    CslSchemeUtils.setDefaultCslSchemeValue(newValue.getString("id"), true, this.getView());
                    this.getView().updateView(CTL_CSLSCHEME);
                }
                // 刷新树
                TreeView tree = (TreeView) this.getControl(TREEVIEW_ENTITY);
                tree.deleteAllNodes();// 还原
                this.refreshTree(newValue.getLong("id"));
                displayTypeEnum = WorkPaperUtil.getOrgDisplayFromUserSelect(ModelUtil.queryApp(getView()), newValue.getLong("id"));
            }
            this.refreshBillList(false);
            WorkPaperUtil.updateOrgDisplay(getView(), displayTypeEnum);
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) (e.getChangeSet()[0].getNewValue());
            // A false result from the shared dimension handling stops the processing here without
            // a reload.
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if (!isSureReturn) {
                return;
            }

            // Only year and period changes rebuild the tree, and only when model, year and period
            // are all set. Scenario and currency changes only reload the list.
            if (STR_YEAR.equals(propertyName) || STR_PERIOD.equals(propertyName)) {
                if (getModel().getValue(STR_MODEL) != null && getModel().getValue(STR_YEAR) != null
                        && getModel().getValue(STR_PERIOD) != null) {
                    this.refreshTree(null);
                }
            }

            this.refreshBillList(false);
        } else if (CTL_CSLSCHEME.equals(propertyName)) {
            // 刷新树
            DynamicObject newValue = (DynamicObject) (e.getChangeSet()[0].getNewValue());
            // A scheme change saves the choice, clears the org history, the focused org and the
            // saved user entity, and then rebuilds the tree, which falls back to the first org.
            saveUserChangedCslscheme(newValue);
            this.getPageCache().remove(SELECTORGS);
            this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), null);// 重置entity
            this.refreshTree(null);
            this.refreshBillList(false);
        } else if (SHOWORGTYPE_CACHE.equals(propertyName)) {
            // The new show type is cached before refreshTree, which reads it from the page cache.
            String showType = (String) this.getModel().getValue(SHOWORGTYPE_CACHE);
            this.getPageCache().put(SHOWORGTYPE_CACHE, showType);
            this.refreshTree(null);
        }
    }

    @SDKMark
    public void refresh(long cslSchemeId, long sceneId, long yearId, long periodId, long currencyId) {
        try {
            this.getPageCache().put(CAN_REFRESH, "0");
            this.getModel().setValue(CTL_CSLSCHEME, cslSchemeId);
            this.getModel().setValue(STR_SCENE, sceneId);
            this.getModel().setValue(STR_YEAR, yearId);
            this.getModel().setValue(STR_PERIOD, periodId);
            this.getModel().setValue(CURRENCY, currencyId);
            this.getPageCache().put(CAN_REFRESH, "1");
            this.refreshTree(null);
            this.refreshBillList(false);
        }catch (Exception e) {
			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			throw e;
		}finally {
			this.getPageCache().put(CAN_REFRESH, "1");
		}
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // For the entity.name column, each row's shown value is replaced with the text of the node
        // focused in the tree, so the column follows the tree's display format.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            Map<String, Object> orgNode = ((TreeView) this.getControl(TREEVIEW_ENTITY)).getTreeState().getFocusNode();
            if ("entity.name".equals(key) && orgNode != null) {
                e.setFormatValue(orgNode.get("text"));
            }
        }
    }

    /**
     * Outside EPM the root is hidden. Once built, the node chosen by findCacheNode is focused and
     * stored as the focused org, the ancestors of every node in the history are expanded, and the
     * tree model is cached for search. Old search results are removed because they refer to the
     * previous tree.
     */
    private void initTree(AbstractTreeNode<Object> root) {

        TreeView tree = (TreeView) this.getControl(TREEVIEW_ENTITY);
        if (!isEPM()) {
            tree.setRootVisible(false);// 不显示根节点
        }
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            if (kd.bos.orm.util.CollectionUtils.isEmpty(root.getChildren())) {
                return;
            }
            TreeNode selectnode = findCacheNode(root, treemodel);
            tree.focusNode(selectnode);
            this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());
            // 展开树
            this.expandAllSelected(treemodel, tree);
            treemodel.ache2page(this.getPageCache(), CACHE_TREEORG);
            this.getPageCache().remove(ROWLLIST);
        }
    }

    /**
     * The default comes from the user's saved org. The last history entry overrides it; without a
     * history, the default becomes the only history entry, even when null. A null or root id picks
     * the first child outside EPM, or the root in EPM.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root, TreeModel<AbstractTreeNode<Object>> treemodel) {
        String selectnode = null;
        selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
        if (this.getPageCache().get(SELECTORGS) != null) {
            @SuppressWarnings("unchecked")
            List<String> selects = (List<String>) ObjectSerialUtil
                    .deSerializedBytes(this.getPageCache().get(SELECTORGS));
            // 取列表最后一个节点选中
            selectnode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>();
            selectnodes.add(selectnode);
            this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        }
        if (selectnode == null || selectnode.equals(root.getId())) {// 没有缓存的选中节点时，选中第一个节点
            if (!isEPM()) {
                return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
            }
            return new TreeNode("0", root.getId(), root.getName());
        }

        // 按层查找缓存的选中节点
        Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            if (node.getId().equals(selectnode)) {
                return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
            }
            List<ITreeNode<Object>> children = node.getChildren();
            if (children.size() == 0)
                continue;
            // 子节点入队
            for (ITreeNode<Object> child : children) {
                queue.add(child);
            }
        }
        if (!isEPM()) {
            return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
        }
        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * For each history id found in the tree, other than the root, every ancestor below the root is
     * expanded. Example: root R > A > B > C with C in the history expands B, then A, and stops at
     * R.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        if (this.getPageCache().get(SELECTORGS) != null) {
            @SuppressWarnings("unchecked")
            List<String> selects = (List<String>) ObjectSerialUtil
                    .deSerializedBytes(this.getPageCache().get(SELECTORGS));
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
            for (String nodeid : selects) {
                OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
                if (node == null || node.getId().equals(root.getId()))
                    continue;
                String parentid = node.getParent().getId();
                while (!parentid.equals(root.getId())) {
                    treeView.expand(parentid);
                    node = (OrgTreeNode) node.getParent();
                    parentid = node.getParent().getId();
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Moves through the ROWLLIST matches, using LFOCUS as the index. Before at index 0 and
        // next at the last index show a tip. Example: matches [11, 12, 13] with LFOCUS "1" and
        // next gives index 2, so node 13 is focused, clicked and has its ancestors expanded.
        if (SEARCH_BEFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            TreeView treeView = (TreeView) this.getControl(TREEVIEW_ENTITY);
            TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            String rowcache = this.getPageCache().get(ROWLLIST);
            int rowCount = 0;
            String count = this.getPageCache().get(LFOCUS);
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }

            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
                        "WorkPaperListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);// 获取搜索到的所有行号

            if (SEARCH_BEFORE.equals(key)) {
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                            "WorkPaperListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                rowCount--;
            } else if (SEARCH_NEXT.equals(key)) {
                if (rowList.size() - 1 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                            "WorkPaperListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                rowCount++;
            }
            String focusnode = String.valueOf(rowList.get(rowCount));
            this.getPageCache().put(LFOCUS, String.valueOf(rowCount));
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();

            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            // Expands upward from the parent until a node with no parent is reached, so the
            // focused node is visible.
            while (parentId != null) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    return;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Long> getF7id(HashMap<String, Long> F7idMap) {
        if (F7idMap != null) {
            return F7idMap;
        }
        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(STR_MODEL);
        DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue(STR_PERIOD);
        DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue(CURRENCY);
        if (modelDynamicObject == null || scenarioDynamicObject == null || fyearDynamicObject == null
                || periodDynamicObject == null || currencyDynamicObject == null) {
            return null;
        }
        HashMap<String, Long> map = new HashMap<>(9);
        map.put(MODEL_F7ID, modelDynamicObject.getLong("id"));
        map.put(SCENE_F7ID, scenarioDynamicObject.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        map.put(YEAR_F7ID, fyearDynamicObject.getLong("id"));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        map.put(PERIOD_F7ID, periodDynamicObject.getLong("id"));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        map.put(CURRENCY_F7ID, currencyDynamicObject.getLong("id"));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
        return map;
    }

    /**
     * Matches every node below the root whose name contains the text, ignoring case, in the order
     * seekAllChildrenIf returns them. The ids go to ROWLLIST as JSON and LFOCUS is reset to 0. The
     * first match is focused, clicked and its ancestors expanded. No cached tree, or no match,
     * shows "no data".
     */
    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView = (TreeView) this.getControl(TREEVIEW_ENTITY);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(),
                CACHE_TREEORG);
        if (null == treeModel) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "WorkPaperListPlugin_15",
                    FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        ITreeNode<Object> root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }

        if (list.size() > 0) {
            this.getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
            this.getPageCache().put(LFOCUS, "0");
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();

            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            while (parentId != null) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    return;
                }
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
            return;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("暂无相关数据。", "WorkPaperListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    @SuppressWarnings("unchecked")
    private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel, boolean isNewModel) {
        for (int i = 0; i < dimensionPairList.size(); i++) {
            String f7Key = dimensionPairList.get(i).p1;
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(f7Key);
            boolean isInnerRange;
            if(isNewModel && f7Key.equals("year")){
                isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                        dynamicObject.getLong("id"));
                if(!isInnerRange){
                    // 表样方案支持当年、上年
                    isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId()))
                        || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));
                }
            }else if(isNewModel && f7Key.equals("period")){
                isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                        dynamicObject.getLong("id"));
                if(!isInnerRange){
                    // 表样方案支持当期间、上期间
                    isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId()))
                        || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
                }
            }else{
                isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                        dynamicObject.getLong("id"));
            }
            if (!isInnerRange) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Object getIdByNumber(String entity,String number,Long modelId) {
        DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                new QFilter[] { new QFilter(NUMBER, "=", number),
                        new QFilter("model", "=", modelId) });
        return at.getLong("id");
    }

    /**
     * Memo from org id to that org's currency member. It is keyed only by org id and its entries
     * last as long as this plugin instance.
     */
    private Map<Long, DynamicObject> currencyDynaObjmap = new HashMap<>();

    // 判断币别
    @SuppressWarnings("unchecked")
    private Boolean doByCurrency(HashMap<String, Long> F7idMap, Long entityId, TemplateModel templatemodel,
            Map<String, Boolean> iscurrencyinner) {
        DynamicObject currencyDynaObj = currencyDynaObjmap.get(entityId);// 缓存
        if (currencyDynaObj == null) {
            DynamicObject orgDyn = OrgCurrencyServiceHelper.getOrgModelAndCurrency(entityId, F7idMap.get(YEAR_F7ID),
                    F7idMap.get(PERIOD_F7ID));
            QFilter filter3 = new QFilter(NUMBER, "=", orgDyn.getString("currency.number"));
            QFilter filter4 = new QFilter("model", "=", F7idMap.get(MODEL_F7ID));
            Map<Object, DynamicObject> currencyDynaObj_temp = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree",
                    "id,number", new QFilter[] { filter3, filter4 });
            for (Map.Entry<Object, DynamicObject> entry : currencyDynaObj_temp.entrySet()) {
                currencyDynaObj = entry.getValue();
            }
            currencyDynaObjmap.put(entityId, currencyDynaObj);
        }
        if (currencyDynaObj == null) {
            return false;
        }

        String currencyNum = currencyDynaObj.getString(NUMBER);
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);// 缓存
        if (isCurrencyInTemplateInnerRange == null) {// 缓存中没有该判断值
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel,
                currencyDynaObj.getLong("id"));
            iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }

    /**
     * 获取选中模板
     *
     */
    private DynamicObject[] getSelectTemplates() {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] templates = BusinessDataServiceHelper.load(ids, billList.getEntityType());
        long orgId = LongUtil.toLong(this.getPageCache().get(ENTITYSELECTED_NODE_ID));
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");

        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(STR_MODEL);
        DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue(STR_PERIOD);
        DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue(CURRENCY);

        List<DynamicObject> reportLists = new ArrayList<>(16);
        for (DynamicObject template : templates) {
            DynamicObject reportList = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
            reportList.set("id", GlobalIdUtil.genGlobalLongId());
            reportList.set("template", template);
            reportList.set("report", null);
            reportList.set("entity", org);
            reportList.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
            reportList.set("model", modelDynamicObject);
            reportList.set("scene", scenarioDynamicObject);
            reportList.set("fyear", fyearDynamicObject);
            reportList.set("period", periodDynamicObject);
            reportList.set("currency", currencyDynamicObject);
            reportLists.add(reportList);
        }

        return reportLists.toArray(new DynamicObject[0]);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The filter column and the filter-container F7 share the catalog filters from getFilters.
        super.filterColumnSetFilter(args);
        args.setCustomQFilters(this.getFilters());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        args.setCustomQFilters(this.getFilters());
    }

    /**
     * 构造模板目录过滤
     * 
     * @return 模板目录过滤
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> getFilters() {
        // Limits catalog choices to leaf entries of the current model that are not of catalog
        // type, and drops the two catalog numbers of the adjust and rule working-paper catalogs.
        List<QFilter> result = new ArrayList<>();
        QFilter filter = new QFilter(STR_MODEL, "=", getModelId());// 模型过滤
        filter.and("isleaf", "=", true);
      filter.and("catalogtype", "!=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());// 排除模板目录类型
        QFilter fhide = new QFilter("number", "not in", Lists.newArrayList(TemplateCatalogEnum.ADJUST_WP.getNumber(), TemplateCatalogEnum.RULE_WP.getNumber()));// 过滤隐藏目录
        result.add(filter);
        result.add(fhide);
        return result;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows are limited to the model and to the ids from getTemplateIds, which is recomputed on
        // every list load. When the model is empty, model id 0 is used.
        List<Long> templateIds = this.getTemplateIds(); // 该过滤条件受其他因素影响
        // 过滤模型下所有的工作底稿
        DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
        long modelId =  modelDynamicObject != null? modelDynamicObject.getLong("id") : 0;
        QFilter qFilter = new QFilter("model", "=", modelId).and("id", "in", templateIds);
        e.getQFilters().add(qFilter);
        // 过滤默认模板权限
        if (!MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(modelId))){
            QFilter filter = getPermClassFilter(modelId);
            if (filter != null)
                e.getQFilters().add(filter);
        }

        // Rows are sorted by sequence unless an order is already set.
        if(StringUtils.isEmpty(e.getOrderBy())){
            e.setOrderBy("sequence");
        }
    }

    /**
     * Returns null when there are no ids to exclude, so setFilter adds no extra filter.
     */
    private QFilter getPermClassFilter(long modelId){
        QFilter qFilter = null;
        Set<Long> noPermTemIds = getNoPermTemId(modelId, getUserId());
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(noPermTemIds)) {
            qFilter = new QFilter("id", "not in", noPermTemIds);
        }
        return qFilter;
    }

}
