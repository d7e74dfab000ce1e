/*
 * Checks a user-defined dimension import row that adds a member. The row is refused when its
 * parent is a leaf that is also a system-preset member, and the message names that parent's
 * number. A row that updates an existing member passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.udefinedim;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * A new member of the dimension goes below a member that may take one: not below a preset
 * (system) leaf.
 */
public class NewMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // An existing record means the row updates a member rather than adding one, so no new
        // child is placed.
        if (RowDataExtUtil.getExistingRecord(bill).isPresent()) {
            return Optional.empty();
        }
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // Both conditions must hold. A system leaf refuses the row, while a system member that has
        // children or a custom leaf accepts it.
        if (parent.isPresent() && parent.get().getBoolean("isleaf")
                && String.valueOf(DimMemTypeEnum.SYSMEM.getIndex()).equals(parent.get().getString("issysmember"))) {
            return Optional.of(ImportMsgUtils.cannotAddNewChild(parent.get().getString("number")));
        }
        return Optional.empty();
    }
}
