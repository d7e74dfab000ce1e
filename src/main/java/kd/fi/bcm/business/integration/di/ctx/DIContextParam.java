package kd.fi.bcm.business.integration.di.ctx;

/**
 * Keys of the custom parameters a data integration run carries.
 */
public final class DIContextParam {

    /** How the run was started: 1 from a scheme, 2 from the collection of orgs and schemes. */
    public static final String FIRST_TYPE = "firstType";

    /** "1" when the run comes from the schedule service. */
    public static final String SERVICE_PARAM = "serviceParam";

    private DIContextParam() {
    }
}
