// Stand-in for the host platform's new record operation (kd.bos), written from its callers.
package kd.bos.form.operate;

public class New extends AbstractOperate {
    public Object getParameter() {
        return getOption();
    }
}
