package kd.fi.bcm.business.convert.convertor;

/**
 * The conversion of the amounts a change type influences. Only its sorting of change types is
 * here: the category a change type member belongs to, which the template keeps per account
 * (bcm_beginperioddims.changetype).
 */
public final class CvtInfluenceConvertor {

    private CvtInfluenceConvertor() {
    }

    /** The categories of change type members. */
    public enum ChangeTypeSort {
        /** the opening balance (BOP) */
        BOP("1"),
        /** the changes of the current period (CPIncrease, CPDecrease, CPTraDif) */
        CPCHANGES("2"),
        /** the changes of the year (FYIncrease, FYDecrease, FYTraDif) */
        FYCHANGES("3");

        private final String value;

        ChangeTypeSort(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
