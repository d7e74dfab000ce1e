package kd.fi.bcm.formplugin.cslscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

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
     * The default scheme is the dimension's first scheme in display order.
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
        QFilter filter = new QFilter("model", "=", modelId);
        if (dimId != null && dimId != 0L) {
            filter.and(new QFilter("dimension", "=", dimId));
        }
        DynamicObject first = QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[] {filter}, "dseq,createdate")
                .stream().findFirst().orElse(null);
        dataModel.setValue(CSLSCHEME, first == null ? null : first.getLong("id"));
    }
}
