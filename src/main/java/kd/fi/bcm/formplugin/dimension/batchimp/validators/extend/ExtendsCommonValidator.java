/*
 * Checks a row's storage and data type by the level of its parent, as kept with the row. Below a
 * level-1 parent only label storage and text data are allowed, and below a level-2 parent only
 * stored members. Deeper levels and rows without a parent are not checked.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.extend;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The levels of an extension dimension: the members below the root are business groups (labels
 * of text), the members below a group are fields (stored).
 */
public class ExtendsCommonValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        if (!parent.isPresent()) {
            return Optional.empty();
        }
        Object storageType = bill.getData().get("storagetype");
        Object dataType = bill.getData().get("datatype");
        int parentLevel = parent.get().getInt("level");
        // A missing storage or data type is not refused; only a given one is compared.
        if (parentLevel == 1) {
            if (storageType != null && !StorageTypeEnum.LABEL.index.equals(storageType.toString())) {
                return Optional.of(ImportMsgUtils.bizStoreTypeFormatIllegal());
            }
            if (dataType != null && !DataTypeEnum.TXT.index.equals(dataType.toString())) {
                return Optional.of(ImportMsgUtils.bizDatatypeFormatIllegal());
            }
        } else if (parentLevel == 2 && storageType != null && !StorageTypeEnum.STORAGE.index.equals(storageType.toString())) {
            return Optional.of(ImportMsgUtils.fieldStoreTypeFormatIllegal());
        }
        return Optional.empty();
    }
}
