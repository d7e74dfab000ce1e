/*
 * Fills the member-tree record for each imported row of a company dimension. assemMemberTree links
 * the member row and takes the parent from the imported row. For new rows, or rows that match an
 * existing record, it sets the storage type and then branches: a share member goes to
 * assemByBaseMember, and any other type goes to assemBySpecialExcel. After that it derives the
 * level and long number from the parent and applies the shield rule properties. Defined property
 * values are copied onto every row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;

public class MyCompanyDimensionBatchImport extends AbstractDimensionBatchImport {
    /**
     * Does nothing, so a share row (storage type 3) only gets its storage type, level, long
     * number, shield properties and defined properties from assemMemberTree.
     */
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        Map<String, Object> data = bill.getData();
        if (memberDy != null) {
            memberTreeDy.set("member", memberDy);
        }
        // The row must carry a parent, because get() on an empty Optional throws
        // NoSuchElementException.
        DynamicObject parent = RowDataExtUtil.getParent(bill).get();
        int parentLevel = parent.getInt("level");
        String parentLongNum = parent.getString("longnumber");
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        if (isNew || existingDy.isPresent()) {
            // A missing storagetype defaults to 2, and a non-numeric value makes parseInt throw
            // NumberFormatException.
            int storageType = data.get("storagetype") == null ? 2
                    : Integer.parseInt(data.get("storagetype").toString());
            memberTreeDy.set("storagetype", storageType);
            // storage type 3 is a share member
            if (storageType == 3) {
                assemByBaseMember(memberTreeDy, (String) data.get("number"));
            } else {
                assemBySpecialExcel(bill, memberTreeDy);
            }
            // Level and long number are set for new members and rows with an existing record. For example,
            // parent "A!B" and number "C" give long number "A!B!C".
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            setShieldRuleProperty(memberTreeDy, bill, storageType);
        }
        // This runs for every row, new or not, and each sequence picks its field name: sequence 3
        // with value id 100 sets dpropertyid3 to 100.
        Map<String, Pair<Integer, Long>> definedPropSeqIdMap = RowDataExtUtil.getDefinedProps(bill);
        for (Map.Entry<String, Pair<Integer, Long>> seqIdEntry : definedPropSeqIdMap.entrySet()) {
            Integer seq = seqIdEntry.getValue().p1;
            Long propValueId = seqIdEntry.getValue().p2;
            memberTreeDy.set("dpropertyid" + seq, propValueId);
        }
    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        super.assemBySpecialExcel(bill, memberTreeDy);
        setAssoValue(bill, memberTreeDy);
        // Status and enable are set last, after the base assembly and the associated values.
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {

    }

    @Override
    public String getMemberName() {
        return "bcm_mycompanymember";
    }
}
