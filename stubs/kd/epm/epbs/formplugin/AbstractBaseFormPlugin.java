// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.LongUtil;

public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {
    /** The model the page works on: its "model" or "modelId" parameter. */
    public long getModelId() {
        Object v = getView().getFormShowParameter().getCustomParam("model");
        if (v == null) {
            v = getView().getFormShowParameter().getCustomParam("modelId");
        }
        return LongUtil.toLong(v);
    }
}
