// Stand-in for the host platform's base data edit plugin (kd.bos), written from its callers.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
