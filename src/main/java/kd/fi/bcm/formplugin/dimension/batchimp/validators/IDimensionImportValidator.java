package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * A check of one dimension import row; validators with a higher weight run first.
 */
public interface IDimensionImportValidator {

    /**
     * The reason the row cannot be imported, empty when it can.
     */
    Optional<String> validate(ImportBillData billData);

    int getWeight();
}
