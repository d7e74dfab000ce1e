package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A record (bill or entry row) read back from a model transfer file, with what must be re-linked
 * after the primary keys are exchanged: the old primary key of its parent bill (entry rows) and the
 * old ids chosen in each of its multi-select basedata fields.
 */
public class DynamicObjWrap {

    private final DynamicObject value;
    private final String parentPk;
    private final Map<MulBasedataProp, List<String>> mulBasedataIds;

    public DynamicObjWrap(DynamicObject value, String parentPk, Map<MulBasedataProp, List<String>> mulBasedataIds) {
        this.value = value;
        this.parentPk = parentPk;
        this.mulBasedataIds = mulBasedataIds;
    }

    public DynamicObject getValue() {
        return value;
    }

    public String getParentPk() {
        return parentPk;
    }

    public Map<MulBasedataProp, List<String>> getMulBasedataIds() {
        return mulBasedataIds;
    }
}
