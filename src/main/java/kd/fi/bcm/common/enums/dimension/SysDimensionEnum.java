package kd.fi.bcm.common.enums.dimension;

/**
 * The system dimensions of a model: dimension number, short number, the member entity
 * (bcm_dimension.membermodel / memberform) and the member table (bcm_dimension.membertable).
 */
public enum SysDimensionEnum {

    Entity("Entity", "E", "bcm_entitymembertree", "t_bcm_structofent"),
    Account("Account", "A", "bcm_accountmembertree", "t_bcm_structofaccount"),
    Period("Period", "P", "bcm_periodmembertree", "t_bcm_structofperiod"),
    Year("Year", "FY", "bcm_fymembertree", "t_bcm_structoffy"),
    Scenario("Scenario", "S", "bcm_scenemembertree", "t_bcm_structofscene"),
    Currency("Currency", "C", "bcm_currencymembertree", "t_bcm_structofcurrency"),
    Process("Process", "PR", "bcm_processmembertree", "t_bcm_structofprocess"),
    AuditTrail("AuditTrail", "AT", "bcm_audittrialmembertree", "t_bcm_structofaudittrial"),
    InternalCompany("InternalCompany", "IC", "bcm_icmembertree", "t_bcm_structoficentity"),
    MyCompany("MyCompany", "MC", "bcm_mycompanymembertree", "t_bcm_structofmycompany"),
    ChangeType("ChangeType", "CT", "bcm_changetypemembertree", "t_bcm_structofchangetype"),
    DataSort("DataSort", "DS", "bcm_datasortmembertree", "t_bcm_structofdatasort"),
    MultiGAAP("MultiGAAP", "MG", "bcm_userdefinedmembertree", "t_bcm_structofdefined"),
    DataType("DataType", "DT", "bcm_userdefinedmembertree", "t_bcm_structofdefined"),
    Project("Project", "PJ", "bcm_userdefinedmembertree", "t_bcm_structofdefined");

    private final String number;

    private final String shortnumber;

    private final String memberTreemodel;

    private final String memberTreetable;

    SysDimensionEnum(String number, String shortnumber, String memberTreemodel, String memberTreetable) {
        this.number = number;
        this.shortnumber = shortnumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
    }

    public String getNumber() {
        return number;
    }

    /** The preset order (dseq) of the system dimension in a model. */
    public int getDesq() {
        switch (this) {
            case Entity: return 1;
            case Scenario: return 2;
            case Year: return 3;
            case Period: return 4;
            case Account: return 5;
            case Currency: return 6;
            case Process: return 7;
            case AuditTrail: return 8;
            case InternalCompany: return 9;
            case MyCompany: return 10;
            case ChangeType: return 11;
            case DataSort: return 12;
            case MultiGAAP: return 13;
            case DataType: return 14;
            default: return 15;
        }
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * The form of the member tree, which carries the entity's name.
     */
    public String getMemberTreefrom() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    /**
     * The key the dimension goes by in parameter maps: its number in lower case.
     */
    public String getSign() {
        return number.toLowerCase();
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        for (SysDimensionEnum value : values()) {
            if (value.number.equalsIgnoreCase(number)) {
                return value;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByLowerCaseNumber(String lowerCaseNumber) {
        for (SysDimensionEnum value : values()) {
            if (value.number.toLowerCase().equals(lowerCaseNumber)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The system dimension whose members live in the given entity; user-defined dimensions share
     * one entity and are not told apart by it.
     */
    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        for (SysDimensionEnum value : values()) {
            if (value.memberTreemodel.equals(memberTreemodel)) {
                return value;
            }
        }
        return null;
    }

    public static String getMemberTreemodelByNumber(String number) {
        // callers name the dimension in any case ("Account", the linkage import's "account", "audittrail")
        SysDimensionEnum value = getEnumByNumberIgnoreCase(number);
        return value == null ? null : value.memberTreemodel;
    }

    public static String getDimNumberByMemberTreefrom(String memberTreefrom) {
        SysDimensionEnum value = getEnumByMemberTreemodel(memberTreefrom);
        return value == null ? null : value.number;
    }
}
