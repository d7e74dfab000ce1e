// Stand-in (with VDataFormulaServiceHelper, the door into EPM data management, not in this tree): a data model of EPM
// data management with its fields.
package kd.fi.bcm.business.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EPMDataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final List<EPMDataDetailVo> details = new ArrayList<>(8);

    public EPMDataVo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public List<EPMDataDetailVo> getDetails() {
        return details;
    }
}
