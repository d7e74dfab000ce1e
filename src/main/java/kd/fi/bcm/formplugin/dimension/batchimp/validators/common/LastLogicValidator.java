package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The last check of a row, once its parent and stored member are known: a stored member is not
 * moved below itself or one of its own members (that would close a cycle).
 */
public class LastLogicValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return -10;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        if (existing.isPresent() && parent.isPresent()) {
            String own = existing.get().getString("longnumber");
            String parentLongNumber = parent.get().getString("longnumber");
            if (own != null && parentLongNumber != null && (parentLongNumber.equals(own) || parentLongNumber.startsWith(own + '!'))) {
                return Optional.of(ImportMsgUtils.existReferCircle(parent.get().getString("number")));
            }
        }
        return Optional.empty();
    }
}
