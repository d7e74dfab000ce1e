/*
 * Refuses a dynamic-storage account that would have no members. It passes when the row's stored
 * member has stored children, or when another waiting row names this number as its parent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * A dynamically calculated account computes from its members: an account without any (stored
 * ones, or rows of this import below it) is not dynamic.
 */
public class DynamicAccountIllegalValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // A missing storage type becomes the text "null" and so passes as not dynamic.
        if (!StorageTypeEnum.DYNAMIC.index.equals(String.valueOf(bill.getData().get("storagetype")))) {
            return Optional.empty();
        }
        String number = bill.getData().getString("number");
        // Only a row already matched to a stored member can count here; a new row has none, so for
        // it only child rows in the import can make it pass.
        boolean hasStoredChild = RowDataExtUtil.getExistingRecord(bill)
                .map((DynamicObject x) -> !PersistProxy.instance.listChildMembers(x.getLong("id")).isEmpty()).orElse(false);
        // All waiting rows of the import are scanned, so a child given later in the file counts
        // too.
        boolean hasChildRow = ImportContextHolder.getAllWaitingImportData().stream()
                .anyMatch(x -> Objects.equals(number, ImportHelper.getParentNumber(x.getData())));
        return hasStoredChild || hasChildRow ? Optional.empty() : Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
    }
}
