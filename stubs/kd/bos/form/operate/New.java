// Stand-in for the host platform's new record operation (kd.bos), written from its callers.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

public class New extends AbstractOperate {
    /** The parameters the operation hands to the form it opens (custom parameters). */
    private final Map<String, Object> parameter = new HashMap<>();

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
