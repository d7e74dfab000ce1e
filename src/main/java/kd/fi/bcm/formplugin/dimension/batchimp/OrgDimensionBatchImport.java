/*
 * Organisation members get the common member-tree assembly, and then the consolidation-scheme and
 * view settings of the row. Their Excel columns become stored values: the currency is looked up by
 * number within the import's model, and the status and enable flags are fixed. A share member
 * copies the currency and system flag of the stored member it shares, so both rows agree. The
 * scheme check is added to the validators the caller passes in, and the parent class's base-member
 * step is skipped for these members.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.CslSchemeValidator;

/**
 * Batch import for organisation (Entity dimension) members: the view of each row is checked
 * (in consolidation) and kept with the member, and the currency is taken by its number.
 */
public class OrgDimensionBatchImport extends AbstractDimensionBatchImport {

    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        // The caller's list is changed in place, so the scheme check runs alongside whatever
        // checks were already in it.
        existingValidators.add(new CslSchemeValidator());
    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        // This runs after the common assembly, so anything it writes to the same fields replaces
        // what the common step set.
        setCslAndBelongOfOpenView(bill, memberTreeDy);
    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        // An empty currency column keeps what the member holds.
        String currencyNumber = ImportHelper.getImportBillProp(bill, "currency.number").toString();
        if (!currencyNumber.isEmpty()) {
            DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id",
                    new QFilter("model", "=", modelId).and("number", "=", currencyNumber).toArray());
            // Example: a currency column of "USD" finds the model's USD currency member and stores
            // its id. A number the model does not know is ignored, and the member keeps its
            // currency.
            if (currency != null) {
                memberTreeDy.set("currency", currency.getLong("id"));
            }
        }
        // Status "C" and enable "1" are written for every row, whatever the sheet holds.
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        // The share takes these values from the stored member rather than from its own row, so it
        // cannot differ from the member it shares.
        currentMemTreeDy.set("currency", existingStoreMemTree.get("currency"));
        currentMemTreeDy.set("status", "C");
        currentMemTreeDy.set("enable", "1");
        currentMemTreeDy.set("issysmember", existingStoreMemTree.get("issysmember"));
    }

    @Override
    public String getMemberName() {
        return "bcm_entitymember";
    }
}
