/*
 * Fills rule dimension member-tree records during batch import. After the base assembly, ismerge
 * defaults to true when the row has no value for it, and status and enable become C and 1. Base
 * and share members get nothing extra.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

public class RuleDimensionBatchImport extends AbstractDimensionBatchImport {
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        Map<String, Object> data = bill.getData();
        // A missing ismerge is stored as Boolean.TRUE, and any other value is passed through
        // unchanged.
        memberTreeDy.set("ismerge",
                data.get("ismerge") == null ? Boolean.TRUE : data.get("ismerge"));
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {

    }

    @Override
    public String getMemberName() {
        return "bcm_rulemember";
    }
}
