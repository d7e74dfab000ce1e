/*
 * Pairs an imported row with the member tree row stored for it, and records whether that member
 * was newly added. Post-import handlers read these entries.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * One imported row and the member tree row saved for it, new or updated.
 */
public class ImportResultEntry {

    private final ImportBillData bill;

    private final DynamicObject memberTree;

    /**
     * True for a member added by this import, false for an existing one it overrode.
     * CommonPostImportHandler logs only the true ones.
     */
    private final boolean isNew;

    public ImportResultEntry(ImportBillData bill, DynamicObject memberTree, boolean isNew) {
        this.bill = bill;
        this.memberTree = memberTree;
        this.isNew = isNew;
    }

    public ImportBillData getBill() {
        return bill;
    }

    public DynamicObject getMemberTree() {
        return memberTree;
    }

    public boolean isNew() {
        return isNew;
    }
}
