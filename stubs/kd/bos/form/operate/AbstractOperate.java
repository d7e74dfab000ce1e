// Stand-in for the host platform's entity operation base (kd.bos), written from its callers.
package kd.bos.form.operate;

public class AbstractOperate extends FormOperate {
}
