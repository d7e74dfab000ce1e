package kd.fi.bcm.common.enums;

/**
 * Debit/credit direction of an account member, as stored in its "drcrdirect" property.
 */
public enum DrCRDirectEnum {

    /** no debit/credit direction */
    NONE("0"),
    /** balance on the debit side: debit plus, credit minus */
    BORROW_PLUS_lOAN_MINUS("1"),
    /** balance on the credit side: debit minus, credit plus */
    BORROW_MINUS_lOAN_PLUS("2");

    public final String index;

    DrCRDirectEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }
}
