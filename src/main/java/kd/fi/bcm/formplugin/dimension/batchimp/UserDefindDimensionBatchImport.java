/*
 * Fills user-defined dimension member-tree records during batch import. Four validators are
 * appended without calling the base method. assemMemberTree runs the base assembly and then sets
 * the consolidation and open-view ownership data. Rows that are not share members take simple
 * name, data type, value and associated values from the row. Share members copy their descriptive
 * fields from the stored member they share. When a batch has been saved, the consolidation root
 * member is synced for the model, dimension and consolidation scheme.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.AssoStorageValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CslSchemeHieValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.EnumAndDataTypeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.udefinedim.NewMemberValidator;

public class UserDefindDimensionBatchImport extends AbstractDimensionBatchImport {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(UserDefindDimensionBatchImport.class);
    
    @Override
    protected void customizeValidators(DimensionImportContext context,
                                       List<IDimensionImportValidator> existingValidators) {
        // Unlike the scene import, there is no super call, so only these four validators are
        // appended here.
        existingValidators.add(new EnumAndDataTypeValidator());
        existingValidators.add(new NewMemberValidator());
        existingValidators.add(new AssoStorageValidator());
        existingValidators.add(new CslSchemeHieValidator());
    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        // Runs after the base assembly, so it sees the fields already set on the tree record.
        setCslAndBelongOfOpenView(bill, memberTreeDy);
    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        Map<String, Object> data = bill.getData();
        Set<String> keySet = data.keySet();
        // Simple name is only written when the row has that column. A missing column keeps the
        // current value, while a present null overwrites it.
        if(keySet.contains("simplename"))
            memberTreeDy.set("simplename", data.get("simplename"));
        memberTreeDy.set("datatype",
            data.get("datatype") == null ? DataTypeEnum.DEFAULT.index : data.get("datatype"));
        memberTreeDy.set("value", RowDataExtUtil.getValue(bill));
        memberTreeDy.set("enumitem", RowDataExtUtil.getValue(bill));
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
        setAssoValue(bill, memberTreeDy);
    }

    /**
     * Copies the stored member's descriptive fields onto the share member so both show the same
     * data. Note that enumitem takes the stored value field, not the stored enumitem. Status and
     * enable are forced to C and 1.
     */
    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        currentMemTreeDy.set("name", existingStoreMemTree.get("name"));
        currentMemTreeDy.set("simplename", existingStoreMemTree.get("simplename"));
        currentMemTreeDy.set("datatype", existingStoreMemTree.get("datatype"));
        currentMemTreeDy.set("value", existingStoreMemTree.get("value"));
        currentMemTreeDy.set("enumitem", existingStoreMemTree.get("value"));
        currentMemTreeDy.set("description", existingStoreMemTree.get("description"));
        currentMemTreeDy.set("status", "C");
        currentMemTreeDy.set("enable", "1");
        currentMemTreeDy.set("issysmember", existingStoreMemTree.get("issysmember"));
    }

    @Override
    public String getMemberName() {
        return "bcm_userdefinedmember";
    }

    @Override
    protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
        super.afterSaveBatch(importedBills, resultEntries);
        // sync csl root member
        DimensionUtils.syncCslRootMember(modelId, dimensionId, cslId);
    }
}
