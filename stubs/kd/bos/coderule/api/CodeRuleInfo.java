// Stand-in for the host platform's code rule (kd.bos), written from its callers.
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object id;
    private final String bizObjectId;
    private final boolean addView;
    private final boolean modifiable;

    public CodeRuleInfo(Object id, String bizObjectId, boolean addView, boolean modifiable) {
        this.id = id;
        this.bizObjectId = bizObjectId;
        this.addView = addView;
        this.modifiable = modifiable;
    }

    public Object getId() {
        return id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public boolean getIsAddView() {
        return addView;
    }

    public boolean getIsModifiable() {
        return modifiable;
    }
}
