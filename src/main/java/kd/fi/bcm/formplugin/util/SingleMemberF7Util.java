package kd.fi.bcm.formplugin.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * Builds the single-member F7 controls of the dimension fields and checks a picked member against
 * the model and dimension permissions cached for the page.
 */
public class SingleMemberF7Util {

    /** page cache key: "true" when the current user has root permission on the page's model */
    private static final String MODEL_PERM = "singleF7_modelPerm";

    /** page cache key prefix: dimension id and member entity of a dimension field, "id|entity" */
    private static final String DIM_PERM = "singleF7_dimPerm_";

    private static final String MODEL_ID = "singleF7_modelId";

    private SingleMemberF7Util() {
    }

    /**
     * Hook of a page that handles the select event of its single-member F7s.
     */
    public interface ISingleMemberF7Handle {
        void beforeSingleMemberF7Select(BeforeF7SelectEvent event);
    }

    /**
     * F7 for the dimension named by dimKey (a field key such as "scenario", a dimension number,
     * or a user-defined dimension key "bcm_userdefinedmembertree_ud1") on the control ctrlKey.
     */
    public static BasedataEditSingleMemberF7 getBasedataEditSingleMemberF7(IFormView view, IDataModel model, long modelId, String dimKey,
            String ctrlKey, BeforeF7SelectListener listener, boolean isOnlyReturnId, SingleF7TypeEnum type) {
        return createBasedataEditSingleMemberF7(view, model, modelId, getDimensionId(modelId, dimKey), ctrlKey, listener, isOnlyReturnId, type);
    }

    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel model, long modelId, long dimId,
            String ctrlKey, BeforeF7SelectListener listener, boolean isOnlyReturnId) {
        return createBasedataEditSingleMemberF7(view, model, modelId, dimId, ctrlKey, listener, isOnlyReturnId, SingleF7TypeEnum.COMMON);
    }

    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel model, long modelId, long dimId,
            String ctrlKey, BeforeF7SelectListener listener, boolean isOnlyReturnId, SingleF7TypeEnum type) {
        BasedataEditSingleMemberF7 f7 = new BasedataEditSingleMemberF7();
        f7.setKey(ctrlKey);
        f7.setFieldKey(ctrlKey);
        f7.setModel(model);
        f7.setView(view);
        f7.setModelId(modelId);
        f7.setDimId(dimId);
        f7.setF7Name(ctrlKey);
        f7.setF7Value(-1);
        f7.setOnlyReturnId(isOnlyReturnId);
        f7.setType(type);
        DynamicObject dim = MemberReader.getDimensionDynById(dimId);
        if (dim != null) {
            f7.setDimNumber(dim.getString("number"));
            f7.setEntity(dim.getString("membermodel"));
        }
        Map<String, Object> customData = new HashMap<>(2);
        if (type == SingleF7TypeEnum.LEAF) {
            customData.put("isOnlyLeaf", true);
        } else if (type == SingleF7TypeEnum.NOLEAF) {
            customData.put("isNotLeaf", true);
        } else if (type == SingleF7TypeEnum.ROOT) {
            f7.setFormId("bcm_singlemember_root");
        } else if (type == SingleF7TypeEnum.CUSTOM) {
            f7.setFormId("bcm_singlemember_custom");
        }
        f7.setCustomData(customData);
        f7.setQFilter(new QFilter("model", "=", modelId));
        if (listener != null) {
            f7.addBeforeF7SelectListener(listener);
        }
        return f7;
    }

    /**
     * Caches the single-member pickers of the fields: the model and the current user's root permission, and for
     * the field keys[i] its dimension dimIds[i] with the dimension's member entity.
     */
    public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel model, long modelId, List<Long> dimIds,
            List<String> keys, BeforeF7SelectListener listener) {
        IPageCache pageCache = view.getPageCache();
        boolean isRoot = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        pageCache.put(MODEL_ID, String.valueOf(modelId));
        pageCache.put(MODEL_PERM, String.valueOf(isRoot));
        for (int i = 0; i < keys.size() && i < dimIds.size(); i++) {
            DynamicObject dim = MemberReader.getDimensionDynById(dimIds.get(i));
            if (dim != null) {
                pageCache.put(DIM_PERM + keys.get(i), dimIds.get(i) + "|" + dim.getString("membermodel"));
            }
        }
    }

    /**
     * Caches whether the current user has root permission on the model, so that the members picked
     * later are checked only for other users.
     */
    public static void cacheModelPrem(IPageCache pageCache, Long modelId, ApplicationTypeEnum application) {
        boolean isRoot = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        pageCache.put(MODEL_ID, String.valueOf(modelId));
        pageCache.put(MODEL_PERM, String.valueOf(isRoot));
    }

    public static void cacheDimPrem(IPageCache pageCache, String modelId, List<String> dimKeys) {
        cacheDimPrem(pageCache, LongUtil.toLong(modelId), dimKeys);
    }

    /**
     * Caches the dimension and member entity of each dimension field of the model.
     */
    public static void cacheDimPrem(IPageCache pageCache, Long modelId, List<String> dimKeys) {
        if (modelId == null || modelId == 0L || dimKeys == null) {
            return;
        }
        pageCache.put(MODEL_ID, String.valueOf(modelId));
        for (String key : dimKeys) {
            long dimId = getDimensionId(modelId, key);
            DynamicObject dim = dimId == 0L ? null : MemberReader.getDimensionDynById(dimId);
            if (dim == null) {
                pageCache.remove(DIM_PERM + key);
            } else {
                pageCache.put(DIM_PERM + key, dimId + "|" + dim.getString("membermodel"));
            }
        }
    }

    /**
     * Whether a member picked into a dimension field may stay: it must be a leaf when only leaves
     * are allowed, and a user without root permission on the model must have permission on it.
     */
    public static boolean isSureReturn(IPageCache pageCache, String key, DynamicObject newValue, Boolean isOnlyLeaf) {
        if (newValue == null) {
            return true;
        }
        String dimInfo = pageCache.get(DIM_PERM + key);
        if (dimInfo == null) {
            return true;
        }
        String[] parts = dimInfo.split("\\|", 2);
        long dimId = LongUtil.toLong(parts[0]);
        String memberModel = parts[1];
        long memberId = newValue.getLong("id");
        if (Boolean.TRUE.equals(isOnlyLeaf)
                && QueryServiceHelper.exists(memberModel, new QFilter[] {new QFilter("id", "=", memberId), new QFilter("isleaf", "=", false)})) {
            return false;
        }
        if ("true".equals(pageCache.get(MODEL_PERM))) {
            return true;
        }
        long modelId = LongUtil.toLong(pageCache.get(MODEL_ID));
        return modelId == 0L
                || !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimId, memberModel, Collections.singletonList(memberId));
    }

    /**
     * Id of the model's dimension that a field key names, 0 when there is none.
     */
    private static long getDimensionId(long modelId, String dimKey) {
        String dimNumber;
        if (BcmBasePluginUtil.isUserDefineDimension(dimKey)) {
            dimNumber = dimKey.substring("bcm_userdefinedmembertree".length() + 1).toUpperCase(Locale.ENGLISH);
        } else {
            SysDimensionEnum sysDim = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey.toLowerCase(Locale.ENGLISH));
            dimNumber = sysDim == null ? dimKey : sysDim.getNumber();
        }
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        return dimId == null ? 0L : dimId;
    }

    /**
     * The filter on member ids (field "id") of the member tree keeping the members of the dimension
     * the current user may read or write.
     */
    public static QFilter getPermissionFilter(String memberEntity, Long dimId, long modelId) {
        return PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, memberEntity, "id");
    }
}
