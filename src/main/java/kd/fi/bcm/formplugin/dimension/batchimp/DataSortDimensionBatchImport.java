/*
 * Builds data-sort dimension members from imported rows on top of the shared dimension batch
 * import, adding only datatype and ismerge defaults to the base assembly.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.DataTypeEnum;

public class DataSortDimensionBatchImport extends AbstractDimensionBatchImport {
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel( bill, memberTreeDy );
        Map<String, Object> data = bill.getData();
        memberTreeDy.set("datatype",data.get("datatype")==null ? DataTypeEnum.DEFAULT.index : data.get("datatype"));
        memberTreeDy.set("ismerge",data.get("ismerge")==null ? true : data.get("ismerge"));
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {

    }

    @Override
    public String getMemberName() {
        return "bcm_datasortmember";
    }

}
