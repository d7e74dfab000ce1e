/*
 * Imports audit trail dimension members and adds the associated-storage and view-hierarchy checks
 * to the common row checks. After the common tree row is built, it records the row's view and
 * owning view, but only in consolidation and only for a dimension that opens views. A plain member
 * takes its data source and associated storage member from the row. Plain and shared members both
 * get status C and are enabled.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.AssoStorageValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CslSchemeHieValidator;

/**
 * Batch import for audit trail dimension members, with their associated storage member and, in a
 * dimension with views, the view.
 */
public class AudittrialDimensionBatchImport extends AbstractDimensionBatchImport {

    /**
     * initImportContext sorts all checks by weight after this method returns. These two therefore
     * run at the place their weights give them, not at the end.
     */
    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        existingValidators.add(new AssoStorageValidator());
        existingValidators.add(new CslSchemeHieValidator());
    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        setCslAndBelongOfOpenView(bill, memberTreeDy);
    }

    /**
     * A shared row copies nothing more from its base member.
     */
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        // the data source (report entry, adjustment, ...) by which the associated storage check picks the members below RptDS
        if (bill.getData().get("datasource") != null) {
            memberTreeDy.set("datasource", bill.getData().get("datasource"));
        }
        setAssoValue(bill, memberTreeDy);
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
        return "bcm_audittrialmember";
    }
}
