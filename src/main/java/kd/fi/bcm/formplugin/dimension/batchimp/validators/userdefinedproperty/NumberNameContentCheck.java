/*
 * Checks an imported user-defined property value against values already stored for the same kind,
 * using a batch cache per model and dimension. It rejects the reserved number PR_NONE and an
 * existing number when the import only creates. It also rejects a name already used by a different
 * number.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty.DBBatchCache;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class NumberNameContentCheck extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 1500;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        Map<String, Object> billData = bill.getData();
        // Both lookups are keyed by the row's kind number; String.valueOf turns a missing field
        // into the text "null" rather than null.
        DBBatchCache dbBatchCache = DBBatchCache.getDBBatchCacheSingleInstance(getModelId(), getDimensionId());
        DynamicObject dbDy = dbBatchCache.getPropertyValue(String.valueOf(billData.get("userdefinedkindnumber")),
                String.valueOf(billData.get("number")));
        DynamicObject dbDyOfName = dbBatchCache.getPropertyValueByName(String.valueOf(billData.get("userdefinedkindnumber")),
                String.valueOf(billData.get("name")));
        String billName = billData.get("name").toString();
        String billNumber = billData.get("number").toString();
        // The comparison ignores case, so "pr_none" is rejected as well.
        if ("PR_NONE".equalsIgnoreCase(billNumber)) {
            return Optional.of(ImportMsgUtils.existNumberOfSys());
        }
        if (ImportOperateType.NEW == context.getImportType() && dbDy != null) {
            return Optional.of(ImportMsgUtils.existNumber());
        }
        // For an existing number, a name match is a clash only when it belongs to another value:
        // row A named "Cash" fails if B is stored as "Cash", but passes if A itself is.
        if (dbDy != null) {
            // 编码已存在时，名称不能与其他编码的属性值重名
            if (dbDyOfName != null) {
                String dbName = dbDyOfName.getString("name");
                String dbNumber = dbDyOfName.getString("number");
                if (dbName.equals(billName) && !dbNumber.equals(billNumber)) {
                    return Optional.of(ImportMsgUtils.nameHasExist());
                }
            }
        } else {
            // For a number not yet stored, any stored value with the same name in this kind is a
            // clash.
            if (dbDyOfName != null) {
                return Optional.of(ImportMsgUtils.nameHasExist());
            }
        }
        return Optional.empty();
    }

}
