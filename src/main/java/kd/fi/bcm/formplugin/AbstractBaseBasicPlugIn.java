/*
 * Base form plugin that routes the platform's lifecycle events into the BCM hook methods (bcmInit,
 * bcmPreOpen, bcmProChange, getBcmControl, getBcmEntityType) and adds shared behaviour on top. In
 * report-app views, setView wraps the view so each setVisible call is recorded in the page cache
 * and buttons listed as lacking model permission stay hidden; afterBindData and model changes
 * rerun that hiding. onGetControl builds and caches single-member F7 controls from a key-to-type
 * map serialized in the page cache, and the model field's F7 list gets the model filter. The
 * remaining methods write operation logs against the current model and entity.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class AbstractBaseBasicPlugIn extends AbstractBasePlugIn implements BeforeF7SelectListener, BCMBaseFunction, IOperationLog {

    /**
     * constant for recording key_id(custom) to dim_number
     */
    protected final static String F7KEY2DIM = "f7Key2Dim";

    /**
     * recording control
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();

    /**
     * Dimension key to F7 type map, loaded from the page cache on first use by getDimKeysFromCache
     * and then kept for the life of this plugin instance.
     */
    private Map<String, SingleF7TypeEnum> map;

    /**
     * BeforeF7Select
     *
     * @param e
     */
    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        // Only the control keyed by getModelSign() gets the listener; when the form has no such
        // control nothing is registered, so beforeF7Select never fires.
        BasedataEdit basedataEdit = getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides buttons the user has no model permission for each time data is bound, after the
        // base class has done its own binding.
        this.hideNoModelPermButton();
    }

    @Override
    @SdkDeprecated
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void initialize() {
        super.initialize();
        bcmInit();
        // Runs after bcmInit, so code inside bcmInit cannot yet read this view's app id from the
        // thread cache.
        ThreadCacheUtil.putCurrentAppId(getView());
    }

    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A model change that leaves the id at 0 skips the re-hiding; bcmProChange still runs for
        // every property.
        if ("model".equals(name) && getModelId() != 0) {
            this.hideNoModelPermButton();
        }
        bcmProChange(e);

    }

    /**
     * 拦截按钮，不启用模型的页面无权限按钮为不显示
     *
     * @param formView
     */
    @Override
    public void setView(IFormView formView) {
        IFormView bcmFormView = formView;
        // Wrapping happens only for a non-null view whose class name does not contain CGLIB,
        // opened in the report app, with the global isHideNoPermButton switch on; any other view
        // is passed to the base class as given.
        if (formView != null && !formView.getClass().getName().contains("CGLIB")
                && ApplicationTypeEnum.RPT.getAppnum().equals(formView.getFormShowParameter().getAppId())
                && ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")) {
            // The proxy replaces the view for the rest of the plugin, so every setVisible call
            // made through getView() passes through the two hooks below.
            bcmFormView = (IFormView) new Interceptor(formView, new ITransationHandle() {

                @Override
                public void beforeTransation(Method method, Object[] args) {
                    // While hideNoModelPermButton is running, the hooks do nothing, so its own
                    // hide calls are not recorded as business visibility. Otherwise args[0] is
                    // read as the visibility flag and args[1] as the button keys, and each key's
                    // requested state is saved to the page cache.
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
                        Map<String, Boolean> bizVisibleFromPageCache = getBizVisibleFromPageCache();
                        Boolean isShow = (Boolean) args[0];
                        String[] buttonArray = (String[]) args[1];
                        for (String buttonKey : buttonArray) {
                            bizVisibleFromPageCache.put(buttonKey, isShow);
                        }
                        updateBizVisibleFromPageCache(bizVisibleFromPageCache);

                        // For a show request, barred keys are dropped from the arguments. Example:
                        // setVisible(true, "a", "b") with barred set {"b"} becomes
                        // setVisible(true, "a").
                        if (isShow) {
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            Set<String> showButton = new HashSet<>(16);
                            for (String key : buttonArray) {
                                if (!noModelPermButtonKey.contains(key)) {
                                    showButton.add(key);
                                }
                            }
                            // If every key is barred, the arguments stay as they were;
                            // afterTransation then hides those keys again.
                            if (!showButton.isEmpty()) {
                                args[1] = showButton.toArray(new String[1]);
                            }
                        }
                    }

                }

                @Override
                public void afterTransation(Method method, Object[] args) {
                    if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
                        Boolean isShow = (Boolean) args[0];
                        if (isShow) {
                            Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
                            if (!noModelPermButtonKey.isEmpty()) {
                                // Hides all barred buttons on the unwrapped view, so this call
                                // does not pass through the hooks again.
                                formView.setVisible(false, noModelPermButtonKey.toArray(new String[1]));
                            }
                        }
                    }
                }
            }).createProxy();
        }
        super.setView(bcmFormView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        bcmPreOpen(e);
    }

    /**
     * get the model property name
     * @return
     */
    public String getModelSign() {
        return "model";
    }

    /**
     * Gives every key the same F7 type before delegating to the map overload. Example: keys
     * "entity" and "account" with one type map both keys to it; a null list becomes an empty map,
     * and a repeated key keeps one entry.
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
        if (dimkeys == null) {
            dimkeys = Lists.newArrayListWithExpectedSize(16);
        }
        dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));
        initSingleMemberF7(f7map);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);

        String f7Key = e.getKey();
        String pagekey = e.getKey();
        // Only keys in the cached dimension map get a single-member F7; any other key is left to
        // getBcmControl.
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            // The optional F7KEY2DIM page-cache map can point a page key at a different dimension
            // key; with no entry, the page key is used unchanged.
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map<String, String>) deSerializedBytes(getPageCache().get(F7KEY2DIM));
                f7Key = (f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key))) ? f7Key2Dim.get(f7Key) : f7Key;
            }
            // The cache is read with the mapped key but written with the page key; when no mapping
            // applies, both are the same. Lookups ignore case because cacheControls is
            // case-insensitive.
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                // The select handler is built from every cached dimension key, not only this one.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(),
                        f7Key, pagekey, ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");// 只显示名称，不显示编码
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }

        }
    }


    private Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        // An empty or absent "dimKeyMap2Type" entry yields an empty map, which turns off the
        // single-member F7 branch in onGetControl.
        if (map == null) {
            String searialDimKeys = getPageCache().get("dimKeyMap2Type");
            map = StringUtils.isNotEmpty(searialDimKeys)
                    ? ((Map<String, SingleF7TypeEnum>) deSerializedBytes(searialDimKeys))
                    : new HashMap<>(0);
        }
        return map;
    }

    /**
     * F7Select事件监听
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Acts only when the event comes from the model field and that control exists on this
        // form.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(getModelSign())
                && getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(16);
            }
            // Appends the model filter to the control's existing filters and passes the merged
            // list to the F7 list as its filter.
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Only DynamicPage implementations use the BCM entity type hook; other plugins keep the
        // base entity type.
        if (this instanceof DynamicPage) {
            getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Applies only to pages opened from the guide whose page id starts with "&guidemain",
        // while the main view's "_submaintab_" tab is on "tabpageap".
        if (GuidePageUtils.isFromGuide(getView()) && getView().getPageId().startsWith("&guidemain")) {
            Tab tab = getView().getMainView().getControl("_submaintab_");
            if (tab != null && "tabpageap".equals(tab.getCurrentTab())) {
                IFormView mainView = getView().getMainView();
                if (mainView != null && mainView.getFormShowParameter().getCustomParam("from_guide_page") != null) {
                    Map<String, Object> arg = new HashMap<>(16);
                    arg.put("pageId", mainView.getPageId());
                    // Sends the client a closeWindow action for the main view's page id, so
                    // closing this page also closes the window opened from the guide page.
                    mainView.getService(IClientViewProxy.class).addAction("closeWindow", arg);
                }
            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    @Deprecated
    public void writeLog(String opName, String opDescriotion) {
        // Each log is written against the current model id and, unless an entity number is passed
        // in, the entity name of this form's data model.
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Deprecated
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // Example: opName "Save", objNumber "A01" and objName "Cash" give the description "A01
        // Cash,Save" followed by the result text, which is loaded under resource key
        // AbstractBaseFormPlugin_5.
        writeLog(opName,
                objNumber + " " + objName + "," + opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[] {}));
    }

    public void writeOperationLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        writeMultiLangLog(opNameBridge, opDescBridge);
    }

    @Deprecated
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
        logService.addLog(logInfo);
    }

    public void writeLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, getModelId(), entityNumber);
        logService.addLog(logInfo);
    }

    @Deprecated
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        // The first placeholder takes objNumber and the second takes opName, forming a "number X,
        // operation succeeded" description.
        writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin", new Object[] {}), objNumber, opName));
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opNameBridge, String objNumber) {
        // The template, resource key and arguments (the object number and the operation's
        // description) go into the bridge instead of a text formatted here.
        writeLogWithEntityNumber(entityNumber, opNameBridge,
                new OPDescMultiLangEnumBridge("编号%1$s，%2$s成功", "AbstractBaseBasicPlugIn_1",
                        "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {objNumber, opNameBridge.getDescription()})));
    }
}
