package kd.fi.bcm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens the multi-member selector (bcm_multiplememberf7_adj) of a dimension of the model; the
 * members already chosen are read by the selector from the opening page's cache under the
 * dimension number.
 */
public final class MulTiF7FilterTempleUtils {

    private MulTiF7FilterTempleUtils() {
    }

    /**
     * The selector's show parameter for the model's dimension (the model of the page's cache when
     * none is given), with the caller's custom data when given; null when the model has no such
     * dimension.
     */
    public static FormShowParameter createMulTiF7ShowParameter(IPageCache pageCache, long modelId, String dimNumber,
            Map<String, Object> customData) {
        long model = modelId != 0L ? modelId : LongUtil.toLong(pageCache.get("KEY_MODEL_ID"));
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,name", new QFilter[]{
                new QFilter("model", "=", model), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return null;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_multiplememberf7_adj");
        para.setCaption(dim.getString("name"));
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("KEY_MODEL_ID", String.valueOf(model));
        para.setCustomParam("dimensionid", dim.getLong("id"));
        if (customData != null) {
            para.setCustomParam("customData", customData);
        }
        return para;
    }
}
