package kd.fi.bcm.formplugin.cslscheme;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;

/**
 * Helpers for the consolidation-scheme (org view) field of the pages.
 */
public class CslSchemeUtils {

    private static final String CSLSCHEME = "cslscheme";

    private CslSchemeUtils() {
    }

    /**
     * Puts the model's default scheme of the Entity dimension into the page's cslscheme field,
     * when the field is empty, holds a scheme of another model, or forceCover is set.
     */
    public static void setDefaultCslSchemeValue(String modelId, boolean forceCover, IFormView view) {
        long model = LongUtil.toLong(modelId);
        if (model == 0L) {
            return;
        }
        setDefaultCslSchemeValue(model, MemberReader.getDimensionIdByNum(model, "Entity"), forceCover, view);
    }

    /**
     * The default scheme is the dimension's first view in display order.
     */
    public static void setDefaultCslSchemeValue(long modelId, Long dimId, boolean forceCover, IFormView view) {
        IDataModel dataModel = view.getModel();
        if (!dataModel.getDataEntityType().getProperties().containsKey(CSLSCHEME)) {
            return;
        }
        Object current = dataModel.getValue(CSLSCHEME);
        if (!forceCover && current instanceof DynamicObject
                && QueryServiceHelper.exists("bcm_cslscheme", new QFilter[] {new QFilter("id", "=", ((DynamicObject) current).getLong("id")),
                        new QFilter("model", "=", modelId)})) {
            return;
        }
        // views only: view categories (another node type than "1") hold no members
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("nodetype", "=", "1").or(QFilter.isNull("nodetype")));
        if (dimId != null && dimId != 0L) {
            filter.and(new QFilter("dimension", "=", dimId));
        }
        DynamicObject first = QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[] {filter}, "dseq,createdate")
                .stream().findFirst().orElse(null);
        dataModel.setValue(CSLSCHEME, first == null ? null : first.getLong("id"));
    }

    /**
     * Enables or disables the org view, recording who (the current user when null) and when (now
     * when null).
     */
    public static void updateCslSchemeStatus(long cslSchemeId, boolean isEnable, Long modifierId, Date modifyTime) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(cslSchemeId, "bcm_cslscheme");
        scheme.set("isenable", isEnable);
        scheme.set("modifier", modifierId == null ? RequestContext.get().getCurrUserId() : modifierId);
        scheme.set("modifytime", modifyTime == null ? TimeServiceHelper.now() : modifyTime);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Enables the org view for the first time: its org members added but not submitted (TempSave)
     * are submitted, taking effect at the date. Returns null when done, otherwise why not.
     */
    public static String handleEnable(long cslSchemeId, String source, Date enableDate) {
        if (enableDate == null) {
            return ResManager.loadKDString("请确认组织变更的生效日期", "CslSchemeListPlugin_9", "fi-bcm-formplugin");
        }
        DynamicObject[] members = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,status,effectivedate",
                new QFilter[]{new QFilter("cslscheme", "=", cslSchemeId), new QFilter("status", "=", StatusEnum.TempSave.getValue())});
        for (DynamicObject member : members) {
            member.set("status", StatusEnum.Checked.getValue());
            member.set("effectivedate", enableDate);
        }
        SaveServiceHelper.save(members);
        return null;
    }

    /**
     * Opens the org view editor (bcm_cslschemeedit) of the model's view in a new main tab; isNew
     * tells it the view has just been added.
     */
    public static void showCslSchemeEditForm(IFormView view, String cslSchemeId, Long modelId, boolean isNew, String appId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_cslschemeedit");
        parameter.setPageId(view.getPageId() + cslSchemeId);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("cslscheme", LongUtil.toLong(cslSchemeId));
        parameter.setCustomParam("isNew", isNew);
        XkMergeUtils.setMainNewTabPage(appId, view, parameter);
        view.showForm(parameter);
    }

    /**
     * The orgs each entry is shared with by the org structure: the other nodes of the entry's org
     * (shared members of the same number under other parents). Entry id -> org ids.
     */
    public static com.google.common.collect.Multimap<Long, Long> getCommonSettingOrgs(List<Object> adjustIds,
            Map<String, Long> commonDims) {
        com.google.common.collect.Multimap<Long, Long> orgs = com.google.common.collect.ArrayListMultimap.create();
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,model,entity", new QFilter[]{new QFilter("id", "in", adjustIds)})) {
            long modelId = adjust.getLong("model");
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, adjust.getLong("entity"));
            if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache(MemberReader.ENTITY, modelId).values()) {
                if (org.getNumber().equals(node.getNumber()) && node.getId().longValue() != org.getId().longValue()) {
                    orgs.put(adjust.getLong("id"), node.getId());
                }
            }
        }
        return orgs;
    }
}
