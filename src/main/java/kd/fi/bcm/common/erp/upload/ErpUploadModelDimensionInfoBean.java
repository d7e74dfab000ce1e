package kd.fi.bcm.common.erp.upload;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dimensions of a model in an ERP upload scheme: dimension property to the field it is written to.
 */
public class ErpUploadModelDimensionInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> propertyToFiledNameMap = new LinkedHashMap<>(16);

    public Map<String, String> getPropertyToFiledNameMap() {
        return propertyToFiledNameMap;
    }

    public void setPropertyToFiledNameMap(Map<String, String> propertyToFiledNameMap) {
        this.propertyToFiledNameMap = propertyToFiledNameMap;
    }
}
