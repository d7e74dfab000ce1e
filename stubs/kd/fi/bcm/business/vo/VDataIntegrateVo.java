// Stand-in for the formula engine's V-data fetch formula model (see VDataRowVo): a field of an integration object.
package kd.fi.bcm.business.vo;

public class VDataIntegrateVo extends VDataDimNodeVo {

    private static final long serialVersionUID = 1L;

    public VDataIntegrateVo(String number) {
        super("integrate", number, number);
    }
}
