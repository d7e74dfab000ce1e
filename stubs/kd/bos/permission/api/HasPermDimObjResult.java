// Stand-in for the host platform's permitted-dimension-objects result (kd.bos), written from its callers.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermDimObjResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean all;
    private final List<Long> dimObjs;

    public HasPermDimObjResult(boolean all, List<Long> dimObjs) {
        this.all = all;
        this.dimObjs = dimObjs == null ? new ArrayList<>() : dimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return all;
    }

    public List<Long> getHasPermDimObjs() {
        return dimObjs;
    }
}
