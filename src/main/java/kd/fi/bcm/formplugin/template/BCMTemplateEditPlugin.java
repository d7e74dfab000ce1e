/*
 * Moves the consolidation-specific template flags between the edit form and a TemplateModel, and
 * does nothing in either direction when isEPM() is true. diffBackCommonPart copies the
 * save-by-dimension, auto-calculate and allow-addic flags from the form into the template and sets
 * fixed defaults for new templates. diffBackWebPage copies these values, plus the reclassification
 * code, back onto the form. registerListener limits the permission-class picker by the
 * KEY_MODEL_ID parameter, and afterCreateNewData hides fields depending on which page opened the
 * form.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * BCM模板编辑插件
 *
 */
public class BCMTemplateEditPlugin extends TemplateEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit permClass = getControl("permclass");
        // The KEY_MODEL_ID custom parameter is passed as is, so the permission-class choices
        // follow whatever model the opener supplied.
        PermClassEntityHelper.setPermClassFilter(permClass, this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    protected void diffBackCommonPart(TemplateModel template, boolean isNew) {
        if (isEPM()) {
            return;
        }

        template.setSaveByDim((Boolean) getValueOnModel("issavebydim"));

        template.setAutoCalculate((Boolean) this.getValueOnModel("isautocalculate"));
        Object saveByDimValue = this.getValueOnModel("issavebydim");
        // Scenes from the page cache are attached only when save-by-dimension is explicitly false;
        // a null or non-Boolean value leaves the template's scenes untouched.
        if (saveByDimValue instanceof Boolean && !((Boolean) saveByDimValue)) {
            template.put("scenes", this.getPageCache().get("scenes"));
        }

        template.setAllowaddic((Boolean) getValueOnModel("isallowaddic"));

        // These defaults are applied only to new templates, so editing an existing one keeps its
        // stored reclassification code, check-status and default-auth values.
        if (isNew) {
            template.setAccountreclass("6");
            template.setIsCheckStatus(false);
            template.setIsDefaultHasAuth(true);
        }
    }

    @Override
    protected void diffBackWebPage(TemplateModel template) {
        if (isEPM()) {
            return;
        }

        setValueOnModel("issavebydim", template.isSaveByDim());
        setValueOnModel("isautocalculate", template.isAutoCalculate());
        setValueOnModel("isallowaddic", template.isAllowaddic());
        setValueOnModel("accountreclass", template.getAccountreclass());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The two branches are exclusive: the first hides cataloguing, usage and permission
        // fields, and the second hides only the description.
        if (this.isFromWp()) {
            this.getView().setVisible(false, "templatecatalog");
            this.getView().setVisible(false, "issavebydim");
            this.getView().setVisible(false, "isonlyread");
            this.getView().setVisible(false, "usage");
            this.getView().setVisible(false, "dataunit");
            this.getView().setVisible(false, new String[]{"permscope"});
        } else if(isFromTemplateList()){
            this.getView().setVisible(false, "description");
            // The permission-class field is shown only while permscope holds the string "0".
            this.getView().setVisible("0".equals(getModel().getValue("permscope")), "permclass");
        }
    }

}
