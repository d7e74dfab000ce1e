// Stand-in for the host's form data model instance that the start gives a screen (see AbstractFormDataModel).
package standin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormModel extends AbstractFormDataModel {
    public FormModel(MainEntityType entityType) {
        super(entityType);
    }
}
