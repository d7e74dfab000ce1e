package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A component of a model transfer that exports the records of its entities.
 */
public interface IModelOutputComponent {

    /**
     * The primary keys to export, by entity, of the component's entities; filterPks limits the
     * component's root entity.
     */
    Map<EntityName, Set<Object>> parseExportEntityRecords(Set<Object> filterPks);

    /**
     * The model's main entities whose records the component exports, all of the model's records each.
     */
    List<String> listRelativeMainEntityNames();
}
