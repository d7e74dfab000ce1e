/*
 * Refuses a scale on a row whose storage type is label; the scale text itself is not checked here.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * A label account keeps no values: it takes no account scale.
 */
public class StorageValueValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Blank text or spaces only count as no scale.
        boolean hasScale = !ImportHelper.getImportBillProp(bill, "scale").toString().trim().isEmpty();
        // String.valueOf turns a missing storage type into the text "null" before it is compared
        // with the label index.
        if (hasScale && StorageTypeEnum.LABEL.index.equals(String.valueOf(bill.getData().get("storagetype")))) {
            return Optional.of(ImportMsgUtils.storageTypeIllegal());
        }
        return Optional.empty();
    }
}
