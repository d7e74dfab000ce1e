/*
 * Checks a non-shared row's number against the dimension's stored non-shared members, refusing by
 * import type. A NEW import refuses a known number and an OVERRIDE import refuses an unknown one;
 * any other type passes either way.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * A stored (not shared) member's number: a new-only import refuses a number the dimension holds,
 * an override-only import one it does not hold.
 */
public class MemberNumExistValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Shared rows pass at once; the lookup below sees only non-shared members.
        if (ImportHelper.isShareType(bill.getData())) {
            return Optional.empty();
        }
        // Looked up without forcing a refresh.
        boolean exists = PersistProxy.instance.getNonShareMember(bill.getData().getString("number"), false).isPresent();
        ImportOperateType type = ImportContextHolder.getImportType();
        if (type == ImportOperateType.NEW && exists) {
            return Optional.of(ImportMsgUtils.existNumber());
        }
        if (type == ImportOperateType.OVERRIDE && !exists) {
            return Optional.of(ImportMsgUtils.notExistOverrideMember());
        }
        return Optional.empty();
    }
}
