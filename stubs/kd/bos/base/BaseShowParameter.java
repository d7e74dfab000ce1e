// Stand-in for the host platform's base data show parameter (kd.bos), written from its callers.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
