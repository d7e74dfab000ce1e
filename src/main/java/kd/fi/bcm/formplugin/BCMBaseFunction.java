package kd.fi.bcm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.CheckBoxEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.PageIdCache;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * What every consolidation page shares: the current model, user and app, the permission checks
 * of its operations, the single-member dimension F7s, the user's saved selection and the hiding
 * of dimensions and buttons the model or the user has no use for.
 */
public interface BCMBaseFunction extends ICheckAccessFunction, PageIdCache {

    String KEY_MODEL_ID = "KEY_MODEL_ID";

    /** page cache keys of the no-model-permission button handling */
    String NO_MODEL_PERM_BUTTON = "noModelPermButtonKey";
    String BIZ_VISIBLE = "bizVisibleButton";
    String HIDING_NO_MODEL_PERM_BUTTON = "isHidingNoModelPermButton";
    String DIM_KEY_MAP_2_TYPE = "dimKeyMap2Type";

    AbstractFormPlugin getPlugin();

    default IFormView bcmView() {
        return getPlugin().getView();
    }

    /** Whether the model (by number) has the dimension (by number). */
    default boolean isExistDimension(String modelNumber, String dimNumber) {
        return MemberReader.isExistDimension(modelNumber, dimNumber);
    }

    /**
     * The model the page works on: the page's model field, else the model cached for the page,
     * else the model it was opened with, else the model its parent page keeps; 0 when there is none.
     */
    default long getModelId() {
        IFormView view = bcmView();
        IDataModel model = view.getModel();
        if (model != null && model.getDataEntityType() != null && model.getDataEntityType().getProperties().containsKey("model")) {
            Object value = model.getValue("model");
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getLong("id");
            }
        }
        String cached = view.getPageCache().get(KEY_MODEL_ID);
        if (StringUtils.isNotEmpty(cached) && !"null".equals(cached)) {
            return LongUtil.toLong(cached);
        }
        for (String key : new String[] {KEY_MODEL_ID, "model", "modelId", "modelid"}) {
            Object param = view.getFormShowParameter().getCustomParam(key);
            if (param != null && StringUtils.isNotEmpty(param.toString())) {
                return param instanceof DynamicObject ? ((DynamicObject) param).getLong("id") : LongUtil.toLong(param);
            }
        }
        // a dialog opened by another page works on the model that page keeps (as ISSchemeListSelfPlugin reads it)
        IFormView parent = view.getParentView();
        String parentModel = parent == null ? null : parent.getPageCache().get(KEY_MODEL_ID);
        if (StringUtils.isNotEmpty(parentModel) && !"null".equals(parentModel)) {
            return LongUtil.toLong(parentModel);
        }
        return 0L;
    }

    default long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    default String getBizAppId() {
        return bcmView().getFormShowParameter().getAppId();
    }

    /** The app the form was opened in; plugins derive getBizAppId from it (isRPT), so it is not asked here. */
    default ApplicationTypeEnum getApplicationType() {
        return ApplicationTypeEnum.getEnumByNumber(bcmView().getFormShowParameter().getAppId());
    }

    default boolean isCM() {
        return ApplicationTypeEnum.CM == getApplicationType();
    }

    default boolean isRPT() {
        return ApplicationTypeEnum.RPT == getApplicationType();
    }

    default boolean isFIDM() {
        return ApplicationTypeEnum.FIDM == getApplicationType();
    }

    default boolean isFAR() {
        return ApplicationTypeEnum.FAR == getApplicationType();
    }

    default boolean isDI() {
        return ApplicationTypeEnum.DI == getApplicationType();
    }

    default boolean isAEF() {
        return ApplicationTypeEnum.AEF == getApplicationType();
    }

    /**
     * Budget (EPM) apps share these pages but not the consolidation permission items.
     */
    default boolean isEPM() {
        return ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(getBizAppId());
    }

    /**
     * Whether the current model is a group-consolidation (CM) model.
     */
    default boolean isCMModel() {
        long modelId = getModelId();
        if (modelId == 0L) {
            return false;
        }
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[] {new QFilter("id", "=", modelId)});
        return model != null && ApplicationTypeEnum.CM == ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
    }

    default <T> T getFormCustomParam(String key) {
        return bcmView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * A flag the page stored with cacheTrueOrFalseFlag; false when absent.
     */
    default boolean isTrueFlagInCache(String key) {
        return Boolean.parseBoolean(bcmView().getPageCache().get(key));
    }

    default QFilter getQFilterByModelID() {
        return new QFilter("model", "=", getModelId());
    }

    /**
     * Records the page id a child page was opened with.
     */
    default String getPageIdAndCache(IPageCache pageCache, String key, boolean isNew, String pageId) {
        if (isNew || StringUtils.isEmpty(pageCache.get(key))) {
            pageCache.put(key, pageId);
        }
        return pageCache.get(key);
    }

    /**
     * Whether the user holds the permission item on the entity for the current model.
     */
    default boolean checkOperationPermission(String entityNum, String permItemId) {
        String appId = AppMetadataCache.getAppInfo(getBizAppId()).getId();
        return BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), appId, entityNum, permItemId) == 1;
    }

    /**
     * The parameters of the page's organisation (tree) query: the model; pages add their own.
     */
    default CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId,
            QFBuilder builder) {
        return CslSchemeServiceHelper.QueryOrgParam.of("model", modelId == 0 ? "" : String.valueOf(modelId));
    }

    /**
     * Adds a member chosen on the page to the organisation query: when the page's data has the
     * field, its value's propertyField (e.g. its id) goes into the parameters under the field.
     */
    default void buildQueryParam(CslSchemeServiceHelper.QueryOrgParam param,
            DataEntityPropertyCollection properties, String field, String propertyField) {
        if (param == null || properties == null || !properties.containsKey(field)) {
            return;
        }
        DynamicObject value = getDynamicObjectBySign(field);
        param.set(field, value == null ? "" : String.valueOf(value.get(propertyField)));
    }

    /**
     * The member chosen in the page's field, or null.
     */
    default DynamicObject getDynamicObjectBySign(String field) {
        Object value = bcmView().getModel().getValue(field);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    default String toByteSerialized(Object obj) {
        return ObjectSerialUtil.toByteSerialized(obj);
    }

    default <T> T deSerializedBytes(String text) {
        return ObjectSerialUtil.deSerializedBytes(text);
    }

    /**
     * Whether a control or property key of the view is a generated member picker, keyed by the
     * member entity number ("bcm_entitymembertree", "bcm_userdefinedmembertree_UD1", ...).
     */
    default boolean checkControlKeyPrefix(IFormView view, String key) {
        return key != null && key.startsWith("bcm_") && key.contains("membertree");
    }

    /**
     * A page opened for a model keeps that model in its cache.
     */
    default void bcmInit() {
        IFormView view = bcmView();
        if (view == null) {
            return;
        }
        Object modelId = view.getFormShowParameter().getCustomParam(KEY_MODEL_ID);
        if (modelId != null && StringUtils.isEmpty(view.getPageCache().get(KEY_MODEL_ID))) {
            view.getPageCache().put(KEY_MODEL_ID, modelId.toString());
        }
    }

    /**
     * Before the page opens: a page opened directly by hyperlink is refused.
     */
    default void bcmPreOpen(PreOpenFormEventArgs e) {
        preOpenFormCheckAccess(e);
    }

    /**
     * A changed scenario or year clears a period that does not belong to it.
     */
    default void bcmProChange(PropertyChangedArgs e) {
        BcmBasePluginUtil.propertyChanged(getPlugin(), e);
    }

    /**
     * Checks the user's permission item on the entity for the model; throws without it.
     */
    default void doCheckPermission(String entityNum, String permItemId, Long modelId, String bizAppId) {
        String appId = AppMetadataCache.getAppInfo(bizAppId).getId();
        if (BcmBasePluginUtil.checkPermission(getUserId(), modelId == null ? 0L : modelId, appId, entityNum, permItemId) == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "BCMBaseFunction_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * The user's permission on the model for the page's buttons that carry a permission item
     * (BcmPermSingleModel): 1 with it, 0 without; buttons without an item are left out.
     */
    default Map<String, Integer> getButtonsPermByPage(String page, String... buttons) {
        Map<String, Integer> result = new HashMap<>(16);
        Map<String, String> items = BcmPermSingleModel.getInstance().getPermitem().get(page);
        if (items == null) {
            return result;
        }
        String appId = AppMetadataCache.getAppInfo(getBizAppId()).getId();
        for (String button : buttons) {
            String item = items.get(button);
            String[] perm = item == null ? new String[0] : item.split("@");
            if (perm.length >= 2) {
                result.put(button, BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), appId, perm[0], perm[1]));
            }
        }
        return result;
    }

    /** getButtonsPermByPage for the page's own entity. */
    default Map<String, Integer> getButtonsPerm(String... buttons) {
        return getButtonsPermByPage(bcmView().getEntityId(), buttons);
    }

    /**
     * Sends the file at url (a temp file or attachment url) to the browser. With an entity and a
     * permission item given, the user must hold that item for the page's model first.
     */
    default void downloadFile(String url, String entityNum, String permItemId) {
        if (StringUtils.isNotEmpty(entityNum) && StringUtils.isNotEmpty(permItemId)) {
            doCheckPermission(entityNum, permItemId, getModelId(), getBizAppId());
        }
        IFormView view = bcmView();
        if (view != null && StringUtils.isNotEmpty(url)) {
            view.download(url);
        }
    }

    /**
     * Unified organisation permission: the operation needs permission on every organisation the
     * page works on, unless the user has root permission on the model.
     */
    default void doCheckUnionPerm(String[] perm) {
        Set<Long> entityIds = unionPermEntityIds();
        long modelId = getModelId();
        if (entityIds.isEmpty() || modelId == 0L
                || MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(modelId))) {
            return;
        }
        long dimId = LongUtil.toLong(MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber()));
        Set<Long> noPerm = getPermService(modelId).matchNoPermMembers(dimId, SysDimensionEnum.Entity.getMemberTreemodel(),
                new ArrayList<>(entityIds));
        if (!noPerm.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("您没有所选组织的此操作权限！", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * The organisations the page's operations act on: the one chosen in its entity field.
     */
    default Set<Long> unionPermEntityIds() {
        Set<Long> entityIds = new HashSet<>(1);
        IDataEntityProperty entityProperty = bcmView().getModel().getDataEntityType().getProperties().get("entity");
        if (entityProperty instanceof BasedataProp) {
            long entityId = OrgUtils.getF7Id(bcmView().getModel(), "entity");
            if (entityId != 0L) {
                entityIds.add(entityId);
            }
        }
        return entityIds;
    }

    default PermissionService getPermService(long modelId) {
        return PermissionServiceImpl.getInstance(modelId);
    }

    default boolean isExistAuditTrailDimension() {
        return isExistAuditTrailDimension(getModelId());
    }

    default boolean isExistAuditTrailDimension(long modelId) {
        return LongUtil.toLong(MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.AuditTrail.getNumber())) != 0L;
    }

    default boolean isExistChangeTypeDimension() {
        return isExistChangeTypeDimension(getModelId());
    }

    default boolean isExistChangeTypeDimension(long modelId) {
        return LongUtil.toLong(MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.ChangeType.getNumber())) != 0L;
    }

    /**
     * Shows the page's fields of a dimension member entity only when the model has that
     * dimension.
     */
    default void hideATAndCT(IFormView view, String memberEntity, boolean isExist) {
        if (view == null || view.getModel() == null) {
            return;
        }
        List<String> keys = new ArrayList<>(2);
        for (IDataEntityProperty property : view.getModel().getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp && memberEntity.equals(((BasedataProp) property).getBaseEntityId())) {
                keys.add(property.getName());
            }
        }
        if (!keys.isEmpty()) {
            view.setVisible(isExist, keys.toArray(new String[0]));
        }
    }

    /**
     * On report pages, when the global switch is on, hides the buttons whose permission item the
     * user lacks on the current model and shows again those whose permission came back.
     */
    default void hideNoModelPermButton() {
        IFormView view = bcmView();
        if (view == null || !ApplicationTypeEnum.RPT.getAppnum().equals(view.getFormShowParameter().getAppId())
                || !ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")) {
            return;
        }
        long modelId = getModelId();
        Map<String, String> items = BcmPermSingleModel.getInstance().getPermitem().get(view.getEntityId());
        if (modelId == 0L || items == null || items.isEmpty()) {
            return;
        }
        String appId = AppMetadataCache.getAppInfo(getBizAppId()).getId();
        Set<String> noPerm = new HashSet<>(16);
        for (Map.Entry<String, String> item : items.entrySet()) {
            String[] perm = item.getValue().split("@");
            if (perm.length >= 2 && BcmBasePluginUtil.checkPermission(getUserId(), modelId, appId, perm[0], perm[1]) == 0) {
                noPerm.add(item.getKey());
            }
        }
        Set<String> before = getNoModelPermButtonKeyFromPageCache();
        Map<String, Boolean> bizVisible = getBizVisibleFromPageCache();
        List<String> regained = new ArrayList<>(before.size());
        for (String key : before) {
            if (!noPerm.contains(key) && !Boolean.FALSE.equals(bizVisible.get(key))) {
                regained.add(key);
            }
        }
        view.getPageCache().put(HIDING_NO_MODEL_PERM_BUTTON, "true");
        try {
            if (!regained.isEmpty()) {
                view.setVisible(true, regained.toArray(new String[0]));
            }
            if (!noPerm.isEmpty()) {
                view.setVisible(false, noPerm.toArray(new String[0]));
            }
        } finally {
            view.getPageCache().remove(HIDING_NO_MODEL_PERM_BUTTON);
        }
        view.getPageCache().put(NO_MODEL_PERM_BUTTON, toByteSerialized(noPerm));
    }

    default boolean isHidingNoModelPermButton() {
        return "true".equals(bcmView().getPageCache().get(HIDING_NO_MODEL_PERM_BUTTON));
    }

    @SuppressWarnings("unchecked")
    default Set<String> getNoModelPermButtonKeyFromPageCache() {
        String cached = bcmView().getPageCache().get(NO_MODEL_PERM_BUTTON);
        return StringUtils.isEmpty(cached) ? new HashSet<>(0) : (Set<String>) deSerializedBytes(cached);
    }

    /**
     * The visibility the page itself last asked for, per button.
     */
    @SuppressWarnings("unchecked")
    default Map<String, Boolean> getBizVisibleFromPageCache() {
        String cached = bcmView().getPageCache().get(BIZ_VISIBLE);
        return StringUtils.isEmpty(cached) ? new HashMap<>(16) : (Map<String, Boolean>) deSerializedBytes(cached);
    }

    default void updateBizVisibleFromPageCache(Map<String, Boolean> bizVisible) {
        bcmView().getPageCache().put(BIZ_VISIBLE, toByteSerialized(new HashMap<>(bizVisible)));
    }

    /**
     * Registers the page's single-member dimension fields and the kind of member each may take.
     */
    @SuppressWarnings("unchecked")
    default void initSingleMemberF7(Map<String, SingleF7TypeEnum> dimKeyMap2Type) {
        IPageCache pageCache = bcmView().getPageCache();
        String cached = pageCache.get(DIM_KEY_MAP_2_TYPE);
        Map<String, SingleF7TypeEnum> all = StringUtils.isEmpty(cached) ? new HashMap<>(16)
                : (Map<String, SingleF7TypeEnum>) deSerializedBytes(cached);
        all.putAll(dimKeyMap2Type);
        pageCache.put(DIM_KEY_MAP_2_TYPE, toByteSerialized(new HashMap<>(all)));
    }

    default void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        for (String key : dimKeys) {
            map.put(key, type);
        }
    }

    /**
     * The select handling of the page's single-member F7s: the page's own when it has one, else
     * a model must be chosen and the F7 is narrowed by setSingleF7Filter.
     */
    default SingleMemberF7Util.ISingleMemberF7Handle getSingleMemberF7Handle(List<String> dimKeys) {
        if (getPlugin() instanceof SingleMemberF7Util.ISingleMemberF7Handle) {
            return (SingleMemberF7Util.ISingleMemberF7Handle) getPlugin();
        }
        return event -> {
            if (getModelId() == 0L) {
                bcmView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_2", "fi-bcm-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            if (event.getSource() instanceof BasedataEditSingleMemberF7) {
                setSingleF7Filter((BasedataEditSingleMemberF7) event.getSource());
            }
        };
    }

    /**
     * Binds a single-member F7 to the current model; an organisation F7 also to the page's
     * consolidation scheme.
     */
    default void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        bdEdit.setModelId(getModelId());
        if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            long cslSchemeId = OrgUtils.getF7Id(bcmView().getModel(), "cslscheme");
            if (cslSchemeId != 0L) {
                if (bdEdit.getCustomData() == null) {
                    bdEdit.setCustomData(new HashMap<>(1));
                }
                bdEdit.getCustomData().put("cslscheme", cslSchemeId);
            }
        }
    }

    /**
     * On a page opened from a guide page, the model and the single-member dimension fields the
     * guide has filled are locked.
     */
    @SuppressWarnings("unchecked")
    default void setF7Disable() {
        IFormView view = bcmView();
        if (!GuidePageUtils.isFromGuide(view)) {
            return;
        }
        List<String> keys = new ArrayList<>(8);
        keys.add("model");
        String cached = view.getPageCache().get(DIM_KEY_MAP_2_TYPE);
        if (StringUtils.isNotEmpty(cached)) {
            keys.addAll(((Map<String, SingleF7TypeEnum>) deSerializedBytes(cached)).keySet());
        }
        IDataModel model = view.getModel();
        List<String> filled = new ArrayList<>(keys.size());
        for (String key : keys) {
            if (model.getDataEntityType().getProperties().containsKey(key) && model.getValue(key) != null) {
                filled.add(key);
            }
        }
        if (!filled.isEmpty()) {
            view.setEnable(false, filled.toArray(new String[0]));
        }
    }

    /**
     * Saves the member just chosen in a dimension field as the user's selection for the model.
     */
    default void savetUserSelectWhenOtherChange(String key, UserSelectModel userSelectModel) {
        long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        // only the member fields the selection keeps are read as member pickers (a text field such as the check
        // page's process is none)
        String memberId = Arrays.asList("scenario", "year", "period", "entity", "currency", "cslscheme").contains(key)
                ? UserSelectUtil.getF7SelectId(bcmView(), key) : null;
        userSelectModel.setModel(String.valueOf(modelId));
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setApplication(getApplicationType());
        userSelectModel.setOnlyModel(false);
        switch (key) {
            case "scenario":
                userSelectModel.setScene(memberId);
                break;
            case "year":
                userSelectModel.setYear(memberId);
                break;
            case "period":
                userSelectModel.setPeriod(memberId);
                break;
            case "entity":
                userSelectModel.setOrg(memberId);
                break;
            case "currency":
                userSelectModel.setCurrency(memberId);
                break;
            case "cslscheme":
                userSelectModel.setCslScheme(memberId);
                break;
            default:
                break;
        }
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    /**
     * A dynamic page's entity type: the form's own fields plus one field per element of the page
     * built for it (entries of the page as entry fields, their rows with id and seq).
     */
    default void getBcmEntityType(GetEntityTypeEventArgs e) {
        if (!(getPlugin() instanceof DynamicPage)) {
            return;
        }
        Page page = ((DynamicPage) getPlugin()).getPage(bcmView());
        if (page == null) {
            return;
        }
        MainEntityType original = e.getOriginalEntityType();
        MainEntityType type = new MainEntityType(original.getName());
        for (IDataEntityProperty property : new ArrayList<>(original.getProperties())) {
            type.addProperty(property);
        }
        for (Area area : page.getAreaList()) {
            for (Element element : area.getElementListList()) {
                type.addProperty(createDynamicProperty(element));
            }
        }
        for (DynamicEntry entry : page.getEntryList()) {
            EntryType entryType = new EntryType(entry.getSign());
            LongProp id = new LongProp();
            id.setName("id");
            entryType.addProperty(id);
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            entryType.addProperty(seq);
            for (Element element : entry.getElementList()) {
                entryType.addProperty(createDynamicProperty(element));
            }
            EntryProp entryProp = new EntryProp();
            entryProp.setName(entry.getSign());
            entryProp.setItemType(entryType);
            type.addProperty(entryProp);
        }
        e.setNewEntityType(type);
    }

    /**
     * The field of an element, by the field type the element edits.
     */
    default DynamicProperty createDynamicProperty(Element element) {
        Map<String, Object> meta = element.toMetadata();
        String fieldType = String.valueOf(meta.get("fieldType"));
        DynamicProperty property;
        switch (fieldType) {
            case "basedata":
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setBaseEntityId(element.getEntity());
                basedataProp.setDisplayProp("name");
                property = basedataProp;
                break;
            case "decimal":
                property = new DecimalProp();
                break;
            case "date":
                property = new DateTimeProp();
                break;
            case "checkbox":
                property = new BooleanProp();
                break;
            case "combo":
                property = new ComboProp();
                break;
            default:
                property = new TextProp();
                break;
        }
        property.setName(element.getSign());
        return property;
    }

    /**
     * The control of a dynamic page's element, bound to the view and its model; base-data fields
     * take the page's F7 filtering when the page listens for it.
     */
    default void getBcmControl(OnGetControlArgs e) {
        if (!(getPlugin() instanceof DynamicPage)) {
            return;
        }
        Page page = ((DynamicPage) getPlugin()).getPage(bcmView());
        Element element = page == null ? null : page.findElementBySign(e.getKey());
        if (element == null) {
            return;
        }
        String fieldType = String.valueOf(element.toMetadata().get("fieldType"));
        FieldEdit edit;
        switch (fieldType) {
            case "basedata":
                BasedataEdit basedataEdit = new BasedataEdit();
                if (getPlugin() instanceof BeforeF7SelectListener) {
                    basedataEdit.addBeforeF7SelectListener((BeforeF7SelectListener) getPlugin());
                }
                edit = basedataEdit;
                break;
            case "decimal":
                edit = new DecimalEdit();
                break;
            case "date":
                edit = new DateEdit();
                break;
            case "checkbox":
                edit = new CheckBoxEdit();
                break;
            case "combo":
                edit = new ComboEdit();
                break;
            default:
                edit = new TextEdit();
                break;
        }
        edit.setKey(e.getKey());
        edit.setFieldKey(e.getKey());
        edit.setView(bcmView());
        edit.setModel(bcmView().getModel());
        e.setControl(edit);
    }

    /**
     * The id of the model's dimension with the number.
     */
    default long queryDimensionId(long modelId, String dimNumber) {
        return MemberReader.getDimensionIdByNum(modelId, dimNumber);
    }

    /**
     * Per org id, the id of its base member: the member a shared org copies (copyfrom), else the
     * org itself.
     */
    default Map<Long, Long> getEntityBaseMemberIds(Set<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            long copyfrom = org.getLong("copyfrom.id");
            result.put(org.getLong("id"), copyfrom == 0L ? org.getLong("id") : copyfrom);
        }
        return result;
    }

    /**
     * The org tree of the model (names shown as showType tells), shared members left out unless
     * withShare, and with checkPerm only the orgs the user has permission on; null when no org is
     * left.
     */
    default OrgTreeNode initOrgTree(long modelId, String showType, boolean withShare, boolean checkPerm) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,parent,storagetype", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        if (!withShare) {
            orgs.removeIf(org -> StorageTypeEnum.SHARE.index.equals(org.getString("storagetype")));
        }
        if (checkPerm && !orgs.isEmpty()) {
            Set<Long> ids = new HashSet<>(orgs.size());
            orgs.forEach(org -> ids.add(org.getLong("id")));
            Set<Long> noPerm = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(
                    queryDimensionId(modelId, "Entity"), "bcm_entitymembertree", ids);
            orgs.removeIf(org -> noPerm.contains(org.getLong("id")));
        }
        return orgs.isEmpty() ? null : TreeBuilder.getOrgCslTree(orgs, showType);
    }

    /**
     * The org tree below rootOrgId: the org nodes of the model that pass the filter (with
     * isContainsSubOrgs those below the root too, else the root alone), less those the user has no
     * permission on unless isIgnoreOrgPermFilter; built by createRootOrgTreeNode. Null when no
     * org is left.
     */
    default OrgTreeNode initOrgTree(long modelId, long rootOrgId, boolean isContainsSubOrgs, String showType,
            boolean isShowRate, boolean isOpened, Predicate<IDNumberTreeNode> filter) {
        List<IDNumberTreeNode> orgNodes = new ArrayList<>(16);
        for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache(MemberReader.ENTITY, modelId).values()) {
            if (filter == null || filter.test(node)) {
                orgNodes.add(node);
            }
        }
        Map<String, List<Long>> need2RemoveNodes = new HashMap<>(2);
        if (!isIgnoreOrgPermFilter() && !orgNodes.isEmpty()) {
            Set<Long> ids = new HashSet<>(orgNodes.size());
            orgNodes.forEach(node -> ids.add(node.getId()));
            need2RemoveNodes.put("noPermNodeIds", new ArrayList<>(PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(
                    queryDimensionId(modelId, "Entity"), "bcm_entitymembertree", ids)));
        }
        return createRootOrgTreeNode(modelId, rootOrgId, need2RemoveNodes, orgNodes, showType, isShowRate, isOpened, isContainsSubOrgs);
    }

    /**
     * The tree of the org nodes under rootOrgId (the root alone unless isContainsSubOrgs), less the
     * ids listed in need2RemoveNodes, names shown as showType tells, opened when isOpened; null
     * when the root is not among the nodes.
     */
    default OrgTreeNode createRootOrgTreeNode(long modelId, long rootOrgId, Map<String, List<Long>> need2RemoveNodes,
            List<IDNumberTreeNode> orgNodes, String showType, boolean isShowRate, boolean isOpened, boolean isContainsSubOrgs) {
        Set<Long> keep = new HashSet<>(orgNodes.size());
        orgNodes.forEach(node -> keep.add(node.getId()));
        if (need2RemoveNodes != null) {
            need2RemoveNodes.values().forEach(keep::removeAll);
        }
        if (!keep.contains(rootOrgId)) {
            return null;
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,parent,storagetype", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        Map<Long, Long> parentOf = new HashMap<>(orgs.size());
        orgs.forEach(org -> parentOf.put(org.getLong("id"), org.getLong("parent")));
        orgs.removeIf(org -> {
            long id = org.getLong("id");
            if (!keep.contains(id)) {
                return true;
            }
            if (id == rootOrgId) {
                return false;
            }
            if (!isContainsSubOrgs) {
                return true;
            }
            // kept only below the root
            for (Long p = parentOf.get(id); p != null && p != 0L; p = parentOf.get(p)) {
                if (p == rootOrgId) {
                    return false;
                }
            }
            return true;
        });
        OrgTreeNode root = TreeBuilder.getOrgCslTree(orgs, showType);
        root.SetIsOpened(isOpened);
        return root;
    }

    /** Whether the page's org trees show orgs the user has no permission on as well. */
    default boolean isIgnoreOrgPermFilter() {
        return false;
    }

    /**
     * The orgs of the model (id, name, number, parent, isleaf, currency.name), in the order of the
     * member tree.
     */
    default DynamicObjectCollection getOrgDynamicObjectCollection(Object modelId) {
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,parent,isleaf,currency.name",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))}, "dseq");
    }

    /**
     * The orgs of the model that also meet the builder's filters (same fields and order as
     * getOrgDynamicObjectCollection).
     */
    default DynamicObjectCollection getCustomOrgDynamicObjectCollection(Object modelId,
            QFBuilder builder) {
        List<QFilter> filters = new ArrayList<>(builder.toList());
        filters.add(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,parent,isleaf,currency.name",
                filters.toArray(new QFilter[0]), "dseq");
    }

    /**
     * Drops from the org rows those the user has no permission on, unless a member below them
     * (within the rows) is permitted, so the tree still leads to every permitted org.
     */
    default void delOrgMenberPerm(DynamicObjectCollection orgs, Object modelId) {
        long model = LongUtil.toLong(modelId);
        PermissionService permService = getPermService(model);
        if (orgs == null || orgs.isEmpty() || permService.isAdmin()) {
            return;
        }
        Map<Long, List<Long>> relationMap = new HashMap<>(orgs.size());
        for (DynamicObject org : orgs) {
            Object parent = org.get("parent");
            long parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : LongUtil.toLong(parent);
            relationMap.computeIfAbsent(parentId, k -> new ArrayList<>(8)).add(org.getLong("id"));
        }
        long dimId = queryDimensionId(model, "Entity");
        orgs.removeIf(org -> !permService.memberCanShow(dimId, org.getLong("id"), relationMap));
    }

    /**
     * Drops from the org tree the orgs (with the nodes below them) of an org view (cslscheme) the
     * user has no permission on; orgs of no view stay.
     */
    default void filterNoPermCslSchemeOrg(Long modelId, OrgTreeNode root) {
        Set<Long> permitted = kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper
                .getCurrUserHavePermCslSchemeId(String.valueOf(modelId), 0L, false);
        Set<String> noPermOrgIds = new HashSet<>(8);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,cslscheme",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            long cslScheme = org.getLong("cslscheme");
            if (cslScheme != 0L && !permitted.contains(cslScheme)) {
                noPermOrgIds.add(org.getString("id"));
            }
        }
        if (noPermOrgIds.isEmpty()) {
            return;
        }
        List<AbstractTreeNode<Object>> toVisit = new ArrayList<>(16);
        toVisit.add(root);
        while (!toVisit.isEmpty()) {
            AbstractTreeNode<Object> node = toVisit.remove(toVisit.size() - 1);
            if (node.getChildren() == null) {
                continue;
            }
            for (Object child : new ArrayList<>(node.getChildren())) {
                AbstractTreeNode<Object> childNode = (AbstractTreeNode<Object>) child;
                if (noPermOrgIds.contains(childNode.getId())) {
                    node.removeChild(childNode);
                } else {
                    toVisit.add(childNode);
                }
            }
        }
    }

    default boolean isModelManager(long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }

    /** The user may read and write the org of the page's model; model managers always may. */
    default boolean checkOrgMemberIsReadAndWrite(String orgId) {
        if (isModelManager(getModelId())) {
            return true;
        }
        return getPermService(getModelId()).hasWritePerm(queryDimensionId(getModelId(), "Entity"), LongUtil.toLong(orgId));
    }

    /** The user may only read the org of the page's model; never for model managers. */
    default boolean checkOrgMemberIsOnlyRead(String orgId) {
        if (isModelManager(getModelId())) {
            return false;
        }
        return getPermService(getModelId()).hasReadPerm(queryDimensionId(getModelId(), "Entity"), LongUtil.toLong(orgId));
    }

    /** The user has no permission on the org of the page's model; never for model managers. */
    default boolean checkOrgMemberIsNoPerm(String orgId) {
        if (isModelManager(getModelId())) {
            return false;
        }
        return getPermService(getModelId()).hasNoPerm(queryDimensionId(getModelId(), "Entity"), LongUtil.toLong(orgId));
    }

    /**
     * The user's permissions on the orgs of the page's model, kept in the page cache
     * (PermCacheKey.ORG_PERM_CACHE_KEY, as JSON) where the page's other parts read them.
     */
    default PermPackageList getPermMapFromCache() {
        IPageCache pageCache = bcmView().getPageCache();
        String cached = pageCache.get(PermCacheKey.ORG_PERM_CACHE_KEY);
        if (StringUtils.isNotEmpty(cached)) {
            return SerializationUtils.fromJsonString(cached,
                    PermPackageList.class);
        }
        PermPackageList perms = getPermService(getModelId())
                .getDimPermSet(queryDimensionId(getModelId(), "Entity"));
        pageCache.put(PermCacheKey.ORG_PERM_CACHE_KEY,
                SerializationUtils.toJsonString(perms));
        return perms;
    }

    /** Hides the buttons whose permission item the user does not hold on the model (see getButtonsPerm). */
    default void checkItemAuthForHide(String... buttons) {
        getButtonsPerm(buttons).forEach((button, perm) -> bcmView().setVisible(perm != 0, button));
    }
}
