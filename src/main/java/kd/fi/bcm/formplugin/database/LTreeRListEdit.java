package kd.fi.bcm.formplugin.database;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * A dimension member field picked on a form with the member tree on the left and the members of the
 * chosen node on the right (form bcm_ltreerlistf7), narrowed by the field's filters and those the
 * page adds before the pick.
 */
public class LTreeRListEdit extends DimSingleBasedataedit {

    /** The pick form. */
    public static final String FORM_ID = "bcm_ltreerlistf7";

    @Override
    public void click() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        int row = currentRow();
        String field = f7Name == null ? getFieldKey() : f7Name;
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, model == null ? null
                : row >= 0 ? model.getValue(field, row) : model.getValue(field));
        evt.setFormShowParameter(parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        List<String> filters = new ArrayList<>(8);
        for (QFilter filter : getQFilters()) {
            filters.add(filter.toSerializedString());
        }
        for (QFilter filter : evt.getCustomQFilters()) {
            filters.add(filter.toSerializedString());
        }
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("entity", entity);
        parameter.setCustomParam("displayProp", getDisplayProp());
        parameter.setCustomParam("searchProp", editSearchProp);
        parameter.setCustomParam("customData", customData);
        parameter.setCustomParam("filters", filters);
        if (f7title != null) {
            parameter.setCaption(f7title);
        }
        CloseCallBack callBack = new CloseCallBack();
        callBack.setControlKey(getKey());
        parameter.setCloseCallBack(callBack);
        view.showForm(evt.getFormShowParameter());
    }
}
