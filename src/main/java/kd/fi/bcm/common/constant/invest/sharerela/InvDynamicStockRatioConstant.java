package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Constants of the dynamic shareholding ratios (bcm_dynamicstockratio).
 */
public class InvDynamicStockRatioConstant {

    /** The entity. */
    public static final String ENTITY = "bcm_dynamicstockratio";

    private InvDynamicStockRatioConstant() {
    }

    /** The fields read of a dynamic ratio, with its linked elimination templates. */
    public static String getSelectFields() {
        return "id,model,scenario,year,period,merge,shareholder,investeecompany,invchangetype,openscale,changescale,sharescale,"
                + "confirmopenscale,confirmchangescale,confirmsharescale,status,level,seqnum,sharecase,modifierid,modifytime,"
                + "invelimtemplate,effecttemp.temtype,effecttemp.temp,effecttemp.tempnew,effecttemp.isexcept,effecttemp.group,"
                + "effecttemp.number";
    }
}
