package kd.fi.bcm.common.enums;

/**
 * The applications that work on consolidation models. index is the value stored in
 * bcm_model.reporttype for the applications that own models; appnum is the app number.
 */
public enum ApplicationTypeEnum {

    CM("1", "cm", new MultiLangEnumBridge("合并报表", "ApplicationTypeEnum_0", "fi-bcm-common")),
    RPT("2", "rpt", new MultiLangEnumBridge("报表管理", "ApplicationTypeEnum_1", "fi-bcm-common")),
    PUB("3", "pub", new MultiLangEnumBridge("公共体系", "ApplicationTypeEnum_2", "fi-bcm-common")),
    EB("4", "eb", new MultiLangEnumBridge("企业预算", "ApplicationTypeEnum_3", "fi-bcm-common")),
    BGMD("5", "bgmd", new MultiLangEnumBridge("预算模型", "ApplicationTypeEnum_4", "fi-bcm-common")),
    BGBD("6", "bgbd", new MultiLangEnumBridge("预算编制", "ApplicationTypeEnum_5", "fi-bcm-common")),
    BGC("7", "bgc", new MultiLangEnumBridge("预算控制", "ApplicationTypeEnum_6", "fi-bcm-common")),
    BGM("8", "bgm", new MultiLangEnumBridge("预算管理", "ApplicationTypeEnum_7", "fi-bcm-common")),
    DI("9", "di", new MultiLangEnumBridge("数据集成", "ApplicationTypeEnum_8", "fi-bcm-common")),
    IEP("10", "iep", new MultiLangEnumBridge("智能集成", "ApplicationTypeEnum_9", "fi-bcm-common")),
    FIDM("11", "fidm", new MultiLangEnumBridge("财务数据中台", "ApplicationTypeEnum_10", "fi-bcm-common")),
    FAR("12", "far", new MultiLangEnumBridge("财务分析报告", "ApplicationTypeEnum_11", "fi-bcm-common")),
    FAF("13", "faf", new MultiLangEnumBridge("财务分析框架", "ApplicationTypeEnum_12", "fi-bcm-common")),
    PA("14", "pa", new MultiLangEnumBridge("绩效分析", "ApplicationTypeEnum_13", "fi-bcm-common")),
    RSA("15", "rsa", new MultiLangEnumBridge("报表分析", "ApplicationTypeEnum_14", "fi-bcm-common")),
    IBA("16", "iba", new MultiLangEnumBridge("智能经营分析", "ApplicationTypeEnum_15", "fi-bcm-common")),
    AEF("17", "aef", new MultiLangEnumBridge("资产管理", "ApplicationTypeEnum_16", "fi-bcm-common")),
    WF("18", "wf", new MultiLangEnumBridge("工作底稿", "ApplicationTypeEnum_17", "fi-bcm-common"));

    public final String index;

    public final String appnum;

    private final MultiLangEnumBridge bridge;

    ApplicationTypeEnum(String index, String appnum, MultiLangEnumBridge bridge) {
        this.index = index;
        this.appnum = appnum;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The application of a bcm_model.reporttype value; a model without a known type is a CM model.
     */
    public static ApplicationTypeEnum getEnumByIndex(String index) {
        for (ApplicationTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return CM;
    }

    /**
     * The application of an app number; a form opened without a known app belongs to CM.
     */
    public static ApplicationTypeEnum getEnumByNumber(String appnum) {
        for (ApplicationTypeEnum value : values()) {
            if (value.appnum.equalsIgnoreCase(appnum)) {
                return value;
            }
        }
        return CM;
    }

    public static ApplicationTypeEnum getApplication(String appnum) {
        return getEnumByNumber(appnum);
    }

    /** Whether the application is one of the budget ones (EB, BGMD, BGBD, BGM). */
    public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
        return app == EB || app == BGMD || app == BGBD || app == BGM;
    }

    public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appnum) {
        ApplicationTypeEnum app = getEnumByNumber(appnum);
        return app == EB || app == BGMD || app == BGBD || app == BGM;
    }
}
