package kd.fi.bcm.common;

import kd.bos.context.OperationContext;

/**
 * The module's marks on the host's operation context of the running thread.
 */
public class CustOperationContexts {

    /** The form id the operations of the Excel add-in (the EPM client) run under, e.g. in their operation logs. */
    public static final String EPM_CLIENT_FORM_ID = "bcm_excel";

    private CustOperationContexts() {
    }

    /** Marks the running operation as one of the Excel add-in, as the other doors without a form set their form id. */
    public static void setCustFormIdForEPM() {
        OperationContext context = OperationContext.get();
        if (context != null) {
            context.setFormId(EPM_CLIENT_FORM_ID);
        }
    }
}
