// Stand-in for the formula engine's V-data fetch formula model (see VDataRowVo): a field of an EPM data model.
package kd.fi.bcm.business.vo;

public class VDataVoucherVo extends VDataDimNodeVo {

    private static final long serialVersionUID = 1L;

    public VDataVoucherVo(String number) {
        super("voucher", number, number);
    }
}
