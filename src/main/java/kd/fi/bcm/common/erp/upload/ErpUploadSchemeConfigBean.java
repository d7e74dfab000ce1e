/*
 * Gathers an ERP upload scheme's settings: per-dimension member selections, a common filter of the
 * same shape, the model id, and two dimension-to-field maps (one for the model and one for the
 * master model). toJsonString turns the whole bean into fastjson text.
 */
package kd.fi.bcm.common.erp.upload;

import com.alibaba.fastjson.JSON;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of an ERP upload scheme: the members taken per dimension, the common filter and the dimensions of the models.
 */
public class ErpUploadSchemeConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, so their getters return lists rather than null until a setter
     * replaces them. Each getter returns the live list.
     */
    private List<ErpUploadMemberScopeBean> config = new ArrayList<>(4);

    private List<ErpUploadMemberScopeBean> commonFilter = new ArrayList<>(4);

    /**
     * A primitive long, so it is 0 when never set.
     */
    private long modelId;

    /**
     * Both dimension infos start null; unlike the lists, they get no default object.
     */
    private ErpUploadModelDimensionInfoBean modelDimensionInfo;

    private ErpUploadModelDimensionInfoBean masterModelDimensionInfo;

    public List<ErpUploadMemberScopeBean> getConfig() {
        return config;
    }

    public void setConfig(List<ErpUploadMemberScopeBean> config) {
        this.config = config;
    }

    public List<ErpUploadMemberScopeBean> getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(List<ErpUploadMemberScopeBean> commonFilter) {
        this.commonFilter = commonFilter;
    }

    public ErpUploadModelDimensionInfoBean getModelDimensionInfo() {
        return modelDimensionInfo;
    }

    public void setModelDimensionInfo(ErpUploadModelDimensionInfoBean modelDimensionInfo) {
        this.modelDimensionInfo = modelDimensionInfo;
    }

    public ErpUploadModelDimensionInfoBean getMasterModelDimensionInfo() {
        return masterModelDimensionInfo;
    }

    public void setMasterModelDimensionInfo(ErpUploadModelDimensionInfoBean masterModelDimensionInfo) {
        this.masterModelDimensionInfo = masterModelDimensionInfo;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * fastjson serializes through the getters, so every property with a getter goes into the text.
     * By fastjson's default, null properties such as an unset dimension info are left out.
     */
    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
