/*
 * Base form plugin that adds permission checks, single-member F7 pickers, operation logging and an
 * optional page-cache proxy to the platform form lifecycle. setView may wrap the view so that, in
 * the RPT app, buttons without model-level permission stay hidden, and it may also wrap the plugin
 * proxy. initialize, afterBindData and propertyChanged then adjust which controls are visible.
 * Clicks, item clicks and hyperlink clicks run permission checks before subclass logic acts.
 * onGetControl builds and reuses single-member F7 controls from serialized page-cache entries.
 * When the proxy flag is on, getPageCache hands out a cache proxy that is shared through view
 * services and written back by pushCache or destory.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.report.MultiTabReportProcess4TaskPlugin;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Serves as the form listener, F7 listener, log writer and click-watch target all at once. Most
 * model, permission and dimension helpers it calls, such as getModelId, isEPM and hideATAndCT,
 * come from BCMBaseFunction and IOperationLog.
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, IOperationLog, BeforeF7SelectListener, BCMBaseFunction,IWatchableClickPlugin,IWatchableItemClickPlugin,ISupportPageCacheProxy {
    /**
     * Page-cache key of a serialized map from a page F7 key to the key that onGetControl actually
     * builds the F7 with.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Control key of the scheme F7, used by the visibility, caption and sort-order logic below.
     */
    protected static final String cslscheme = "cslscheme";

    /**
     * F7 controls built by onGetControl, kept per plugin instance so a control is built once per
     * page key. Because the map is case-insensitive, keys that differ only in case share one
     * entry.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap(16);

    /**
     * Static, so every instance shares this logger; it records an empty AppId in getBizAppId and
     * cache-monitor output in destory.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,AbstractBaseListPlugin.class);


    @SdkDeprecated
    @Override
    public void initialize() {
        // The order is fixed: platform init, then bcmInit, then the current app id goes into the
        // thread cache. Last, the page-cache flag is set only when both a view and a page cache
        // exist, so a missing view is skipped instead of failing.
        super.initialize();
        bcmInit();
        ThreadCacheUtil.putCurrentAppId(this.getView());
        Optional.ofNullable(getView())
                .map(IFormView::getPageCache)
                .ifPresent(pageCache -> pageCache.put("BOS.setRowDataByNumberDisable", "true"));
    }
    protected  void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
        // Opens the platform import start form as a modal dialog with a single plugin entry for
        // pluginPath. When that form closes, closedCallBack on this plugin is called with
        // closeCallBackKey.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        Map<String, Object> parameter = Maps.newHashMapWithExpectedSize(16);
        List<Object> plugins = Lists.newArrayListWithExpectedSize(1);
        // Linked map keeps the descriptor fields in insertion order; rowKey is deliberately null
        // and the entry is enabled.
        Map<String, Object> plugin = Maps.newLinkedHashMapWithExpectedSize(6);
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        // Entries from getCustomParam2Import are merged after "plugins", so a same-named key from
        // a subclass replaces it. The setCustomParam calls below run later still, so BillFormId,
        // ListName, OperateKey, ServiceAppId and modelid always win over the subclass map.
        parameter.putAll(this.getCustomParam2Import());
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("OperateKey", "donothing");
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", getModelId());

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        this.getView().showForm(showParameter);
    }

    /**
     * Hook for subclasses to pass extra parameters to the import form; the default adds nothing.
     */
    protected Map<String, Object> getCustomParam2Import() {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        
        return map;
    }



    @SdkDeprecated
    @Override
    public void registerListener(EventObject e) {
        // Looks up the model picker by getModelSign and subscribes this plugin so beforeF7Select
        // can filter it. Forms without that control are skipped, but a control of another type
        // under that key would fail the cast. super.registerListener is not called here.
        BasedataEdit basedataEdit = (BasedataEdit) getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Only delegates to the platform; it is kept as an overridable hook.
     */
    @SdkDeprecated
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @SdkDeprecated
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @SdkDeprecated
    @Override
    public void afterBindData(EventObject e) {
        // Scheme F7 visibility is set before its caption, and both follow the platform binding.
        super.afterBindData(e);
        setCSLSchemeF7Visiable(e);
        setCslSchemeF7Name(e);
        // 多状态没有审计追踪维度和变更类型维度
        if (!(MultiTabReportProcess4TaskPlugin.class.isAssignableFrom(this.getClass()))
                && this.getModelId() != 0) {
            hideATAndCT(this.getView(),
                    "bcm_audittrialmembertree",
                    isExistAuditTrailDimension());
            hideATAndCT(this.getView(),
                    "bcm_changetypemembertree",
                    isExistChangeTypeDimension());
        }
        // Runs whatever the model or plugin type.
        hideNoModelPermButton();

    }

    protected void setCslSchemeF7Name(EventObject e) {
        // A missing, empty or "0" dimId leaves the caption unchanged, and so does an id with no
        // dimension found.
        Object obj = this.getView().getFormShowParameter().getCustomParam("dimId");
       if(Objects.isNull(obj)){
           return;
        }
         String dimId = obj.toString();
        if (StringUtils.isEmpty(dimId) ||  "0".equals(dimId)) {
            return;
        } else {
            DynamicObject dimDy = MemberReader.getDimensionDynById(LongUtil.toLong(dimId));
            if (dimDy != null) {
                Map<String, Object> props = new HashMap<>(1);
                // The caption is the localized "%s视图" text with the dimension's name in place of
                // %s, pushed to the client as control metadata.
                props.put("caption", new LocaleString(ResManager.loadKDString("%s视图", "AbstractBaseListPlugin_21",
                        "fi-bcm-formplugin", new Object[] {dimDy.getString("name")})));
                this.getView().updateControlMetadata("cslscheme", props);

            }
        }

    }

    /**
     * Decides whether the scheme F7 is shown. Nothing happens unless the event comes from a
     * FormView, the app is CM or RPT, and the form has that control.
     */
    public void setCSLSchemeF7Visiable(EventObject e) {

            boolean isTrue=true;
            boolean isFalse=false;
            if (e.getSource() instanceof FormView) {
                FormView source = (FormView) e.getSource();
                if ((this.isCM() || this.isRPT()) && this.getView().getControl(cslscheme) != null){
                    String entity = (String) source.getFormShowParameter().getCustomParam("entity");
                    String formId = source.getFormId();
                    // On ordinary forms, that is any form except the four single-member pickers,
                    // the F7 shows only when opened from the guide page or in a CM model.
                    if (!formId.equals("bcm_singlemember") && !formId.equals("bcm_singlemember_root")
                            && !formId.equals("bcm_singlemember_rate")
                            && !formId.equals("bcm_singlemember_float")) {
                        if (GuidePageUtils.isFromGuide(this.getView()) || isCMModel()) {
                            this.getView().setVisible(isTrue, new String[] {"cslscheme"});
                        } else {
                            this.getView().setVisible(isFalse, new String[] {"cslscheme"});
                        }
                    } else {
                        // On single-member pickers for the scheme or entity tree, the same
                        // guide/CM rule applies.
                        if ("bcm_cslscheme".equals(entity) || "bcm_entitymembertree".equals(entity)) {
                            if (GuidePageUtils.isFromGuide(this.getView()) || isCMModel()) {
                                this.getView().setVisible(isTrue, new String[] {"cslscheme"});
                            } else {
                                this.getView().setVisible(isFalse, new String[] {"cslscheme"});
                            }
                        } else {
                            // Otherwise visibility follows whether the dimension id cached under
                            // "dimension" displays the scheme hierarchy.
                            Long dimId = LongUtil.toLong(this.getPageCache().get("dimension"));
                            if (CslSchemeServiceHelper.isDisplayCslOfHir(this.getView(), dimId)) {
                                this.getView().setVisible(isTrue, new String[] {"cslscheme"});
                            } else {
                               this.getView().setVisible(isFalse, new String[] {"cslscheme"});
                            }
                    }
                }
            }
        }
    }



       /*列表权限判断获取实体id*/
    public String getPermEntityId()
    {
        // Entity id that list permissions are checked against; subclasses override it to check
        // another entity.
        return this.getView().getEntityId();
    }

    public void checkPerm(String opkey)
    {
        // No permission entry for this operation means no check is done.
        String[] perm = getPerm(opkey,getPermEntityId());
        if (perm == null)
        {
            return;
        }
        String bizAppId = getBizAppId();

        // BGMD is checked as the EB app, compared without regard to case.
        if (ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(bizAppId))
        {
            bizAppId =  ApplicationTypeEnum.EB.getAppnum();
        }
        doCheckPermission(perm[0], perm[1],getModelId(),bizAppId);
        // Only this overload also runs the union permission check.
        doCheckUnionPerm(perm);
    }

    public void checkPerm(String opkey,String entityId)
    {
        // Same as checkPerm(opkey), but for an explicit entity and without the union check.
        String[] perm = getPerm(opkey,entityId);
        if (perm == null)
        {
            return;
        }
        String bizAppId = getBizAppId();

        if (ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(bizAppId))
        {
            bizAppId = ApplicationTypeEnum.EB.getAppnum();
        }
        doCheckPermission(perm[0], perm[1],getModelId(),bizAppId);
    }

    protected String[] getPerm(String opkey,String entityId){
        // Permission items are keyed by entity id, then by operation key; each value holds two
        // parts joined by "@".
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);

        if (map != null && map.get(opkey) != null)
        {
            // For example, "a@b" gives ["a","b"]. "a" gives one part and so null, and "a@" also
            // gives null because split drops trailing empty strings. "a@b@c" passes, and callers
            // use only the first two parts.
            String[] perm = map.get(opkey).split("@");
            if (perm.length < 2)
            {
                return null;
            }
            return perm;
        }
        return null;
    }
    @SdkDeprecated
    @Override
    public void itemClick(ItemClickEvent evt)
    {
        // The platform handling runs first, then the item key is checked as an operation key. EPM
        // apps skip the check.
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if (!isEPM())
        {
            checkPerm(opkey);
        }
    }

    @SdkDeprecated
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        // The event source is cast to Control; its key serves as the operation key.
        String opkey = ((Control) evt.getSource()).getKey();
        if (!isEPM())
        {
            checkPerm(opkey);
        }
    }

	/**
	 * 	超链接点击 监听
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event){
		// Checks one fixed permission item on this form's entity in the current model and app.
		// When the result is 0, the user must hold root permission on the model, or a
		// KDBizException stops the click.
		int permCheck = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),AppMetadataCache.getAppInfo(getBizAppId()).getId(),getView().getEntityId(), "4715a0df000000ac");
		if(permCheck==0){
			if(!MemberPermHelper.ifUserHasRootPermByModel(getUserId(),String.valueOf(getModelId()))){
				throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

    public <T> T getValueOnModel(String propName) {
        // Lowercased with Locale.ENGLISH so the result does not depend on the server locale. The
        // cast is unchecked, so a wrong T fails only where the caller assigns it.
        return (T) getValueOnModel(getModel(), propName.toLowerCase(Locale.ENGLISH));
    }

    public void setValueOnModel(String propName, Object value) {
        // Unlike the getter, the property name is passed through without lowercasing.
        setValueOnModel(getModel(), propName, value);
    }


    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }


    public long getScenarioId() {
        // The page cache is read first and then the form parameter. A value found only in the
        // parameter is returned but not cached.
        String scenarioId = getPageCache().get("KEY_SCENARIO_ID");
        if (StringUtils.isEmpty(scenarioId)) {
            scenarioId = getFormCustomParam("KEY_SCENARIO_ID") == null ? "" : getFormCustomParam("KEY_SCENARIO_ID").toString();
        }
        // When both are empty, "0" is written to the cache and the parameter so later calls take
        // the fast path. For example, nothing stored gives 0; a parameter "1001" gives 1001. A
        // non-numeric value throws NumberFormatException.
        if (StringUtils.isEmpty(scenarioId)) {
            getPageCache().put("KEY_SCENARIO_ID", "0");
            getView().getFormShowParameter().setCustomParam("KEY_SCENARIO_ID", 0);
            return 0;
        }
        return Long.parseLong(scenarioId);
    }


    public String getModelNumber() {
        // Lookup order is the page cache, then the form parameter. An empty result throws
        // IllegalArgumentException instead of returning null.
        String modelNum = getPageCache().get("KEY_MODEL_NUMBER");
        if (StringUtils.isEmpty(modelNum)) {
            modelNum = getFormCustomParam("KEY_MODEL_NUMBER");
        }
        if (StringUtils.isEmpty(modelNum)) {
            throw new IllegalArgumentException(ResManager.loadKDString("获取体系编码为空。", "AbstractBaseFormPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        return modelNum;
    }


    public long getOrgId() {
        // Organization of the current request, not of the form data.
        return RequestContext.get().getOrgId();
    }


    public Lang getLang() {
        return RequestContext.get().getLang();
    }


    public Date getCurrentSysTime() {
        return TimeServiceHelper.now();
    }


    public boolean isAddNewStatus() {
        // These three status checks read the status the form was opened with, not the current data
        // state.
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }


    public boolean isEditStatus() {
        return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
    }


    public boolean isViewStatus() {
        return OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus());
    }


    public <T> T getValueOnModel(IDataModel model, String propName) {
        return (T) model.getValue(propName.toLowerCase(Locale.ENGLISH));
    }


    public void setValueOnModel(IDataModel model, String propName, Object value) {
        // Goes through the data model, unlike setValueOnModelNotFireChangeEvent below.
        model.setValue(propName, value);
    }


    public String getLocalStringOnModel(String propName) {
        // Locale values and plain values are both turned into text with toString; a missing value
        // gives null.
        Object value = getModel().getValue(propName.toLowerCase(Locale.ENGLISH));
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue localValue = (OrmLocaleValue) value;
            return localValue.toString();
        }
        return value == null ? null : value.toString();
    }


    public void setValueOnModelNotFireChangeEvent(String propName, Object value) {
        // 不触发事件，即直接修改源数据
        getModel().getDataEntity().set(propName, value);
    }


    public <T> T getDynaObjectPropValue(DynamicObject dynaObj, String propName) {
        // Lowercased with Locale.ENGLISH, like getValueOnModel.
        return (T) dynaObj.get(propName.toLowerCase(Locale.ENGLISH));
    }


    public void setFormCustomParam(String key, Object value) {
        getView().getFormShowParameter().setCustomParam(key, value);
    }


    /** The view that opened this one. */
    public IFormView getParentView() {
        return getView().getParentView();
    }

    public <T> T getFormCustomParam(final String key, final T defaultVal) {
        // The default is used only when the parameter is null; an empty string is returned as it
        // is.
        return this.getFormCustomParam(key) == null ? defaultVal : this.getFormCustomParam(key);
    }


    public <T> T getFormCustomParam(FormShowParameter parameter, String key) {
        // Reads the given parameter, not this view's own show parameter.
        return (T) parameter.getCustomParam(key);
    }



    /**
     * 执行校验，校验失败时以提示方式展示异常信息
     */
    protected final void checkValidataInshowTipNotify(){
        // Any exception from checkValidata becomes a tip notification and is not rethrown, so the
        // caller continues as if the check passed.
        try {
            checkValidata();

        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }

    }
    
    /**
     * 需要校验的子类请重写些方法
     */
    protected void checkValidata(){
        
    }

    /**
     * 缓存标记
     * 
     * @param key
     * @param b
     */

    protected final void cacheTrueOrFalseFlag(String key, boolean b) {
        // Stored as the text "true" or "false".
        getPageCache().put(key, Boolean.toString(b));
    }

    protected final void removeCache(String key) {
        getPageCache().remove(key);
    }

    /**
     * 初始化单成员F7
     * 
     * @param dimkeys 维度key
     * @param f7type F7的类型
     */
    @SdkDeprecated
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {

        // Gives every key the same F7 type; a null list yields an empty map, and duplicate keys
        // collapse into one entry.
        Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
        if (dimkeys == null) {
            dimkeys = Lists.newArrayListWithExpectedSize(16);
        }
        dimkeys.forEach(dimkey -> {
            f7map.put(dimkey, f7type);
        });
        this.initSingleMemberF7(f7map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys registered in dimKeyMap2Type get a single-member F7. If F7KEY2DIM maps the
        // event key to another key, that mapped key is used to build the control, while the built
        // control is stored and found under the original page key.
        getBcmControl(e);
        String f7Key = e.getKey();//获取系统的F7key
        String pagekey = e.getKey();//修改缓存中的key值
        // Only keys registered in dimKeyMap2Type get a single-member F7; other keys keep the
        // platform control.
        if(this.getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = this.getDimKeysFromCache().get(f7Key);//查询默认过滤类型
            Map<String,String> f7Key2Dim =null;
            if(StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))){
                // For example, with a map {"f1":"dimA"}, event key "f1" builds with "dimA" but is
                // stored and found under "f1". An empty mapped value keeps the original key.
                f7Key2Dim = (Map)deSerializedBytes(getPageCache().get(F7KEY2DIM));
                f7Key = (f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key))) ? f7Key2Dim.get(f7Key) : f7Key;
            }
            // A control already built for this page key is reused, so its listeners are not
            // attached twice.
            Control ctrl = cacheControls.get(pagekey);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                // The before-select handler hands every registered dimension key to
                // getSingleMemberF7Handle, so filtering can take the other pickers' values into
                // account.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), f7Key, pagekey, ev->this.getSingleMemberF7Handle(Lists.newArrayList(this.getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev) ,false,type);
                // Subclass hook, run before the display property is set and before the control is
                // cached.
                initBasedataEditSingleMemberF7(f7Key,f7);
                f7.setDisplayProp("name");
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }
        }
    }

    /**
     * Default hook does nothing; subclasses adjust the new F7 here.
     */
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {

    }

    /**
     * Memoized per plugin instance. Changes to dimKeyMap2Type in the page cache after the first
     * read are not seen.
     */
    protected Map<String, SingleF7TypeEnum> map;

    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        if (map == null) {
           // A missing or empty entry yields an empty map, so containsKey is false for every key.
           String searialDimKeys = getPageCache().get("dimKeyMap2Type");
           map = StringUtils.isNotEmpty(searialDimKeys) ? (Map<String, SingleF7TypeEnum>)deSerializedBytes(searialDimKeys) : new HashMap<>(0);
        }
        return map;
    }
    
    protected void propertyChangedModelUse(List<String> dimKeys){
        // The model id is passed as the cached text, which may be null when no model has been
        // cached.
        String modelId = getPageCache().get("KEY_MODEL_ID"); 
        SingleMemberF7Util.cacheDimPrem(this.getPageCache(), modelId, dimKeys);
    }

    protected Boolean propertyChangedDimUse(String key, DynamicObject newValue) {
        boolean isFalse=false;
        // If the new member is not accepted, the field is cleared between beginInit and endInit,
        // so the reset happens in init mode rather than as a user edit. updateView then refreshes
        // the client. The result says whether the value was kept.
        boolean isSureReturn = SingleMemberF7Util.isSureReturn(this.getPageCache(),key,newValue,isFalse);
        if(!isSureReturn){
            this.getModel().beginInit();
            this.getModel().setValue(key, null);
            this.getModel().endInit();
            this.getView().updateView();
        }
        return isSureReturn;
    }

    @Override
    public String getBizEntityNumber(){
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        // An empty AppId is logged with up to ten stack frames, and CM is returned as a fallback.
        String appid = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appid)) {
            log.error("AppId is empty:" + ThrowableHelper.generateThreadStackTraceMessageInfo(10));
        }
        return StringUtils.isNotEmpty(appid)? appid: ApplicationTypeEnum.CM.getAppnum();
    }

    public void writeLog(String opName, String opDescriotion, String bizEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Explicit entity number; the deprecated two-argument overload uses the form's entity type
        // name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), bizEntityNumber);
        logService.addLog(logInfo);
    }

    @Override
    @Deprecated
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // Builds the log from language-bridge objects, for the current model and this form's
        // entity type.
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * 操作成功写日志
     *
     * @param opName
     * @param objNumber
     */
    @Deprecated
    public void writeSuccessLog(String opName, String objNumber) {
        // The template is loaded with no arguments and then formatted: %1$s is objNumber and %2$s
        // is opName. For example, "A01" and "Save" fill the two slots in that order.
        writeLog(opName, String.format(ResManager.loadKDString("编号“%1$s”，%2$s成功。", "AbstractBaseFormPlugin_2", "fi-bcm-formplugin", new Object[0]), objNumber, opName));
    }

    public void writeSuccessLog(OpNameMultiLangEnumBridge opName, String objNumber) {
        // Same template as above, kept as a bridge with objNumber and the operation's description
        // as arguments.
        OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge(
                "编号“%1$s”，%2$s成功。"
                , "AbstractBaseFormPlugin_2",
                "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(
                        objNumber,
                        opName.getDescription()));
        writeMultiLangLog(opName, opDesc);
    }

    @Deprecated
    public void writeOperationLog(String opName, String result) {
        // Joins operation name and result with nothing in between.
        writeLog(opName, String.format(ResManager.loadKDString("%1$s%2$s", "AbstractBaseFormPlugin_4", "fi-bcm-formplugin", new Object[0]), opName, result));
    }

    public void writeOperationLog(OpNameMultiLangEnumBridge opName, String result) {
        OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge(
                "%1$s%2$s"
                , "AbstractBaseFormPlugin_4",
                "fi-bcm-formplugin",
                OPDescMultiLangEnumBridge.genBridgeArgs(opName.getDescription(), result));
        writeMultiLangLog(opName, opDesc);
    }

    public void writeOperationLog(OpNameMultiLangEnumBridge opName, String objNumber, String objName, String result) {
        // Here the operation text comes from opName.loadKDString(), not getDescription() as in the
        // other overloads.
        writeMultiLangLog(opName,
                new OPDescMultiLangEnumBridge(
                        "“%1$s %2$s”，%3$s%4$s。",
                        "AbstractBaseFormPlugin_7",
                        "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(objNumber, objName, opName.loadKDString(), result)));
    }

    public void writeMultiLangLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // Same as writeMultiLangLog, but against an explicit entity number instead of this form's
        // entity type.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, getModelId(), entityNumber);
        ILogService logService = ServiceFactory.getService(ILogService.class);
        logService.addLog(logInfo);
    }

    /**
     * @param entityNumber
     * @param opName       操作名
     * @param objNumber    编号
     */
    @Deprecated
    public void writeSuccessMultiLangLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opName, String objNumber) {
        // Fills the single placeholder with objNumber.
        writeMultiLangLogWithEntityNumber(entityNumber, opName, new OPDescMultiLangEnumBridge(
                "编号%1$s，操作成功。",
                "AbstractBaseFormPlugin_8",
                "fi-bcm-formplugin",
                new String[] {objNumber}));
    }

    /**
     * 需自己声明model组件key，不用可以不写
     */
    public String getModelSign() {
        // registerListener, beforeF7Select and isEntityContainsModel use this key.
        return "model";
    }

    public void returnDataToParent(Object obj) {
        // Serializes the value; the opener must read it back through getReturnData so both sides
        // use the same format.
        this.getView().returnDataToParent(toByteSerialized(obj));

    }

    public Object getReturnData(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast to String; data not serialized by returnDataToParent fails here.
        String seria = (String) closedCallBackEvent.getReturnData();
        return deSerializedBytes(seria);
    }
    
    @SdkDeprecated
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // These two callback overrides only delegate; subclasses handle their own keys.
        super.closedCallBack(closedCallBackEvent);
    }

    @SdkDeprecated
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    protected boolean isGuideMenu() {
        // Returning true sends even the model picker through the currency and scheme branch
        // instead of the model-filter branch.
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The first branch handles every picker other than the model picker, or every picker when
        // isGuideMenu is true; the else branch adds model filtering.
        if (!((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) || isGuideMenu()) {
            if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")) {
                // The currency filter applies only when the form's entity has a model property.
                if (!isEntityContainsModel()) {
                    return;
                }
                Object model = getModel().getValue(getModelSign());
                if (model == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    // With no model chosen, the picker is cancelled with a tip instead of listing
                    // currencies from every model.
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
                        // Leaves out the numbers PC and Currency and limits the list to the chosen
                        // model. This replaces any filter parameter the list already had.
                        qFilterList.add(new QFilter("number", "not in", new Object[] {"PC", "Currency"}));
                        qFilterList.add(new QFilter("model", "=", ((DynamicObject) model).get("id")));
                        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                    }
                }
            } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(cslscheme)) {
                    // Only for properties based on bcm_cslscheme opened as a list: rows sort by
                    // dseq, then createdate.
                    if (beforeF7SelectEvent.getProperty() instanceof BasedataProp
                        && ((BasedataProp) beforeF7SelectEvent.getProperty()).getBaseEntityId().equals("bcm_cslscheme")) {
                        if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                            ListShowParameter formShowParameter =
                                    (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                            // 多个默认字段排序
                            formShowParameter.getListFilterParameter().setOrderBy("dseq,createdate");
                        }
                    }
            }
        } else {
            if (StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Starts from the model control's own filters, or an empty list, and adds the
                // model filter for this view.
                List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = Lists.newArrayListWithExpectedSize(16);
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    private boolean isEntityContainsModel() {
        // Checks the entity type's properties, so a form whose entity has no model field is
        // handled without an exception.
        return getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey(getModelSign());
    }

    protected boolean isUserDefineDimension(String memberEntityNumber) {

        return BcmBasePluginUtil.isUserDefineDimension(memberEntityNumber);
    }

    /**
     * 解析对应实体前缀
     *
     * @param f7key
     * @return
     */
    protected String getEntityNumByF7key(String f7key) {
        // User-defined dimensions all share one entity, bcm_userdefinedmembertree; other keys are
        // already entity numbers.
        return isUserDefineDimension(f7key) ? "bcm_userdefinedmembertree" : f7key;
    }

    /**
     * 切割用户自定义维度key
     *
     * @param f7key
     * @return
     */
    protected String splitUserDefineDimNumByF7key(String f7key) {

        if (isUserDefineDimension(f7key)) {
            // Strips the 25-character prefix plus one separator. For example,
            // "bcm_userdefinedmembertree_UD1" gives "UD1" when that key counts as user-defined;
            // other keys give null.
            return f7key.substring("bcm_userdefinedmembertree".length() + 1);
        }
        return null;
    }

    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {

        return BcmBasePluginUtil.sugarF7Key(memberEntityNumber, dimNumber);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The platform pre-open step runs first, then the BCM-specific one.
        super.preOpenForm(e);
        bcmPreOpen(e);
    }

    @SdkDeprecated
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // bcmProChange runs for every property before the model check, and super.propertyChanged
        // is not called.
        bcmProChange(e);
        String name = e.getProperty().getName();

        // Visibility is recomputed only when the model changes to a non-zero id. Clearing the
        // model leaves the previous visibility.
        if ("model".equals(name)) {
            if (getModelId() != 0L) {
                hideNoModelPermButton();

                hideATAndCT(this.getView(),
                        "bcm_audittrialmembertree",
                        isExistAuditTrailDimension());
                hideATAndCT(this.getView(),
                        "bcm_changetypemembertree",
                        isExistChangeTypeDimension());
            }
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {

        // Lets the interface defaults reach this plugin as an AbstractFormPlugin.
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // DynamicPage plugins build their own entity type; others keep the platform one.
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
        
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Applies only to pages opened from the guide whose page id starts with "&guidemain".
        if (GuidePageUtils.isFromGuide(this.getView()) && this.getView().getPageId().startsWith("&guidemain")) {
            Tab tab =
                    (Tab)this.getView().getMainView().getControl("_submaintab_");
            // Nothing happens unless the main view's sub-tab is currently on tabpageap.
            if (tab == null || !"tabpageap".equals(tab.getCurrentTab())) return;
            IFormView mainView = this.getView().getMainView();
            // When the main view was itself opened from the guide page, a closeWindow client
            // action for the main page is queued as well.
            if (mainView != null && mainView.getFormShowParameter().getCustomParam("from_guide_page") != null) {
                Map<String, Object> arg = new HashMap<>(16);
                arg.put("pageId", mainView.getPageId());
                mainView.getService(IClientViewProxy.class).addAction(
                        "closeWindow", arg);
            }
        }

    }
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit){
        // The interface's default filter is applied first; then, for the entity dimension, a
        // non-zero scenario from the form's scenario F7 is added to the picker's custom data. The
        // map is created if absent.
        BCMBaseFunction.super.setSingleF7Filter(bdEdit);
        //公司表中的场景过滤
        if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            Long sceneId = OrgUtils.getF7Id(this.getModel(),"scenario");
            if (sceneId != null && sceneId != 0) {
                if (bdEdit.getCustomData() == null) {
                    bdEdit.setCustomData(new HashMap<>(1));
                }
                bdEdit.getCustomData().put("scenarioId", sceneId);
            }
        }

    }

    /**
     * 获取分录选中行
     *
     * @param entityid
     * @return
     */

    protected List<DynamicObject> getEntrySeleteDatas(String entityid) {
        // The control under entityid must be an EntryGrid. Rows follow the selection order, rows
        // with no entity are skipped, and an empty selection gives an empty list.
        EntryGrid eg = (EntryGrid) this.getControl(entityid);
        int[] rows = eg.getSelectRows();
        List<DynamicObject> list = Lists.newArrayListWithExpectedSize(rows.length);
        for (int row : rows) {
            DynamicObject dd =
                    this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }

        return list;
    }

    @Override
    public String getCurModelNumber() {
        long modelId = this.getModelId();
        // A form with no model yields an empty string instead of looking up id 0.
        if (modelId == 0l)
            return "";
        return MemberReader.findModelNumberById(modelId);
    }

	@Override
	public String getSourceKey() {
		// The form's entity type name is used as the source key for watch logging.
		return getBizEntityNumber();
	}

    @Override
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
            }
        }
    }

    @Override
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = this.getControl(key);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
            }
        }
    }

    /**
     * pageCacheProxy is the proxied cache handed out; proxy holds the wrapper used to push changes
     * and restore the original cache.
     */
    private IPageCache pageCacheProxy = null;
    private IPageCacheProxy.PageCacheProxy proxy;

    @Override
    public IPageCache getPageCache(){
       // The flag is read on every call, so the plugin uses the proxy only while the flag is on.
       if (isOpenPageCacheProxy()){
           if (pageCacheProxy == null) {
               // The wrapper is shared through a view service, so all plugins on one view use the
               // same proxy. Only the first plugin creates it, around the platform cache.
               IPageCacheProxy.PageCacheProxy proxy = (IPageCacheProxy.PageCacheProxy)getView().getService(IPageCacheProxy.class);
               if (proxy == null) {
                   proxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
                   getView().addService(IPageCacheProxy.class, proxy);
               }
               pageCacheProxy = proxy.getProxy();
               this.proxy = proxy;
               // Registers the proxied cache as the view's IPageCache service, so lookups through
               // the view see the same cache.
               getView().addService(IPageCache.class, pageCacheProxy);
           }
           return pageCacheProxy;
       }
        return super.getPageCache();
    }

    protected void forcePushCache() {
        // Does nothing until getPageCache has created the proxy. beforeDestroy runs first so
        // subclasses can write final values before they are pushed.
        if (proxy != null) {
            beforeDestroy();
            proxy.pushCache();
        }
    }

    /**
     * Hook called just before the cache proxy pushes its contents.
     */
    protected void beforeDestroy() {
    }

    /**
     * 标识是否设置过formview拦截器
     */
    private boolean isInitFormViewInterceptor = false;

    @Override
    public void setView(IFormView formView) {
        IFormView bcmFormView = formView;
        // 只针对报表 且配置控制则在初始时就隐藏无模型级别权限按钮
        if (formView != null &&
                !formView.getClass().getName().contains("CGLIB") &&
                ApplicationTypeEnum.RPT.getAppnum().equals(formView.getFormShowParameter().getAppId()) &&
            ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")
        ) {

            bcmFormView = (IFormView) new Interceptor(formView, new ITransationHandle() {
                @Override public void beforeTransation(Method method, Object[] args) {
                    // setVisible calls record the requested visibility per key in the page cache.
                    // Calls made while the plugin itself hides buttons are left alone.
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
                        Map<String, Boolean> bizVisibleFromPageCache = getBizVisibleFromPageCache();
                        Boolean isShow = (Boolean) args[0];
                        String[] buttonArray = (String[]) args[1];
                        for (String buttonKey : buttonArray) {
                            bizVisibleFromPageCache.put(buttonKey, isShow);
                        }
                        updateBizVisibleFromPageCache(bizVisibleFromPageCache);
                        if (isShow) {
                            // 剔除无模型级别权限的按钮
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            Set<String> showButton = new HashSet<>(16);
                            for (String key:buttonArray) {
                                if (!noModelPermButtonKey.contains(key)) {
                                    showButton.add(key);
                                }
                            }
                            // Show requests drop buttons without model permission. For example,
                            // showing ["b1","b2"] with b2 denied shows only b1. If every key is
                            // denied, the argument is left unchanged and afterTransation hides
                            // them again.
                            if (!showButton.isEmpty()) {
                                args[1] = showButton.toArray(new String[1]);
                            }
                        }

                    }
                }

                @Override public void afterTransation(Method method, Object[] args) {
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
                        Boolean isShow = (Boolean) args[0];
                        if (isShow) {
                            // 隐藏无模型级别权限的按钮
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            if (!noModelPermButtonKey.isEmpty()) {
                                // Calls the unwrapped view so this hide does not pass back through
                                // the interceptor.
                                formView.setVisible(false, noModelPermButtonKey.toArray(new String[1]));
                            }
                        }
                    }
                }
            }).createProxy();
        }

        // The platform keeps the wrapped view when one was made, so later setVisible calls go
        // through the interceptor.
        super.setView(bcmFormView);
        if (this.isOpenPageCacheProxy()){

            // From here on the cache proxy is created and the plugin proxy is wrapped, each only
            // once.
            if (isInitFormViewInterceptor)
                return;

            // 创建缓存代理，创建once
            this.getPageCache();

            if (formView != null) {
                FormViewPluginProxy viewProxy = formView.getService(FormViewPluginProxy.class);
                if (viewProxy != null && !viewProxy.getClass().getName().contains("CGLIB")) {
                    FormViewPluginProxy proxyService = (FormViewPluginProxy)new Interceptor(viewProxy, new ITransationHandle() {
                        @Override
                        public void beforeTransation(Method method, Object[] args) {}
                        @Override
                        public void afterTransation(Method method, Object[] args) {
                            // After a closed or confirm callback has been dispatched, every plugin
                            // that supports the cache proxy is destroyed, which pushes its cache
                            // and restores the original.
                            if ("fireClosedCallBack".equals(method.getName()) || "fireConfirmedCallBack".equals(method.getName())) {
                                for (IFormPlugin pl : viewProxy.getPlugIns()) {
                                    if (ISupportPageCacheProxy.class.isAssignableFrom(pl.getClass())) {
                                        AbstractFormPlugin.class.cast(pl).destory();
                                    }
                                }
                            }
                        }

                    }).createProxy();

                    // The existing plugins are registered on the wrapped proxy, which then
                    // replaces the original service.
                    proxyService.registerPlugins(viewProxy.getPlugIns());
                    formView.addService(FormViewPluginProxy.class, proxyService);
                }
                // Set only when a view was given, so a null view lets a later call retry.
                isInitFormViewInterceptor = true;
            }

        }

    }

    public void pushCache() {
        // 可以回写缓存
        this.forcePushCache();

    }

    public void destory() {
        if (this.isOpenPageCacheProxy()){
            if (proxy != null) {
                // The cache is pushed before the original cache is registered again, so later
                // IPageCache lookups bypass the proxy. super.destory always runs.
                forcePushCache();
                getView().addService(IPageCache.class, proxy.getOriginalPageCache());
                // 输出缓存监控信息
                log.debug(String.format("class[%s],bcm-pageCache-monitor-->%s", this.getClass().getSimpleName(), proxy.toJsonMonitor()));
            }
        }

        super.destory();
    }

    public boolean isOpenPageCacheProxy() {
        // On when either the global BCM parameter or the bcm.isOpenPageCacheProxy setting equals
        // "1".
        return ConfigServiceHelper.getGlobalBoolParam("isOpenPageCacheProxy") ||
        "1".equals(ConfigurationUtil.getString("bcm.isOpenPageCacheProxy"));
    }

    /**
     * The key of the form's period field, which scenario-period checks read; forms with several
     * period fields return the one in use.
     */
    public String getPeriodLogo() {
        return "period";
    }

    /**
     * Whether the current user manages the model.
     */
    public boolean isCurModelAdmin(long modelId) {
        // Uses the given id, not getModelId(), and delegates the whole check to MemberPermHelper.
        return MemberPermHelper.isModelManager(modelId);
    }

}
