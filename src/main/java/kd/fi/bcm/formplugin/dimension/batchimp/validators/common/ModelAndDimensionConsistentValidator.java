/*
 * Compares the model and dimension numbers a row may carry with those of the current import
 * context. A blank number passes, and the dimension is compared only when the context has one.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * A row that names its model and dimension must name the ones imported into (the model by number
 * or show number).
 */
public class ModelAndDimensionConsistentValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String modelNumber = ImportHelper.getImportBillProp(bill, "model.number").toString();
        DynamicObject model = ImportContextHolder.getImportContext().getImportModel();
        // Either number of the model is accepted. With number "M1" and show number "Group", a row
        // naming "Group" passes and one naming "M2" fails.
        if (!modelNumber.isEmpty() && !modelNumber.equals(model.getString("number")) && !modelNumber.equals(model.getString("shownumber"))) {
            return Optional.of(ImportMsgUtils.inconsistentModelWithReportHead());
        }
        String dimNumber = ImportHelper.getImportBillProp(bill, "dimension.number").toString();
        DynamicObject dimension = ImportContextHolder.getImportContext().getImportDimension();
        // The dimension is compared by its number only.
        if (!dimNumber.isEmpty() && dimension != null && !dimNumber.equals(dimension.getString("number"))) {
            return Optional.of(ImportMsgUtils.inconsistentDimensionWithReportHead());
        }
        return Optional.empty();
    }
}
