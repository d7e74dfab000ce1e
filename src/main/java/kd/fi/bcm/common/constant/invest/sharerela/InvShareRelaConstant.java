package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * Constants of the share relations (bcm_invsharerela).
 */
public class InvShareRelaConstant {

    private InvShareRelaConstant() {
    }

    /** The fields that make a share relation unique: shareholder + investee + invest date. */
    public static String[] uniqueCombo() {
        return new String[]{"shareholder", "investeecompany", "investdate"};
    }

    /** The fields an override import copies onto the stored relation (all the import sets but the unique ones). */
    public static String[] otherUpdateField() {
        return new String[]{"investamount", "isout", "remark", "invchangetype", "sharescale", "holderec",
                "invcompanycurrency", "iscontrol", "isusedinvrule", "modifierid", "modifytime"};
    }
}
