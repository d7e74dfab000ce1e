/*
 * Uses the stored member and parent kept with the row. An existing member is refused only if it is
 * preset, and only a new member is checked against its parent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * Preset (system) members are not overridden, and no member is added below a preset leaf.
 */
public class SystemMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        // For a stored member the result depends only on that member; the parent is not looked at.
        if (existing.isPresent()) {
            return isSysMember(existing.get()) ? Optional.of(ImportMsgUtils.isSysMember()) : Optional.empty();
        }
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        if (parent.isPresent() && isSysMember(parent.get()) && parent.get().getBoolean("isleaf")) {
            return Optional.of(ImportMsgUtils.notAllowAppendChildForSysMember());
        }
        return Optional.empty();
    }

    static boolean isSysMember(DynamicObject member) {
        // Compares the issysmember text with the preset type's index as text; a null issysmember
        // never matches.
        return String.valueOf(DimMemTypeEnum.SYSMEM.getIndex()).equals(member.getString("issysmember"));
    }
}
