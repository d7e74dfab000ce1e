/*
 * Builds, but does not open, the parameters of a modal multi-select list over exported-file
 * records at 960 by 580. The calling plugin's model id is passed along so the list can be tied to
 * that model.
 */
package kd.fi.bcm.formplugin.report.util;

import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class MultiExportFormUtil {

    public static ListShowParameter showDelTempFiles(AbstractBaseFormPlugin multiExportPlugin) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_exporturllist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("modelId", multiExportPlugin.getModelId());
        return showParameter;
    }

}
