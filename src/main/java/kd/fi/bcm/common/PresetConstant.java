/*
 * Holds the number each preset dimension carries as string constants, for comparing with or
 * filtering on a dimension's number; the private constructor keeps the class from being
 * instantiated.
 */
package kd.fi.bcm.common;

/**
 * Numbers of the preset dimensions of a model (bcm_dimension.number).
 */
public class PresetConstant {

    /**
     * Some constant names differ from their values: FY_DIM holds "Year" and SCENE_DIM holds
     * "Scenario", so search by value when tracing uses.
     */
    public static final String ENTITY_DIM = "Entity";
    public static final String PERIOD_DIM = "Period";
    public static final String FY_DIM = "Year";
    public static final String CURRENCY_DIM = "Currency";
    public static final String PROCESS_DIM = "Process";
    public static final String SCENE_DIM = "Scenario";
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    public static final String MYCOMPANY_DIM = "MyCompany";
    public static final String ACCOUNT_DIM = "Account";
    public static final String CHANGETYPE_DIM = "ChangeType";
    public static final String RULE_DIM = "Rule";
    public static final String DATASORT_DIM = "DataSort";
    public static final String DATATYPE_DIM = "DataType";

    private PresetConstant() {
    }
}
