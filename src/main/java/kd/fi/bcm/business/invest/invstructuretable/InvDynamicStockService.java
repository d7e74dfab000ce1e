package kd.fi.bcm.business.invest.invstructuretable;

/**
 * Dynamic shareholding of the investment structure.
 */
public class InvDynamicStockService {

    private InvDynamicStockService() {
    }

    /**
     * The organisations a shareholding recalculation covers (the "calrange" / "calcRange" choice of
     * the recalculation dialog and the schedule step): the chosen organisation alone, or it and every
     * organisation below it.
     */
    public enum CalcRangeEnum {
        currentOrg(3),
        includeSub(4);

        private final int code;

        CalcRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
