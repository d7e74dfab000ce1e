// Stand-in for the host platform's new record operation (kd.bos), written from its callers.
package kd.bos.form.operate;

public class New extends AbstractOperate {
    /** The parameters the operation hands to the form it opens (custom parameters). */
    private final java.util.Map<String, Object> parameter = new java.util.HashMap<>();

    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }
}
