// Stand-in for the host platform's bill edit plugin (kd.bos), written from its callers.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
