// Stand-in for the host platform's application home page plugin (kd.bos): its menu is recorded as shown.
package kd.bos.portal.plugin;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppHomePlugin extends AbstractFormPlugin {
    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
        standin.Shown.add(getView().getFormShowParameter().getFormId(), "navigation", menuArray);
    }
}
