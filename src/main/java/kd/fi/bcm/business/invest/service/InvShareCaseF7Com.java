package kd.fi.bcm.business.invest.service;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The share case field (sharecase, bcm_invsharecase) of an investment page: the model's cases to choose from, the
 * model's default case, the chosen case id.
 */
public class InvShareCaseF7Com {

    private static final String SHARE_CASE = "sharecase";
    private static final String ENTITY = "bcm_invsharecase";

    private final IFormView view;
    private String modelKey = "model";

    public InvShareCaseF7Com(IFormView view) {
        this.view = view;
    }

    /** The case choice lists the cases of the model. */
    public void registerF7Filter(long modelId) {
        BasedataEdit edit = view.getControl(SHARE_CASE);
        if (edit != null) {
            edit.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(new QFilter("model", "=", modelId)));
        }
    }

    /** When the model field changes, the case goes back to the new model's default. */
    public void registerActionAfterModelChange(String modelKey) {
        this.modelKey = modelKey;
        view.getModel().addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                if (modelKey.equals(e.getProperty().getName())) {
                    resetDefaultShareCase(modelKey);
                }
            }
        });
    }

    /** Sets the case to the model's default one (marked isdefault, else its first). */
    public void resetDefaultShareCase(String modelKey) {
        Object model = view.getModel().getValue(modelKey);
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id")
                : model == null ? 0L : Long.parseLong(model.toString());
        DynamicObjectCollection cases = QueryServiceHelper.query(ENTITY, "id,isdefault",
                new QFilter[]{new QFilter("model", "=", modelId)}, "id");
        Object chosen = null;
        for (DynamicObject shareCase : cases) {
            if (chosen == null || shareCase.getBoolean("isdefault")) {
                chosen = shareCase.get("id");
                if (shareCase.getBoolean("isdefault")) {
                    break;
                }
            }
        }
        view.getModel().setValue(SHARE_CASE, chosen == null ? null
                : BusinessDataServiceHelper.loadSingle(chosen, ENTITY));
    }

    /** A chosen case is handed on; an emptied choice goes back to the model's default. */
    public void propertyChanged(PropertyChangedArgs e, Consumer<Object> action) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            resetDefaultShareCase(modelKey);
            return;
        }
        action.accept(newValue);
    }

    /** The chosen case's id, 0 when none is chosen or it no longer exists. */
    public long getShareCaseId() {
        Object value = view.getModel().getValue(SHARE_CASE);
        if (!(value instanceof DynamicObject)) {
            return 0L;
        }
        long id = ((DynamicObject) value).getLong("id");
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("id", "=", id)}) ? id : 0L;
    }
}
