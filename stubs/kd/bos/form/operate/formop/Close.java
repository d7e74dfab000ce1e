// Stand-in for the host platform's close operation (kd.bos), written from its callers.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Close extends FormOperate {
}
