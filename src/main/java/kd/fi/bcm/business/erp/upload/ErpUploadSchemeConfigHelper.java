package kd.fi.bcm.business.erp.upload;

import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.erp.upload.ErpUploadModelDimensionInfoBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;

/**
 * Reads and builds the settings of ERP upload schemes.
 */
public class ErpUploadSchemeConfigHelper {

    private ErpUploadSchemeConfigHelper() {
    }

    /** The settings stored as JSON in a scheme's config field; null when there are none. */
    public static ErpUploadSchemeConfigBean getConfigBean(String config) {
        if (config == null || config.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(config, ErpUploadSchemeConfigBean.class);
    }

    /**
     * The dimensions of the model: the property of each dimension in the upload data (the prefix, e.g. "sub" for the
     * sub model, followed by the lower-case dimension number) to the field the dimension's members are written to.
     */
    public static ErpUploadModelDimensionInfoBean getModelDimensionInfo(Long modelId, String prefix) {
        ErpUploadModelDimensionInfoBean info = new ErpUploadModelDimensionInfoBean();
        QFilter filter = new QFilter("model", "=", modelId);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter[]{filter},
                "dseq")) {
            info.getPropertyToFiledNameMap().put(prefix + dim.getString("number").toLowerCase(Locale.ENGLISH),
                    dim.getString("fieldmapped"));
        }
        return info;
    }
}
