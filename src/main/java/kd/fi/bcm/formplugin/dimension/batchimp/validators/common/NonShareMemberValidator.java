/*
 * Enforces both sides of the not-shared storage type, using the parent kept with the row and the
 * stored shared copies of the row's number.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The "not shared" storage type: nothing is shared below a member of that type, and a member that
 * is shared already does not take it.
 */
public class NonShareMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // Only a shared row under a parent stored as not-shared is refused; a row without a
        // resolved parent skips this check.
        if (ImportHelper.isShareType(bill.getData()) && parent.isPresent()
                && StorageTypeEnum.UNSHARE.index.equals(parent.get().getString("storagetype"))) {
            return Optional.of(ImportMsgUtils.parentMemberIsNonShareType());
        }
        // A row set to not-shared is refused while any shared copy of its number is stored.
        if (StorageTypeEnum.UNSHARE.index.equals(String.valueOf(bill.getData().get("storagetype")))
                && !PersistProxy.instance.listShareMembers(bill.getData().getString("number")).isEmpty()) {
            return Optional.of(ImportMsgUtils.noPermitToChangeStoreType());
        }
        return Optional.empty();
    }
}
