/*
 * Imports currency dimension members with only the common row checks. Plain and shared members
 * both get status C and are enabled.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * Batch import for currency dimension members.
 */
public class CurrencyDimensionBatchImport extends AbstractDimensionBatchImport {

    /**
     * A shared row copies nothing more from its base member.
     */
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        currentMemTreeDy.set("status", "C");
        currentMemTreeDy.set("enable", "1");
        // This replaces the 2 that newMemberTree gives a new row with the stored member's flag.
        currentMemTreeDy.set("issysmember", existingStoreMemTree.get("issysmember"));
    }

    @Override
    public String getMemberName() {
        return "bcm_currencymember";
    }
}
