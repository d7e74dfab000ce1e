package kd.fi.bcm.formplugin.intergration.di.utils;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * The user's saved selection (model and dimension members) on the data-integration pages: filled
 * in when a page opens, reloaded when the model changes and saved when a member is chosen.
 */
public class DIUserSelectUtil {

    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    private static final String SELECT_FIELDS = "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,"
            + "currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";

    private DIUserSelectUtil() {
    }

    /**
     * Fills the page's fields from the saved selection when it opens: the model first, then the
     * other keys with the members saved for that model.
     */
    public static void useSelectAfterCreateNewData(IFormView view, List<String> keys) {
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(view, UserSelectUtil.model);
        if (modelId == null || modelId.isEmpty() || "0".equals(modelId)) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue(UserSelectUtil.model, modelId);
        view.getPageCache().put(KEY_MODEL_ID, modelId);
        fillDimensions(view, modelId, keys);
    }

    /**
     * After the model changed: the permissions of the new model are cached and its saved members
     * put in the dimension fields; the model is saved as the user's selection.
     */
    public static void propertyChangedModelUse(IFormView view, List<String> dimKeys) {
        String modelId = UserSelectUtil.getF7SelectId(view, UserSelectUtil.model);
        IPageCache pageCache = view.getPageCache();
        if (modelId == null) {
            pageCache.remove(KEY_MODEL_ID);
            return;
        }
        pageCache.put(KEY_MODEL_ID, modelId);
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        SingleMemberF7Util.cacheModelPrem(pageCache, Long.valueOf(modelId), application);
        SingleMemberF7Util.cacheDimPrem(pageCache, Long.valueOf(modelId), dimKeys);
        fillDimensions(view, modelId, dimKeys);
        UserSelectUtil.saveUserSelectWhenModelChange(view, modelId);
    }

    /**
     * A member chosen in a field: one the user may not pick is cleared, otherwise it is saved as
     * the user's selection. Returns whether the member stays.
     */
    public static boolean propertyChangedUse(IFormView view, String key, DynamicObject newValue, boolean isOnlyLeaf, boolean hasCurrency) {
        if ("currency".equals(key) && !hasCurrency) {
            return true;
        }
        boolean kept = SingleMemberF7Util.isSureReturn(view.getPageCache(), key, newValue, isOnlyLeaf);
        IDataModel model = view.getModel();
        if (!kept) {
            model.beginInit();
            model.setValue(key, null);
            model.endInit();
            view.updateView(key);
            return false;
        }
        String modelId = view.getPageCache().get(KEY_MODEL_ID);
        if (modelId == null || newValue == null) {
            return true;
        }
        UserSelectModel userSelect = new UserSelectModel();
        userSelect.setModel(modelId);
        userSelect.setModifier(RequestContext.get().getUserId());
        userSelect.setApplication(ModelUtil.queryApp(view));
        userSelect.setOnlyModel(false);
        String memberId = String.valueOf(newValue.getLong("id"));
        switch (key) {
            case "scenario":
                userSelect.setScene(memberId);
                break;
            case "year":
                userSelect.setYear(memberId);
                break;
            case "period":
                userSelect.setPeriod(memberId);
                break;
            case "entity":
                userSelect.setOrg(memberId);
                break;
            case "currency":
                userSelect.setCurrency(memberId);
                break;
            case "cslscheme":
                userSelect.setCslScheme(memberId);
                break;
            default:
                return true;
        }
        UserSelectUtil.savetUserSelect(userSelect);
        return true;
    }

    private static void fillDimensions(IFormView view, String modelId, List<String> keys) {
        IDataModel model = view.getModel();
        Map<String, String> saved = UserSelectUtil.getUserSelectMapById(modelId, SELECT_FIELDS, ModelUtil.queryApp(view), keys);
        model.beginInit();
        for (String key : keys) {
            if (UserSelectUtil.model.equals(key) || !model.getDataEntityType().getProperties().containsKey(key)) {
                continue;
            }
            String memberId = saved.get(key);
            model.setValue(key, memberId == null || "0".equals(memberId) ? null : memberId);
        }
        model.endInit();
        for (String key : keys) {
            view.updateView(key);
        }
    }
}
