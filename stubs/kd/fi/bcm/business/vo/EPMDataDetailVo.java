// Stand-in (with VDataFormulaServiceHelper, the door into EPM data management, not in this tree): a field of an EPM
// data model: its number, label and data type.
package kd.fi.bcm.business.vo;

import java.io.Serializable;

public class EPMDataDetailVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String field;
    private final String label;
    private final String dataType;

    public EPMDataDetailVo(String field, String label, String dataType) {
        this.field = field;
        this.label = label;
        this.dataType = dataType;
    }

    public String getField() {
        return field;
    }

    public String getLabel() {
        return label;
    }

    public String getDataType() {
        return dataType;
    }
}
