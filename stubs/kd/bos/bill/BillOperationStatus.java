// Stand-in for the host platform's bill status (kd.bos), written from its callers.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;
}
