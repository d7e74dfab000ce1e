package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * Base of the row checks of a dimension import, reading the model and dimension of the import
 * running on this thread.
 */
public abstract class AbstractDimensionImportValidator implements IDimensionImportValidator {

    @Override
    public int getWeight() {
        return 0;
    }

    protected long getModelId() {
        return ImportContextHolder.getModelId();
    }

    protected long getDimensionId() {
        return Optional.ofNullable(ImportContextHolder.getImportContext().getImportDimension())
                .map((DynamicObject dim) -> dim.getLong("id")).orElse(0L);
    }
}
