/*
 * Base class for the consolidation app's list and F7 plugins: it wires toolbar and button clicks
 * through proxy listeners into a permission check, and builds single-member F7 controls on demand
 * from a dimension-key map kept in the page cache. It also copies the user's saved selection of
 * model and dimension members into the form's fields. The page cache key KEY_MODEL_ID holds the
 * current model id and is shared by refreshBillByUserSelect, propertyChangedModelUse and
 * validator. When proxy mode is on, getPageCache swaps in a proxy cache that is flushed by
 * pushCache or destory. When a global switch is on, setView wraps the view so buttons without
 * model permission stay hidden.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.model.ModelList;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Many helpers called here, such as getModelId, isCM, bcmInit, hideATAndCT, doCheckUnionPerm and
 * savetUserSelectWhenOtherChange, are not defined in the class and come from the implemented
 * interfaces, so subclasses get them through this base.
 */
@SDKMark
public abstract class AbstractBaseListPlugin extends AbstractListPlugin implements IOperationLog, BeforeF7SelectListener, BCMBaseFunction,
    IWatchableClickPlugin,IWatchableItemClickPlugin, ISupportPageCacheProxy {

    /**
     * Page cache key for a serialized map from a page F7 key to the dimension key it stands for;
     * onGetControl reads it to translate a requested key before it builds or reuses a control.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Static and shared by every instance and subclass, so log lines from all list plugins go
     * through the same watch logger.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    /** The same watch logger under the name some list plugins use. */
    protected static WatchLogger watchlogger = log;
	// 存放f7控件的缓存容器
	protected Map<String, Control> cacheControls = new CaseInsensitiveMap();
    // 是否用当前用户选择来初始化F7
    protected boolean isInitF7BySelected = true;

    /**
     * Page cache key under which cacheTree stores the serialized number-to-name map of the root
     * tree nodes.
     */
    protected static final String TREE_CACHE_MAP = "treeCacheMap";

    /**
     * Lazily built proxy page cache that getPageCache returns while proxy mode is on; it stays
     * null until the first call in that mode.
     */
    private IPageCache pageCacheProxy = null;

    /**
     * Holder of the proxy cache, which offers pushCache, the original page cache and a monitor
     * dump; it is non-null only after getPageCache has built or found the proxy, and
     * forcePushCache and destory do nothing without it.
     */
    private IPageCacheProxy.PageCacheProxy proxy;
    /**
     * Entity ids whose cslscheme F7 is not narrowed by scenario in beforeF7Select.
     */
    private static Set<String> excludeView = Sets.newHashSet("bcm_invrelation_set");

    /**
     * Field keys shared by subclasses; each constant's value is the same as its name.
     */
    protected static final String scenario = "scenario";
    protected static final String year = "year";
    protected static final String period = "period";
    protected static final String model = "model";
    protected static final String cslscheme = "cslscheme";
    protected static final String entity = "entity";

    /**
     * Calls super first, then sets up the tenant cache through bcmInit, then stores the app id in
     * the thread cache. When the view is null, the Optional chain skips writing the flag that
     * stops row data from being overwritten by member number.
     */
    @Override
    @SdkDeprecated
    public void initialize() {
        super.initialize();
        // 获取租户缓存
        bcmInit();
        // 缓存appId，兼容异步情况获取appId失败问题
        ThreadCacheUtil.putCurrentAppId(getView());

        // 初始化操作成员编码不覆盖
        Optional.ofNullable(getView()).map(IFormView::getPageCache).ifPresent(pageCache->
                pageCache.put("BOS.setRowDataByNumberDisable", "true"));

    }

    /**
     * Runs after super, so any provider that super placed on args is replaced by a
     * LangListDataProvider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LangListDataProvider());
    }

    /**
     * Overrides nothing, so lists load exactly as they would with a plain ListDataProvider.
     */
    public static class LangListDataProvider extends ListDataProvider {

    }

    /**
     * 注册事件监听
     * @param e
     */
    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        // The toolbar goes through addItemClickListeners, which wraps this plugin in
        // PluginItemClickProxy, so toolbar clicks reach itemClick and then checkPerm. The model F7
        // and, for single-F7 forms, the currency F7 get this plugin as before-select listener so
        // that beforeF7Select can add its filters.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BasedataEdit basedataEdit = (BasedataEdit)getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if (isSingleF7() && getControl("currency") instanceof BasedataEdit) {
            basedataEdit = (BasedataEdit)getControl("currency");
            if (basedataEdit != null)
                basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 增加列表视图的过滤条件,有时为增加单据视图的过滤条件
     * 例如：增加方案、组织、币种等字段过滤
     * @param e
     */
    @Override
    @SdkDeprecated
    public void setFilter(SetFilterEvent e) {
        // Only forwards to super; subclasses add their scheme, organization or currency filters by
        // overriding.
        super.setFilter(e);
    }

    /**
     * 获取页面分组id，不存在时生成并缓存
     * @return
     */
    protected String gainGroupId() {
        // Lookup runs in two tiers: the thread cache under "groupid" first, then the page cache
        // under "groupId". A new UUID with dashes removed, 32 hex characters, is made and stored
        // only when both are empty, so the id stays stable for the page across requests.
        return ThreadCache.get("groupid", () -> {
            String groupId = getPageCache().get("groupId");
            if (StringUtil.isEmptyString(groupId)) {
                groupId = UUID.randomUUID().toString().replaceAll("-", "");
                getPageCache().put("groupId", groupId);
            }
            return groupId;
        });
    }

    /**
     * 是否关联维度为单成员
     * @return
     */
    public  boolean isSingleF7(){return false;}

    /**
     * 获取模型字段key值
     * @return
     */
    public String getModelSign() {
        // Subclasses override this to name their model F7 field; registerListener, beforeF7Select
        // and beforeCreateListColumns all look the control up by this key.
        return "model";
    }

    /**
     * 创建行之后
     * @param e
     */
    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    @SdkDeprecated
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }


    /**
     * 绑定数据后设置板块显隐、审计跟踪和变动类型显隐以及按钮显隐
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The order matters: the scheme visibility is set first, the audit trail and change type
        // trees are hidden or shown only when a model is chosen (a model id of 0 means none), and
        // then F7 disabling and no-permission button hiding run last over the bound state.
        super.afterBindData(e);
        setCSLScheme(e);
        if (getModelId() != 0) {
            hideATAndCT(getView(), "bcm_audittrialmembertree", isExistAuditTrailDimension());
            hideATAndCT(getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
        }
        setF7Disable();
        hideNoModelPermButton();
    }


    /**
     * 设置列表/树形列表之间板块的是否展示判断展示样式
     *
     * @param e afterBindData或beforeBindData的监听器
     */
    public void setCSLScheme(EventObject e) {
        // The entity id comes from the event source: a BillList gives its entity id, an IListView
        // its bill form id, an IFormView its entity id, and any other source leaves it empty.
        // Visibility is decided only for CM or RPT apps whose view has a cslscheme control. For
        // example, on bcm_singlemember with entity bcm_accountmembertree the scheme is hidden even
        // for a group consolidation model.
        String entity = "";
        boolean isTrue = true;
        boolean isFalse = false;
        if (e.getSource() instanceof BillList) {
            entity = ((BillList) e.getSource()).getEntityId();
        } else if (e.getSource() instanceof IListView) {
            entity = ((IListView) e.getSource()).getBillFormId();
        } else if (e.getSource() instanceof IFormView) {
            entity = ((IFormView) e.getSource()).getEntityId();
        }
        // 如果板块f7存在
        if ((isCM() || isRPT()) && getView().getControl("cslscheme") != null) {
            String formId = getView().getFormShowParameter().getFormId();

            // Single-member pickers show the scheme only for the scheme or entity member trees,
            // and then only when opened from the guide page or under a CM model.
            if (formId.equals("bcm_singlemember") || formId.equals("bcm_singlemember_root") || formId.equals("bcm_singlemember_rate")) {
                if (("bcm_cslscheme".equals(entity) )|| "bcm_entitymembertree".equals(entity)) {
                    if(GuidePageUtils.isFromGuide(getView()) || isCMModel()){
                        getView().setVisible(isTrue,"cslscheme");
                    }else{
                        getView().setVisible(isFalse,"cslscheme");
                    }
                }else{
                    getView().setVisible(isFalse,"cslscheme");
                }
            }else{
                // 非单成员页面，从引导页进入或集团合并模型时展示板块
                if(GuidePageUtils.isFromGuide(getView()) || isCMModel()){
                    getView().setVisible(isTrue,"cslscheme");
                }else{
                    getView().setVisible(isFalse,"cslscheme");
                }
            }
        }
    }

    /**
     * 工具栏按钮点击事件
     * @param evt
     */
    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        // The item key is passed on as the operation key, so each toolbar item is checked against
        // the permission item map before subclass handling that runs after super returns.
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        checkPerm(opKey);
    }

    @Override
    @SdkDeprecated
    public void click(EventObject evt) {
        // The event source is assumed to be a Control; its key is the operation key for the
        // permission lookup.
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        checkPerm(opkey);
    }

    /**
     * A null result from getPerm means the operation has no mapped permission item and passes
     * without a check. Otherwise the entity and permission item check runs first, and the unified
     * organization check gets the whole array.
     */
    public void checkPerm(String opkey) {
        String[] perm = getPerm(opkey);
        if (perm == null) {
            return;
        }
        this.doCheckPermission(perm[0], perm[1]);

        // 统一组织权限检查
        doCheckUnionPerm(perm);
    }

    /**
     * 获取操作对应权限点 字符串数组 长度为2 [0]单据号码 [1]权限点id
     * @param opkey
     * @return 权限点组
     */
    protected String[] getPerm(String opkey) {
        // The permission item map is keyed by form number, then by operation key, and its values
        // have the form "entity@permItem". For a list page the bill form id is tried first and the
        // mapped view entity id is the fallback. For example, a value "bcm_x@p1" splits into
        // ["bcm_x","p1"]; a value with no "@" gives one part and returns null.
        opkey = getPermOpKey(opkey);
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map;
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter)getView().getFormShowParameter();
            map = permitem.get(parameter.getBillFormId());
            if (map == null) {
                map = permitem.get(getPermEntity(getView().getEntityId()));
            }
        } else {
            map = permitem.get(getPermEntity(getView().getEntityId()));
        }

        if (map == null || map.get(opkey) == null) {
            return null;
        }
        String[] perm = map.get(opkey).split("@");
        if (perm.length < 2) {
            return null;
        }
        return perm;
    }

    /**
     * A model id of 0 means no model is selected; this throws for every plugin except ModelList.
     * The check then goes to the four-argument overload with the current model and app id.
     */
    protected void doCheckPermission(String entityNum, String permItemId) {
        long modelId = getModelId();
        if (Objects.equals(modelId,0L) && !(this instanceof ModelList)) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
        }
        doCheckPermission(entityNum,permItemId,modelId,getBizAppId());
    }

    /**
     * 双击事件
     * @param evt
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // After the default handling, a double-clicked row is checked against a fixed permission
        // item on the view's entity.
        super.listRowDoubleClick(evt);
        // 双击查看单据权限点
        this.doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // A hyperlink cell is checked the same way against its own fixed permission item on the
        // view's entity.
        super.billListHyperLinkClick(args);
        String entityId = this.getView().getEntityId();
        this.doCheckPermission(entityId, "47150e89000000ac");
    }

    /**
     * 当操作在权限缓存为映射的时候需要重新这个方法，完成转义 继承时操作改这里
     * @return 如果相同直接返回入参
     */
    public String getPermOpKey(String opKey) {
        // Identity by default; subclasses map an operation key to the key used in the permission
        // cache.
        return opKey;
    }

    /**
     * 当单据编号在权限缓存为映射的时候需要重新这个方法，完成转义 继承时根据实际情况改这里
     * @return 如果相同直接返回入参
     */
    public String getPermEntity(String entityId) {
        // Identity by default; subclasses map an entity id to the form number used in the
        // permission cache.
        return entityId;
    }

    /**
     * 删除树节点后的权限处理，默认不做处理
     * @param event 树节点移除事件
     */
    protected void delPerm4TreeNode(TreeNodeEvent event) {
    }

    /**
     * 设置维度下拉列表id
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        // Every key gets the same F7 type; a null list turns into an empty one, so the map
        // overload still runs with an empty map, and duplicate keys collapse into one entry.
        Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
        if (dimkeys == null)
            dimkeys = Lists.newArrayListWithExpectedSize(16);

        dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));
        initSingleMemberF7(f7map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The custom controls from getBcmControl are resolved first. Only keys in the cached
        // dimension-key map get a single-member F7. f7Key can be translated through the F7KEY2DIM
        // map to a dimension key, while pagekey keeps the key the platform asked for. Keys with no
        // translation build their F7 once and are then served from cacheControls.
        getBcmControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();
        if (getDimKeysFromCache().containsKey(f7Key)) {
            // 判断是哪种单成员F7
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                //获取缓存的转换
                f7Key2Dim = (Map<String, String>)deSerializedBytes(getPageCache().get(F7KEY2DIM));
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                // The select handler is built from all cached single-member keys at the moment of
                // selection, not only from this one, so the handle sees every dimension F7 on the
                // page.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(),
                        f7Key, pagekey,
                        ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev),
                        false, type);
                f7.setDisplayProp("name");
                // 个案扩展---集团单身F7自定义参数设置
                f7.setCustomData(getF7CustomData(f7Key));

                // Fuzzy search results are rows whose element 0 is the member id and whose element
                // 1 is the sorted display text. Rows are filtered by member permission, reshaped
                // for organizations on the entity key, and then sorted.
                f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {
                    @Override
                    public void handleData(BasedataFuzzySearchEvent searchEvent) {
                        List<Object> queryData = searchEvent.getQueryData();
                        // Users with root permission on the model skip the per-member filter; the
                        // account key always skips it.
                        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
                        if (!e.getKey().equals("account") && !isAdmin) {
                            SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(e.getKey());

                            // Member ids are read from element 0 of each row and checked in one
                            // batch for the dimension found by number in the current model; rows
                            // whose id comes back as having no permission are dropped.
                            List<Long> ids = queryData.stream()
                                    .map((data) -> ConvertUtil.convertObjToLong(((List) data).get(0)))
                                    .collect(Collectors.toList());
                            Set<Long> noPermIds = getPermService(getModelId())
                                    .matchNoPermMembers(getDimId(entityEnum.getNumber()),
                                            entityEnum.getMemberTreemodel(), ids);
                            queryData = queryData.stream()
                                    .filter(data -> !noPermIds.contains(ConvertUtil.convertObjToLong(((List) data).get(0))))
                                    .collect(Collectors.toList());
                        }
                        // The entity key runs the results through OrgUtils with the control's
                        // custom data, which onGetControl filled from getF7CustomData.
                        if (e.getKey().equals("entity")) {
                            queryData = OrgUtils.resetBasedataFuzzySearchResult2Org(getModelId(), ((BasedataEditSingleMemberF7) searchEvent.getSource()).getCustomData(), queryData);
                        }
                        searchEvent.setQueryData(queryData);
                        if (queryData != null && queryData.size() > 0) {
                            // Rows are ordered by element 1 when both are AbstractList; any other
                            // pair compares as equal, and because List.sort is stable those rows
                            // keep their order. For example ["2","Anhui"] sorts before
                            // ["1","Beijing"].
                            queryData.sort(new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    if (o1 instanceof AbstractList && o2 instanceof AbstractList) {
                                        AbstractList<String> o1temp = (AbstractList<String>)o1;
                                        AbstractList<String> o2temp = (AbstractList<String>)o2;
                                        return o1temp.get(1).compareTo(o2temp.get(1));
                                    }
                                    return 0;
                                }
                            });
                        }
                    }
                });
                // The new control serves this request and is cached under the page key for later
                // requests.
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }
        }
    }

    /**
     * Hook for custom data on the single-member F7; the default null leaves the control's custom
     * data unset.
     */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        return null;
    }

    /**
     * Per-instance memo of the "dimKeyMap2Type" page cache entry; once loaded it is not read
     * again, so later writes to that entry are not seen by this plugin instance.
     */
    private Map<String, SingleF7TypeEnum> map;

    /**
     * 获取缓存单成员维度
     *
     * @return
     */
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        // When the entry is absent the memo becomes an empty map, so containsKey is false for
        // every key and onGetControl builds no single-member F7.
        if (map == null) {
            String serialDimKeys = getPageCache().get("dimKeyMap2Type");
            map = StringUtils.isNotEmpty(serialDimKeys) ? (Map<String, SingleF7TypeEnum>)deSerializedBytes(serialDimKeys) : new HashMap<>(0);
        }
        return map;
    }

    /**
     * 获取用户选择, 刷新单据上的维度成员，业务需求变更增加是否刷新维度成员控制
     *
     * @param dimKeys
     * @param isOnlyLeaf
     */
    protected void refreshBillByUserSelect(List<String> dimKeys, Boolean isOnlyLeaf) {

        // The guide page may apply the selection itself, in which case nothing more is done here;
        // isInitFormViewInterceptor-style opt-out is given by isInitF7BySelected, which
        // setIsInitF7BySelected can turn off.
        if(GuidePageUtils.refreshBillByUserSelect4List(dimKeys,getView())){
            return;
        }

        if (!isInitF7BySelected) {
            return;
        }
        // 开启CM应用 || 模型，自动为其设置默认选择的方案维度
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        // With no usable model, KEY_MODEL_ID is cleared so validator later reports the missing
        // model.
        if (StringUtils.isEmpty(modelId)) {
            getPageCache().put("KEY_MODEL_ID", null);
            getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_5",
                "fi-bcm-formplugin", new Object[0]));
        } else {
            getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);

            // 共享模型权限
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId),
                getApplicationType());
            // 关联模型属性
            List<String> dimensions = new ArrayList<>(10);
            // Three fields are queried for each key: the dimension field from getDimensionByKey,
            // its member model, and the key's isleaf flag. For the key entity that is the entity's
            // dimension field, that field plus ".membermodel", and "entity.isleaf".
            for (String key : dimKeys) {
                dimensions.add(UserSelectUtil.getDimensionByKey(key));
                dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                // 根据传参是否只选择支持录入维度
                dimensions.add(key + ".isleaf");
            }

            String selectFields = UserSelectUtil.buildOtherSelectFileds(dimensions);
            // 取默认值
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
            // A saved selection that belongs to another model is not applied at all.
            if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
                return;
            }
            getModel().beginInit();
            PermissionService permSerivce = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
            // A saved member is set only when it is non-zero, exists in the dimension's member
            // tree for this model, is not fully without permission for the user, and is a leaf
            // when isOnlyLeaf is set. Applied members are also stored in the page cache under
            // their key.
            for (String key : dimKeys) {
                try {
                    Long memberId = userSelect.getLong(key);
                    if (memberId == 0) {
                        continue;
                    }
                    SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                    // 先校验下该“维度成员”是否在该模型下
                    if (!QueryServiceHelper.exists(dim.getMemberTreefrom(), QFilter
                            .of("model = ? and id = ?", Long.valueOf(modelId), memberId).toArray())) {
                        continue;
                    }

                    boolean isNoPerm = permSerivce.isAllNoPerm(userSelect.getLong(UserSelectUtil.getDimensionByKey(key)),
                            userSelect.getString((UserSelectUtil.getDimensionByKey(key) + ".membermodel")),
                            Lists.newArrayList(memberId));
                    if (isNoPerm) {
                        continue;
                    }
                    if (isOnlyLeaf && !userSelect.getBoolean(key + ".isleaf")) {
                        continue;
                    }
                    getModel().setValue(key, memberId);
                    getPageCache().put(key, String.valueOf(memberId));
                } catch (Exception ex) {
                    log.error(String.format("Model %1$s userSelect get dim %2$s error", modelId, key));
                }
            }
            getModel().endInit();
        }
    }

    /**
     * 设置是否弹出时是否带动维度选择
     */
    public void setIsInitF7BySelected(boolean flag) {
        // Turn this off to keep refreshBillByUserSelect from filling F7s from the user's saved
        // selection.
        this.isInitF7BySelected = flag;
    }

    /**
     * 根据用户选择，默认刷新模型和单成员F7
     *
     * @param dimKeys
     */
    protected void propertyChangedModelUse(List<String> dimKeys) {
        // A null selection means the model was cleared; the previous KEY_MODEL_ID is written back
        // and "chooseBackModel" marks the restore. Picking the same model returns early and skips
        // the save at the end.
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) {
            getPageCache().put("chooseBackModel", "true");
            getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
        } else if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))){
            // 选择的体系和原体系一致，则直接退出，
            return;
        } else {
            // The new model id is cached before the permissions and saved selection are loaded, so
            // later handlers read the new model.
            getPageCache().put("KEY_MODEL_ID", modelId);
            // 共享模型权限
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), this.getApplicationType());
            // 共享维度权限
            SingleMemberF7Util.cacheDimPrem(getPageCache(), Long.valueOf(modelId), dimKeys);

            // 关联模型属性
            Map<String, String> userselectMap = UserSelectUtil.getUserSelectMapById(modelId,
                    "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                    this.getApplicationType(), dimKeys);

            // Each key takes the saved member for the new model; an empty map or a "0" value
            // clears the field, for example {"year":"0"} leaves year empty. The keys are refreshed
            // one by one after endInit.
            getModel().beginInit();
            for (String key : dimKeys) {
                if (userselectMap.isEmpty()) {
                    getModel().setValue(key, null);
                } else {
                    getModel().setValue(key, "0".equals(userselectMap.get(key)) ? null : userselectMap.get(key));
                }

            }
            getModel().endInit();
            for (String key : dimKeys) {
                // 切换体系后刷新维度控件
                getView().updateView(key);
            }
        }
        // 切换成功后保存
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
    }

    /**
     * Only scenario, year, period, entity, version and, when hasCurrency is set, currency are
     * checked and saved; any other key returns true untouched. A value the checker rejects is
     * cleared and the whole view is refreshed. A scenario change also records whether the scenario
     * has a special period configuration.
     */
    public Boolean propertyChangedDimUse(String key, DynamicObject newValue, Boolean isOnlyLeaf, Boolean hasCurrency) {
        Boolean isSureReturn = true;
        if("scenario".equals(key) || "year".equals(key)
            || "period".equals(key) || (hasCurrency && "currency".equals(key)) || "entity".equals(key)
            || "version".equals(key)){
            isSureReturn = SingleMemberF7Util.isSureReturn(getPageCache(),key,newValue,isOnlyLeaf);
            if(!isSureReturn){
                getModel().beginInit();
                getModel().setValue(key, null);
                getModel().endInit();
                getView().updateView();
            }
            UserSelectModel userSelectModel = new UserSelectModel();
            if("scenario".equals(key)) {
                boolean hasSPConfig = DimensionServiceHelper.checkSPConfig(false, newValue, getModelId(), getModel(), "period");
                userSelectModel.setSPConfig(hasSPConfig);
            }
            savetUserSelectWhenOtherChange(key, userSelectModel);
        }
        return isSureReturn;
    }

    /**
     * 校验模型是否合理
     *
     * @return
     */
    protected boolean validator() {
        // False when KEY_MODEL_ID is empty or not a valid long; the tip is suppressed while the
        // thread cache holds "modelchange". A non-numeric value makes Long.parseLong throw.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId) || !LongUtil.isvalidLong(Long.parseLong(modelId))) {
            //新增模型时不提示用户
            if (ThreadCache.get("modelchange") == null) {
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            }
            return false;
        }
        return true;
    }

    @Override
    public String getBizEntityNumber() {
        // The entity number used for logs and as the source key is the data entity type name of
        // the model.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        // An empty app id is logged with a stack trace of depth 10 and falls back to the CM app
        // number, so callers always get a non-empty id.
        String appid = getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appid)) {
            log.error("AppId is empty:" + ThrowableHelper.generateThreadStackTraceMessageInfo(10));
        }
        return StringUtils.isNotEmpty(appid) ? appid : ApplicationTypeEnum.CM.getAppnum();
    }

    /**
     * The model of the page as the base finds it (its model field, the page cache or the open
     * parameters), for plugins that answer getModelId themselves.
     */
    public long loadModelId() {
        return BCMBaseFunction.super.getModelId();
    }

    /**
     * One operation-log row per pair (operation name, description), on the model.
     */
    public void writeBatchLogs(PairList<String, String> logs, long modelId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        logs.forEach(log -> logService.addLog(OperationLogUtil.buildLogInfo(log.p1, log.p2, modelId, getBizEntityNumber())));
    }

    @Deprecated
    @Override
    public void writeLog(String opName, String opDescription) {
        // The log entry carries the current model id and this plugin's entity number.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge,OPDescMultiLangEnumBridge opDescBridge){
        // Same as writeLog, but the name and description are multi-language bridges resolved by
        // OperationLogUtil.
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Deprecated
    public void writeSuccessLog(String opName, String objNumber) {
        // The description reads "<number prefix><objNumber>，<opName><success name>".
        String prefix = ResManager.loadKDString("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String opDescription = String.format("%s%s，%s%s", prefix, objNumber, opName,
            ResultStatusEnum.SUCCESS.getName());
        this.writeLog(opName, opDescription);
    }

    public void writeSuccessLog(OpNameMultiLangEnumBridge opName,String objNumber) {
        // The multi-language description takes three arguments in order: the object number, the
        // operation description and the success name.
        OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("编号“%1$s”，%2$s%3$s。","AbstractBaseListPlugin_20", "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(objNumber,opName.getDescription(),ResultStatusEnum.SUCCESS.getName()));
        this.writeMultiLangLog(opName,opDesc);
    }

    @Deprecated
    public void writeFailLog(String opName, String objNumber) {
        // Same shape as the string success log, ending with the failure name instead.
        String prefix = ResManager.loadKDString("编号", "AbstractBaseListPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String opDescription = String.format("%s%s，%s%s", prefix, objNumber, opName, ResultStatusEnum.FAIL.getName());
        this.writeLog(opName, opDescription);
    }

    public void writeFailLog(OpNameMultiLangEnumBridge opNameBridge, String objNumber) {
        // The description takes the object number and the operation description; the failure word
        // is part of the template.
        this.writeMultiLangLog(opNameBridge, new OPDescMultiLangEnumBridge("编号“%1$s”，%2$s失败。","AbstractBaseListPlugin_19", "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(objNumber, opNameBridge.getDescription())));
    }

    @Deprecated
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription) {
        // Same as writeLog, but with a caller-given entity number in place of getBizEntityNumber.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    public void writeLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // The multi-language form of writeLogWithEntityNumber, again using the caller's entity
        // number.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // The template places objNumber, objName, opName and result in that order.
        this.writeLog(opName,
            String.format(ResManager.loadKDString("“%1$s %2$s”，%3$s%4$s。", "AbstractBaseListPlugin_15",
                "fi-bcm-formplugin", new Object[0]), objNumber, objName, opName, result));
    }

    public void writeOperationLog(OpNameMultiLangEnumBridge opName, String objNumber, String objName, String result) {
        // The multi-language form of the four-part log above, as in AbstractBaseFormPlugin.
        this.writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("“%1$s %2$s”，%3$s%4$s。", "AbstractBaseListPlugin_15",
                "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(objNumber, objName, opName.loadKDString(), result)));
    }

    public void writeOperationLog(String opName,String result) {
        // The description is the operation name followed directly by the result.
        this.writeLog(opName,
                String.format(ResManager.loadKDString("%1$s%2$s", "AbstractBaseListPlugin_16",
                        "fi-bcm-formplugin", new Object[0]), opName, result));
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        // The operation name is a fixed "number" bridge and the description carries objNumber and
        // opName, logged under the given entity number.
        OpNameMultiLangEnumBridge opNameMultiLangEnumBridge =  new OpNameMultiLangEnumBridge("编号","AbstractBaseListPlugin_6", "fi-bcm-formplugin","number");
        OPDescMultiLangEnumBridge opDescMultiLangEnumBridge = new OPDescMultiLangEnumBridge("编号“%1$s”，%2$s成功。","AbstractBaseListPlugin_18", "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(objNumber,opName));

        this.writeLogWithEntityNumber(entityNumber,opNameMultiLangEnumBridge,opDescMultiLangEnumBridge);
    }

    /**
     * 基础资料字段上面的过滤
     *
     * @param beforeF7SelectEvent
     */
    @SdkDeprecated
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Three independent branches follow: the model F7, the currency F7 on single-F7 forms, and
        // the scheme F7 under CM. Each one starts from the control's existing filters and replaces
        // the list filter on the picker's show parameter.
        if (((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())){
            if (StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit)getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = Lists.newArrayListWithExpectedSize(16);
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));

                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }

        // Currency needs a chosen model; with none the picker is cancelled after a tip. Otherwise
        // the numbers PC and Currency are excluded and the list is limited to the model's id.
        if (isSingleF7() && ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals("currency")) {
            Object modelDyn = getModel().getValue(getModelSign());
            if(modelDyn==null){
                getView()
                    .showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_8",
                        "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 过滤模型下的币种列表
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
                qFilterList.add(new QFilter("number", "not in", new Object[] {"PC", "Currency"}));
                qFilterList.add(new QFilter("model", "=", ((DynamicObject) modelDyn).get("id")));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }

        // CM板块f7按情景过滤
        if(isCM() && !excludeView.contains(getView().getEntityId()) && ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals("cslscheme") && getDimKeysFromCache().containsKey("scenario")){
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                Object sceneDy = getModel().getValue("scenario");
                if(sceneDy==null){
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit)getControl("cslscheme")).getQFilters();
                if (qFilterList == null) {
                    qFilterList = Lists.newArrayListWithExpectedSize(10);
                }
                long modelId = ((DynamicObject)sceneDy).getLong("model.id");
                qFilterList.add(new QFilter("model", "=", modelId));
                qFilterList.add(new QFilter("id", "in" ,
                        DimensionServiceHelper.buildCslschemeFilter(modelId, ((DynamicObject)sceneDy).getLong("id"))));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq,createdate"));
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        bcmPreOpen(e);
    }

    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        // bcmProChange runs first for every property; super.propertyChanged is not called here. A
        // model change then refreshes button visibility and checks the organization view, and a
        // scenario change checks the scheme value.
        bcmProChange(e);

        String name = e.getProperty().getName();
        if("model".equals(name)) {
            hideNoModelPermButton();
            checkGradeOrgScheme();
        } else if("scenario".equals(name) ){
            setCslValueOfByScene(name);
        }
    }

    /**
     * 方案值变更，同步变更板块
     * @param key
     */
    protected void setCslValueOfByScene(String key){
        // The properties come from the show parameter's form id metadata. The first base data
        // property on the scene tree must be the changed key, and the first property on the scheme
        // entity is then checked. For example, if scenario S in model M allows schemes [10, 11]
        // and the current scheme is 12, the scheme is cleared.
        String formId = getView().getFormShowParameter().getFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<IDataEntityProperty> propertyScene = properties.stream().filter(x->{
            if(x instanceof BasedataProp){
                return "bcm_scenemembertree".equals(((BasedataProp) x).getBaseEntityId());
            }
            return false;
        }).collect(Collectors.toList());

        if(CollectionUtils.isEmpty(propertyScene) || !key.equals(propertyScene.get(0).getName())){
            return;
        }
        List<IDataEntityProperty> propertyCsl = properties.stream().filter(x->{
            if(x instanceof BasedataProp){
                return "bcm_cslscheme".equals(((BasedataProp) x).getBaseEntityId());
            }
            return false;
        }).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(propertyCsl)){
            String name = propertyCsl.get(0).getName();
            Object csl = getModel().getValue(name);
            Object scene = getModel().getValue(key);
            if (csl instanceof DynamicObject && scene instanceof DynamicObject){
                long sceId  = ((DynamicObject) scene).getLong("id");
                long modelId = ((DynamicObject) scene).getLong("model.id");
                List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
                if(!cslIds.contains(((DynamicObject) csl).getLong("id"))){
                    getModel().setValue(name,null);
                }
            }
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        // Returns the plugin itself, so the interface defaults act on this instance.
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // DynamicPage subclasses build their entity type through getBcmEntityType; all others keep
        // the platform's type.
        if(this instanceof DynamicPage){
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
        // Enum imports open a dedicated start page and all others open the standard import page.
        // The plugin descriptor uses a LinkedHashMap so its keys keep insertion order.
        FormShowParameter showParameter = new FormShowParameter();
        if ("bcm_enum_import".equals(entityName)) {
            // 枚举导入使用单独的导入页面
            showParameter.setFormId("bcm_importstart_enum");
        } else {
            showParameter.setFormId("bos_importstart");
        }
        Map<String, Object> parameter = Maps.newHashMapWithExpectedSize(16);
        // 插件列表属于入参，固定不变的
        List<Object> plugins = Lists.newArrayListWithExpectedSize(1);
        Map<String, Object> plugin = Maps.newLinkedHashMapWithExpectedSize(6);
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        // 增加外部值导入参数
        parameter.putAll(getCustomParam2Import());
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", getModelId());
        // 弹出模态框
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置权限对象，用于导入的更新权限页面可以指定固定权限对象属性
        showParameter.setCustomParam("RealPermissionEntityId", "bcm_permissionclass");
        // The import page opens as a modal, and its close returns to this plugin under
        // closeCallBackKey.
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        getView().showForm(showParameter);
    }


    /**
     * Hook for extra import parameters; the default is an empty mutable map.
     */
    protected Map<String, Object> getCustomParam2Import() {
        return new HashMap<>(16);
    }

    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only forwards to super; subclasses handle their callback keys.
        super.closedCallBack(closedCallBackEvent);

    }

    public IClientViewProxy getClientViewProxy() {
        // Gives the client view proxy service of the current view, used to send actions to the
        // client.
        return getView().getService(IClientViewProxy.class);
    }

    /**
     * 设置默认的板块到控件上(分录)
     */
    protected void initCslschemeValue(String modelId, boolean forceCover) {

        // The default scheme is set first. When "excludeRate" is "true", the default rate scheme
        // is then cleared by its number. An empty scheme under that flag returns before the
        // control is refreshed; otherwise the cslscheme control is always updated.
        CslSchemeUtils.setDefaultCslSchemeValue(modelId, forceCover, getView());
        if (getPageCache().get("excludeRate") != null && getPageCache().get("excludeRate").equals("true")) {
            IDataModel dataModel = getView().getModel();
            if(dataModel.getValue("cslscheme")==null){
                return;
            }
            Long cslSchemeId = ((DynamicObject) dataModel.getValue("cslscheme")).getLong("id");
            DynamicObject dynamicObjectRate = QueryServiceHelper.queryOne("bcm_cslscheme", "number", new QFilter[]{new QFilter("id", "=", cslSchemeId)});
            if ("DefaultRateScheme".equals(dynamicObjectRate.getString("number"))) {
                getView().getModel().setValue("cslscheme", null);
            }
        }
        getView().updateView("cslscheme");
    }

    protected void saveUserChangedCslscheme(DynamicObject newValue) {
        // A cleared scheme is not saved, so the user's last saved scheme stays as it is.
        if (newValue != null) {
            savetUserSelectWhenOtherChange("cslscheme", new UserSelectModel());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only a guide page opened under a main page id starting with "&guidemain", while the main
        // sub-tab shows "tabpageap" and the main page carries from_guide_page, also sends a
        // closeWindow action for the main page when it closes.
        super.beforeClosed(e);
        if(GuidePageUtils.isFromGuide(getView()) && getView().getPageId().startsWith("&guidemain")){
            Tab tab = getView().getMainView().getControl("_submaintab_");
            if(tab!=null && "tabpageap".equals(tab.getCurrentTab())){
                IFormView mainView = getView().getMainView();
                if(mainView!=null && mainView.getFormShowParameter().getCustomParam("from_guide_page")!=null){
                    Map<String, Object> arg = new HashMap<>(16);
                    arg.put("pageId", mainView.getPageId());
                    mainView.getService(IClientViewProxy.class).addAction("closeWindow", arg);
                }
            }
        }
    }


    /**
     * 统一管理报表应用组织升级视图入口
     */
    protected void checkGradeOrgScheme() {
        // EPM and FIDM apps skip the check. The result is cached per model, first through the
        // common cache and then through the app cache. An app cache value other than null or
        // "false" counts as true without a query. An error is shown only for a model that is not
        // of report type, has level-2 organizations and has no scheme on its Entity dimension.
        if(isEPM() || isFIDM()){
            return;
        }

        Object modelObj = getModel().getValue("model");
        if (modelObj instanceof DynamicObject) {
            DynamicObject modelDyn = (DynamicObject) modelObj;
            long modelId = modelDyn.getLong("id");
            String cacheKey = "checkGradeOrgScheme" + modelId;
            boolean existsScheme = GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey,() -> {
                Object exists = AppCacheServiceHelper.get(cacheKey);
                if (exists == null || "false".equals(exists)){
                    // 非报表类型的体系才检查组织视图
                    DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                    String type = model.getString("reporttype");
                    if (!ApplicationTypeEnum.RPT.getOIndex().equals(type)){
                        DynamicObject[] orgs = UpgradeServiceHelper.getOrgLevel2List(modelId);
                        if (orgs.length > 0){
                            QFilter filters = QFilter.of("model = ?", modelId);
                            filters.and("dimension","=", MemberReader.getDimensionIdByNum(modelId,"Entity"));
                            if (QueryServiceHelper.exists("bcm_cslscheme",filters.toArray())){
                                AppCacheServiceHelper.put(cacheKey, "true");
                                return true;
                            }else {
                                AppCacheServiceHelper.put(cacheKey, "false");
                                return false;
                            }
                        }
                    }
                }
                // Report-type models and models without level-2 organizations count as having a
                // scheme, and nothing is written to the app cache for them.
                return true;
            });
            if (!existsScheme) {
                getView().showErrorNotification(ResManager.loadKDString("请先进入【应用体系列表】升级组织视图。",
                        "AbstractBaseListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    protected boolean checkPeriodStatus(long model, String orgNumber,long scenario, long year, long period, String statusField) {
        // Delegates the period status check on one organization, scenario, year and period to
        // PeriodSettingHelper.
        return PeriodSettingHelper.checkPeriodStatus(model,orgNumber,scenario,year,period,statusField);
    }

    protected void cacheTree(DynamicObjectCollection rootNodecollection) {
        // A null collection still stores an empty map; for a duplicate number the last name wins.
        Map<String, String> treeCacheMap = Maps.newHashMapWithExpectedSize(16);
        if (rootNodecollection != null) {
            for (DynamicObject dyn : rootNodecollection) {
                treeCacheMap.put(dyn.getString("number"), dyn.getString("name"));
            }
        }
        getPageCache().put(TREE_CACHE_MAP, ObjectSerialUtil.toByteSerialized(treeCacheMap));
    }

    private long getDimId(String number) {
        // Reads the dimension id by number within the current model from the cached base data; 0
        // means not found.
        QFBuilder range = new QFBuilder("number", "=", number);
        range.and("model", "=", getModelId());
        DynamicObject cache = BusinessDataServiceHelper
                .loadSingleFromCache("bcm_dimension",
                        "id", range.toArray());
        if (cache != null) {
            return cache.getLong("id");
        }
        return 0;
    }


    /**
     * 获取当前所在体系number
     */
    @Override
    public String getCurModelNumber() {
        // Gives an empty string both when no model is chosen and when the model number cannot be
        // found.
        long modelId = getModelId();
        if (modelId == 0) {
            return "";
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        return StringUtils.isNull(modelNumber) ? "" : modelNumber;
    }

    @Override
    public String getSourceKey() {
        // The source key is the same as the business entity number.
        return this.getBizEntityNumber();
    }


    /**
     * 增加按钮控件click事件监听(bcm代理包装后)
     */
    @Override
    public void addClickListeners(String... keys) {
        // Each clickable control gets its own PluginClickProxy around this plugin; keys whose
        // control is missing or not clickable are skipped silently.
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick)c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    /**
     * 增加toolbar控件itemclick事件监听(bcm代理包装后)
     */
    @Override
    public void addItemClickListeners(String... keys) {
        // Toolbar controls get a PluginItemClickProxy the same way, so item clicks reach itemClick
        // and checkPerm through the proxy.
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick)c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }

    /**
     * 根据返回动态控制审计跟踪和变动类型列的隐藏显示
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pages without a model control or with no model value keep their columns as they are.
        super.beforeCreateListColumns(args);
        if (this.getControl(getModelSign()) == null) {
            return;
        }
        // 获得单据当前系统默认模型
        DynamicObject modelDyn = (DynamicObject)getModel().getValue(getModelSign());
        if (Objects.isNull(modelDyn)) {
            return;
        }
        long modelId = modelDyn.getLong("id");
        List<IListColumn> columns = args.getListColumns();
        // Columns whose keys start with audittrial or audittrail, or with changetype, get 63 when
        // the model has that dimension and 0 when it does not.
        for (IListColumn column : columns) {
            // 审计跟踪列的设置
            if (column.getListFieldKey().startsWith("audittrial") || column.getListFieldKey().startsWith("audittrail")) {
                if (isExistAuditTrailDimension(modelId)) {
                    column.setVisible(63);
                } else {
                    column.setVisible(0);
                }
            }
            if (column.getListFieldKey().startsWith("changetype")) {
                if (isExistChangeTypeDimension(modelId)) {
                    column.setVisible(63);
                } else {
                    column.setVisible(0);
                }
            }
        }

    }

    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {

        // 组织维度按当前情景过滤
        BCMBaseFunction.super.setSingleF7Filter(bdEdit);
        if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            Long sceneId = OrgUtils.getF7Id(getModel(), "scenario");
            if (sceneId != null && sceneId != 0) {
                if (bdEdit.getCustomData() == null) {
                    bdEdit.setCustomData(new HashMap<>(1));
                }
                bdEdit.getCustomData().put("scenarioId", sceneId);
            }
        }
    }

    @Override
    public Set<Long> unionPermEntityIds() {
        // Returns the selected entity id only when the form's "entity" property is base data;
        // otherwise, or with no selection, the set is empty.
        String id = null;
        Set<Long> entityIds = new HashSet<>(16);
        IDataEntityProperty entityProperty = getView().getModel().getDataEntityType().getProperties().get("entity");

        if(entityProperty instanceof BasedataProp){
            id = UserSelectUtil.getF7SelectId(getView(), "entity");
        }
        if (!StringUtils.isEmpty(id)) {
            entityIds.add(Long.valueOf(id));
        }
        return entityIds;
    }

    @Override
    public IPageCache getPageCache() {
        // In proxy mode all plugins on one view share one proxy: the first call builds it over the
        // platform cache and registers it as a view service, and later calls reuse it. The proxy
        // is also registered as the view's IPageCache service. Outside proxy mode every call
        // returns super's cache.
        if (isOpenPageCacheProxy()) {
            if (pageCacheProxy == null) {
                IPageCacheProxy.PageCacheProxy cacheProxy = (IPageCacheProxy.PageCacheProxy) getView().getService(IPageCacheProxy.class);
                if (cacheProxy == null) {
                    cacheProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
                    getView().addService(IPageCacheProxy.class, cacheProxy);
                }
                pageCacheProxy = cacheProxy.getProxy();
                proxy = cacheProxy;
                getView().addService(IPageCache.class, pageCacheProxy);
            }
            return pageCacheProxy;
        }
        return super.getPageCache();
    }

    protected void forcePushCache() {
        // The beforeDestroy hook runs before the flush so that subclasses can write their last
        // values; nothing happens when no proxy was ever made.
        if (proxy != null) {
            beforeDestroy();
            proxy.pushCache();
        }
    }

    /**
     * Hook for subclasses to write pending state into the page cache just before it is pushed.
     */
    protected void beforeDestroy() {

    }

    /**
     * Makes sure the plugin-proxy wrapping in setView happens at most once for this instance.
     */
    private boolean isInitFormViewInterceptor = false;

    @Override
    public void setView(IFormView formView) {
        IFormView bcmFormView  = formView;
        // The view is wrapped only when it is not already a CGLIB proxy, so wrappers do not stack,
        // only for the RPT app, and only when the global isHideNoPermButton parameter is on.
        if (formView != null && !formView.getClass().getName().contains("CGLIB")
                && ApplicationTypeEnum.RPT.getAppnum().equals(formView.getFormShowParameter().getAppId())
                && ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")) {
            bcmFormView = (IFormView)new Interceptor(formView, new ITransationHandle(){

                @Override
                public void beforeTransation(Method method, Object[] args) {
                    // Every setVisible call made outside the no-permission hiding routine has its
                    // requested state recorded per key. When showing, keys in the
                    // no-model-permission set are removed from the arguments: setVisible(true,
                    // ["save","del"]) with "del" in the set becomes ["save"]. If every key is
                    // removed, the arguments stay as they were.
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()){
                        // 是否隐藏无体系权限的按钮
                        Map<String, Boolean> bizVisibleFromPageCache = getBizVisibleFromPageCache();
                        Boolean isShow = (Boolean) args[0];
                        String[] buttonArray = (String[]) args[1];
                        for (String buttonKey : buttonArray){
                            bizVisibleFromPageCache.put(buttonKey, isShow);
                        }
                        updateBizVisibleFromPageCache(bizVisibleFromPageCache);

                        if (isShow) {
                            // 有体系权限无法直接设置界面，说明界面有按钮由体系控制显隐藏，如果体系没开通权限，则这里不能设置显示
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            Set<String> showButton = new HashSet<>(16);
                            for (String key : buttonArray) {
                                if (!noModelPermButtonKey.contains(key)) {
                                    showButton.add(key);
                                }
                            }
                            if (!showButton.isEmpty()) {
                                args[1] = showButton.toArray(new String[1]);
                            }
                        }
                    }
                }

                @Override
                public void afterTransation(Method method, Object[] args) {
                    // After any show, every no-permission key is hidden again on the raw formView
                    // rather than on the proxy, so this call does not pass back through the
                    // interceptor.
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()){
                        Boolean isShow = (Boolean) args[0];

                        if (isShow) {
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            if (!noModelPermButtonKey.isEmpty()) {
                                formView.setVisible(Boolean.FALSE, noModelPermButtonKey.toArray(new String[1]));
                            }
                        }
                    }
                }
            }).createProxy();
        }

        // The platform receives the wrapped view when the conditions above held and the original
        // view otherwise.
        super.setView(bcmFormView);

        if (isOpenPageCacheProxy()) {
            if (isInitFormViewInterceptor) {
                return;
            }
            // 先初始换，保证proxy初始化
            getPageCache();
            if (formView != null) {
                FormViewPluginProxy viewProxy = formView.getService(FormViewPluginProxy.class);
                if (viewProxy != null && !viewProxy.getClass().getName().contains("CGLIB")) {
                    FormViewPluginProxy proxyService = (FormViewPluginProxy)new Interceptor(viewProxy, new ITransationHandle() {
                        @Override
                        public void beforeTransation(Method method, Object[] args) {

                        }

                        @Override
                        public void afterTransation(Method method, Object[] args) {
                            // After a closed or confirmed callback fires, every plugin on the view
                            // that supports the page cache proxy is destroyed, which flushes its
                            // cached values.
                            if ("fireClosedCallBack".equals(method.getName()) || "fireConfirmedCallBack".equals(method.getName())) {
                                for (IFormPlugin pl : viewProxy.getPlugIns()) {
                                    if (ISupportPageCacheProxy.class.isAssignableFrom(pl.getClass())) {
                                        AbstractFormPlugin.class.cast(pl).destory();
                                    }
                                }
                            }
                        }

                    }).createProxy();
                    // The plugins are registered on the wrapper before it replaces the original
                    // FormViewPluginProxy service, so callbacks still reach every plugin.
                    proxyService.registerPlugins(viewProxy.getPlugIns());
                    formView.addService(FormViewPluginProxy.class, proxyService);
                }
                isInitFormViewInterceptor = true;
            }
        }
    }

    @Override
    public void pushCache() {
        // Pushing goes through forcePushCache, so beforeDestroy runs first here too.
        forcePushCache();
    }

    /**
     * Guards super.destory so it runs only once, although destory can be called again after
     * callbacks.
     */
    private boolean isPrint = false;

    @Override
    public void destory() {
        // On every call the cache is flushed, the original page cache is put back as the view's
        // service and the proxy's monitor data is logged; only the first call goes on to
        // super.destory.
        if (proxy != null) {
            forcePushCache();
            getView().addService(IPageCache.class, proxy.getOriginalPageCache());
            log.debug(String.format("class[%s],bcm-pageCache-monitor-->%s", this.getClass().getSimpleName(),
                    proxy.toJsonMonitor()));
        }
        if (isPrint) {
            return;
        }
        super.destory();
        isPrint = true;
    }

    @Override
    public boolean isOpenPageCacheProxy() {
        // Proxy mode is on when either the global parameter or the "bcm.isOpenPageCacheProxy"
        // configuration equal to "1" enables it.
        return ConfigServiceHelper.getGlobalBoolParam("isOpenPageCacheProxy") || "1".equals(ConfigurationUtil.getString("bcm.isOpenPageCacheProxy"));
    }

    /**
     * Before an export: the multi-language values of the rows (and of their entry rows) are
     * replaced by their text in the current language, which the file and every database take.
     */
    protected void handleDys(DynamicObject[] dys) {
        for (DynamicObject dy : dys) {
            for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
                Object value = dy.get(property.getName());
                if (value instanceof ILocaleString) {
                    dy.set(property.getName(), ((ILocaleString) value).getLocaleValue());
                } else if (value instanceof DynamicObjectCollection) {
                    handleDys(((DynamicObjectCollection) value).toArray(new DynamicObject[0]));
                }
            }
        }
    }
}
