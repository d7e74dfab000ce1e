/*
 * Checks only the trimmed text of the optional scale field; an empty one passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * An account scale, when given, is a whole number from -4 to 15.
 */
public class ScaleValueValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String scale = ImportHelper.getImportBillProp(bill, "scale").toString().trim();
        if (scale.isEmpty()) {
            return Optional.empty();
        }
        // The pattern allows a minus sign, any leading zeros and one or two digits. So "-05" and
        // "007" pass as -5 and 7, while "+3", "1.5" and "100" fail before parsing; the range then
        // refuses "-5" and "16".
        if (!scale.matches("-?0*\\d{1,2}") || Integer.parseInt(scale) < -4 || Integer.parseInt(scale) > 15) {
            return Optional.of(ImportMsgUtils.scaleValueIllegal());
        }
        return Optional.empty();
    }
}
