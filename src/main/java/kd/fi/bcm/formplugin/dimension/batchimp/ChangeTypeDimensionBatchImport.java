/*
 * Builds change-type dimension members from imported rows, on top of the shared dimension batch
 * import. assemBySpecialExcel fills the member tree object from row data and gives defaults to
 * absent columns. assemMemberTree decides how the data-from setting is taken, based on a per-model
 * configuration flag and on whether the row matches an existing record. Shared members copy their
 * fields from the stored member. After each saved batch, the csl root member is synchronized for
 * the current modelId, dimensionId and cslId.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.changetype.NewMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.AssoStorageValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CslSchemeHieValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DataFromValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.EnumAndDataTypeValidator;

public class ChangeTypeDimensionBatchImport extends AbstractDimensionBatchImport {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ChangeTypeDimensionBatchImport.class);

    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        existingValidators.add(new NewMemberValidator());
        existingValidators.add(new EnumAndDataTypeValidator());
        existingValidators.add(new DataFromValidator());
        existingValidators.add(new AssoStorageValidator());
        existingValidators.add(new CslSchemeHieValidator());

    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel( bill, memberTreeDy );
        Map<String, Object> data = bill.getData();
        Set<String> keySet = data.keySet();
        if (keySet.contains( "simplename" )) {
            memberTreeDy.set( "simplename", data.get( "simplename" ) );
        }
        memberTreeDy.set("changeway", Objects.isNull(data.get("changeway"))? 4 : data.get("changeway"));
        memberTreeDy.set("datatype", Objects.isNull(data.get("datatype"))? DataTypeEnum.DEFAULT.index : data.get("datatype"));
        memberTreeDy.set("isyearendchargeagaint", Objects.isNull(data.get("isyearendchargeagaint"))? false : data.get("isyearendchargeagaint"));
        memberTreeDy.set("ismerge", Objects.isNull(data.get("ismerge"))? false : data.get("ismerge"));
        memberTreeDy.set("isexchange", Objects.isNull(data.get("isexchange"))? false : data.get("isexchange"));
        // enumitem and value both receive the same value read from the row.
        memberTreeDy.set("enumitem", RowDataExtUtil.getValue(bill) );
        memberTreeDy.set("value", RowDataExtUtil.getValue(bill) );
		memberTreeDy.set("status", "C");
		memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        currentMemTreeDy.set("simplename",existingStoreMemTree.get("simplename"));
        currentMemTreeDy.set("changeway",existingStoreMemTree.get("changeway"));
        currentMemTreeDy.set("datatype", existingStoreMemTree.get("datatype"));
        currentMemTreeDy.set("isyearendchargeagaint", existingStoreMemTree.get("isyearendchargeagaint"));
        currentMemTreeDy.set("description", existingStoreMemTree.get("description"));
		currentMemTreeDy.set("status", "C");
		currentMemTreeDy.set("enable", "1");
		currentMemTreeDy.set("issysmember", 2);
		currentMemTreeDy.set("value", existingStoreMemTree.get("value"));
		currentMemTreeDy.set("enumitem", existingStoreMemTree.get("value"));
    }

    @Override
    public String getMemberName() {
        return "bcm_changetypemember";
    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        super.assemMemberTree(bill, memberTreeDy, memberDy, isNew);
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        // When the model's isCusConfigDataFromOfCT parameter is true, datafromnum is copied from
        // the row, even if it is null, and datafrom is not touched. Otherwise a supplied datafrom
        // is written. A missing datafrom defaults to "0" only when no existing record matches the
        // row, so a matched row keeps whatever datafrom the tree object already holds.
        if(ConfigServiceHelper.getBoolParam( Long.valueOf( ImportContextHolder.getModelId() ), "isCusConfigDataFromOfCT" )) {
            memberTreeDy.set("datafromnum", bill.getData().get("datafromnum"));
        } else {
            if (Objects.isNull(bill.getData().get("datafrom"))) {
                if (!existingDy.isPresent())
                    memberTreeDy.set("datafrom", "0");
            } else
                memberTreeDy.set("datafrom", bill.getData().get("datafrom"));
        }
        // Applied after the data-from handling, on the same tree object.
        setCslAndBelongOfOpenView(bill, memberTreeDy);
    }


    @Override
    protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
        // Runs after the base batch handling, once per saved batch, using the modelId, dimensionId
        // and cslId held by the base class.
        super.afterSaveBatch( importedBills, resultEntries );
        DimensionUtils.syncCslRootMember( modelId, dimensionId, cslId );
    }

}
