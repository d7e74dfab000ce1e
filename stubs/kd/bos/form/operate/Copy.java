// Stand-in for the host platform's copy operation (kd.bos), written from its callers.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class Copy extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The parameters the operation hands to the form it opens (custom parameters). */
    private final java.util.Map<String, Object> parameter = new java.util.HashMap<>();

    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }
}
