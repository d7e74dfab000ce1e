// Stand-in for the host platform's no-op operation (kd.bos): only the plugins' before/after events run.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
}
