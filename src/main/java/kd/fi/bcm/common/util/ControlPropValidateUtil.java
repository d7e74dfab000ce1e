package kd.fi.bcm.common.util;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;

/**
 * Checks that the fields of a form that must be filled in are.
 */
public class ControlPropValidateUtil {

    private ControlPropValidateUtil() {
    }

    /**
     * The tip for the first must-input field of the form's data that is empty, none when all are
     * filled in.
     */
    public static Optional<String> validateData(IDataModel model) {
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof FieldProp && ((FieldProp) property).isMustInput()) {
                Object value = data.get(property.getName());
                if (value == null || value.toString().trim().isEmpty()) {
                    String name = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
                    return Optional.of(String.format(ResManager.loadKDString("请填写“%s”。", "ControlPropValidateUtil_0",
                            "fi-bcm-common"), name));
                }
            }
        }
        return Optional.empty();
    }
}
