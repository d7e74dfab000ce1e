// Stand-in (with VDataFormulaServiceHelper, the door into the budget product, not in this tree): a dimension of a
// budget model's data set: its number, name and the entity of its members.
package kd.fi.bcm.business.vo;

import java.io.Serializable;

public class EbDimVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String memberModel;

    public EbDimVo(String number, String name, String memberModel) {
        this.number = number;
        this.name = name;
        this.memberModel = memberModel;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMemberModel() {
        return memberModel;
    }
}
