package kd.fi.bcm.formplugin.dimension.batchimp.event;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * A row of the import fails after its checks, with the reason shown in the import log.
 */
public class FailLogEvent {

    private final ImportBillData billData;

    private final String message;

    public FailLogEvent(ImportBillData billData, String message) {
        this.billData = billData;
        this.message = message;
    }

    public ImportBillData getBillData() {
        return billData;
    }

    public String getMessage() {
        return message;
    }
}
