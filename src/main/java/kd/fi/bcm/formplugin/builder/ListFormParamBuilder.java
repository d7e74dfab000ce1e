/*
 * Each builder owns one ListShowParameter, created with it. Every setter writes straight into that
 * parameter and returns the builder, so calls can be chained in any order. build hands back that
 * same instance rather than a copy, so any setter called after build still changes the parameter
 * already returned.
 */
package kd.fi.bcm.formplugin.builder;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Builds the show parameter of a list form step by step: where it opens, which bill's list,
 * page id, caption, right check, custom parameters and the close callback.
 */
public class ListFormParamBuilder {

    /**
     * showType and targetKey both write into this parameter's open style, so neither call
     * overwrites the other.
     */
    private final ListShowParameter parameter = new ListShowParameter();

    public ListFormParamBuilder showType(ShowType showType) {
        parameter.getOpenStyle().setShowType(showType);
        return this;
    }

    public ListFormParamBuilder targetKey(String targetKey) {
        parameter.getOpenStyle().setTargetKey(targetKey);
        return this;
    }

    public ListFormParamBuilder billFormId(String billFormId) {
        parameter.setBillFormId(billFormId);
        return this;
    }

    public ListFormParamBuilder pageId(String pageId) {
        parameter.setPageId(pageId);
        return this;
    }

    public ListFormParamBuilder caption(String caption) {
        parameter.setCaption(caption);
        return this;
    }

    public ListFormParamBuilder hasRight(boolean hasRight) {
        parameter.setHasRight(hasRight);
        return this;
    }

    /**
     * Each key and value go straight to setCustomParam, one pair per call.
     */
    public ListFormParamBuilder customParam(String key, Object value) {
        parameter.setCustomParam(key, value);
        return this;
    }

    public ListFormParamBuilder closeCallBack(CloseCallBack closeCallBack) {
        parameter.setCloseCallBack(closeCallBack);
        return this;
    }

    /**
     * Calling build twice gives the same object both times.
     */
    public ListShowParameter build() {
        return parameter;
    }
}
