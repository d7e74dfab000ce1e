package kd.fi.bcm.formplugin.dimension.batchimp;

/**
 * Batch import for intercompany dimension members: the currency members' import (status, enable, a
 * shared member's system flag) into the intercompany members' entity.
 */
public class ICEntityDimensionBatchImport extends CurrencyDimensionBatchImport {

    @Override
    public String getMemberName() {
        // the intercompany members' entity, as DimensionUtil maps bcm_icmembertree
        return "bcm_intercompanymember";
    }
}
