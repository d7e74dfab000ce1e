// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/** One model parameter being edited: its model, number and value (JSON text or a plain value). */
public class ParamSettingModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private long modelId;
    private String number;
    private String params;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /** The value parsed: a JSON object or array, else the plain text. */
    public Object getParamsWithDateType() {
        if (params == null) {
            return null;
        }
        try {
            return JSON.parse(params);
        } catch (RuntimeException e) {
            return params;
        }
    }
}
