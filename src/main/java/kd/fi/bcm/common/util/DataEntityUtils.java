package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * Adds fields to a form's entity at run time.
 */
public class DataEntityUtils {

    private DataEntityUtils() {
    }

    /**
     * Adds a base data (F7) field of the given key, referring to baseEntityId, to the form's main
     * entity and puts its edit control into the container.
     */
    public static void addBasedataF7ToMainEntity(Container container, MainEntityType mainEntityType, String key,
            String baseEntityId, IDataModel model, IFormView view) {
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setDisplayName(new LocaleString(key));
        prop.setBaseEntityId(baseEntityId);
        mainEntityType.addProperty(prop);
        Control edit = view.getControl(key);
        if (container != null && edit != null && !container.getItems().contains(edit)) {
            container.getItems().add(edit);
        }
    }
}
