/*
 * Carries report display settings as a serializable value with defaults for each field: data unit,
 * unit scope, float-area visibility and tab label mode. Three of the nested enums have a lookup
 * that maps a stored key string to a constant by scanning values(). Each lookup falls back to a
 * different default when no key matches. The constructors set only some fields, so the fields they
 * skip keep their initializer values. floatAreaShow has no initializer and stays null unless a
 * constructor sets it.
 */
package kd.fi.bcm.formplugin.report.model;

import java.io.Serializable;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public class ReportShowSetInfo implements Serializable {
    private static final long serialVersionUID = 3159836681784517274L;
    public static final String RPTSHOWSET = "rptshowset";
    /**
     * Holds btn_unit0 (the plain yuan table label) whenever a constructor does not set it.
     */
    protected DataUnitEnum dataUnit = DataUnitEnum.btn_unit0;
    protected UnitScopeEnum unitScope = UnitScopeEnum.all;
    /**
     * Has no initializer, so it is null unless the FloatAreaShowEnum constructor or the
     * three-argument constructor supplies it.
     */
    protected FloatAreaShowEnum floatAreaShow;
    // 报表分页显示方式
    protected RptTabShowEnum rptTabShowEnum = RptTabShowEnum.BTN_SHOW_NAME;



    /**
     * Sets unitScope to all explicitly. rptTabShowEnum keeps BTN_SHOW_NAME and floatAreaShow stays
     * null.
     */
    public ReportShowSetInfo(DataUnitEnum dataUnit) {
        this.dataUnit = dataUnit;
        this.unitScope = UnitScopeEnum.all;
    }

    /**
     * unitScope keeps its initializer value all, and floatAreaShow stays null.
     */
    public ReportShowSetInfo(DataUnitEnum dataUnit,RptTabShowEnum rptTabShowEnum) {
        this.dataUnit = dataUnit;
        this.rptTabShowEnum = rptTabShowEnum;
    }




    public DataUnitEnum getDataUnit() {
        return dataUnit;
    }

    public RptTabShowEnum getRptTabShowEnum() {
        return rptTabShowEnum;
    }

    public void setDataUnit(DataUnitEnum dataUnit) {
        this.dataUnit = dataUnit;
    }

    public UnitScopeEnum getUnitScope() {
        return unitScope;
    }

    public void setUnitScope(UnitScopeEnum unitScope) {
        this.unitScope = unitScope;
    }

    public FloatAreaShowEnum getFloatAreaShow() {
        return floatAreaShow;
    }

    public void setFloatAreaShow(FloatAreaShowEnum floatAreaShow) {
        this.floatAreaShow = floatAreaShow;
    }

    /**
     * Sets only floatAreaShow. dataUnit, unitScope and rptTabShowEnum keep btn_unit0, all and
     * BTN_SHOW_NAME.
     */
    public ReportShowSetInfo(FloatAreaShowEnum floatAreaShow) {
        this.floatAreaShow = floatAreaShow;
    }

    /**
     * Takes no tab mode, so rptTabShowEnum keeps BTN_SHOW_NAME.
     */
    public ReportShowSetInfo(DataUnitEnum dataUnit, UnitScopeEnum unitScope, FloatAreaShowEnum floatAreaShow) {
        this.dataUnit = dataUnit;
        this.unitScope = unitScope;
        this.floatAreaShow = floatAreaShow;
    }


    /**
     * Each constant's key equals its own name and is paired with a multilingual label for a money
     * unit, so a lookup by key and a lookup by name agree.
     */
    public enum DataUnitEnum {
        btn_unit0("btn_unit0", new MultiLangEnumBridge("元表", "RptFormulaUtil_1", "fi-bcm-business")),
        btn_unit3("btn_unit3", new MultiLangEnumBridge("千元表", "RptFormulaUtil_2", "fi-bcm-business")),
        btn_unit4("btn_unit4", new MultiLangEnumBridge("万元表", "RptFormulaUtil_3", "fi-bcm-business")),
        btn_unit6("btn_unit6", new MultiLangEnumBridge("百万元表", "RptFormulaUtil_4", "fi-bcm-business")),
        btn_unit7("btn_unit7", new MultiLangEnumBridge("千万元表", "RptFormulaUtil_6", "fi-bcm-business")),
        btn_unit8("btn_unit8", new MultiLangEnumBridge("亿元表", "RptFormulaUtil_5", "fi-bcm-business"));

        public String key;
        public MultiLangEnumBridge bridge;

        DataUnitEnum(String key, MultiLangEnumBridge name) {
            this.key = key;
            this.bridge = name;
        }

        /**
         * Scans all six constants in a linear pass. An unknown key falls back to btn_unit0; for
         * example, "btn_unit5" returns btn_unit0. A null key also returns btn_unit0 rather than
         * throwing, because equals is called on the constant's key, not on the argument.
         */
        public static DataUnitEnum getDataUnitEnum(String key) {
            for (DataUnitEnum value : DataUnitEnum.values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }
            return DataUnitEnum.btn_unit0;
        }
    }

    /**
     * onlyCurrent is the one constant whose key differs from its name: its key is "only".
     */
    public enum UnitScopeEnum {
        onlyCurrent("only", new MultiLangEnumBridge("仅当前报表", "ReportShowSetModel_1", "fi-bcm-formplugin")),
        all("all", new MultiLangEnumBridge("所有报表", "ReportShowSetModel_2", "fi-bcm-formplugin"));

        public String key;
        public MultiLangEnumBridge bridge;

        UnitScopeEnum(String key, MultiLangEnumBridge name) {
            this.key = key;
            this.bridge = name;
        }

        /**
         * An unmatched key falls back to onlyCurrent, not to all, even though all is the field
         * default. For example, "all" returns all, while both "xyz" and "onlyCurrent" match
         * nothing and return onlyCurrent.
         */
        public static UnitScopeEnum getUnitScopeEnum(String key) {
            for (UnitScopeEnum value : UnitScopeEnum.values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }
            return UnitScopeEnum.onlyCurrent;
        }
    }

    public enum RptTabShowEnum {
        BTN_SHOW_NUMBER("btn_shownumber", new MultiLangEnumBridge("报表按编码显示", "WorkBenchButtonEnum_55", "fi-bcm-common")),
        BTN_SHOW_NAME("btn_showname", new MultiLangEnumBridge("报表按名称显示", "WorkBenchButtonEnum_53", "fi-bcm-common")),
        BTN_SHOW_NAME_NUMBER("btn_shownumbername", new MultiLangEnumBridge("报表按编码名称显示", "WorkBenchButtonEnum_54", "fi-bcm-common"));
        public String key;
        public MultiLangEnumBridge bridge;

        RptTabShowEnum(String key, MultiLangEnumBridge name) {
            this.key = key;
            this.bridge = name;
        }

        /**
         * An unmatched key returns BTN_SHOW_NAME_NUMBER, yet the field default is BTN_SHOW_NAME,
         * so an unknown stored key and an unset field give different modes. The keys also differ
         * from the names; for example, "BTN_SHOW_NAME" matches nothing.
         */
        public static RptTabShowEnum getRptTabShowEnum(String key) {
            for (RptTabShowEnum value : RptTabShowEnum.values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }
            return RptTabShowEnum.BTN_SHOW_NAME_NUMBER;
        }
    }

    /**
     * Unlike the other enums, key and bridge are private and there are no accessors or lookup, so
     * code outside can use only the constants themselves.
     */
    public enum FloatAreaShowEnum {
        bar_txtfloat("bar_txtfloat", new MultiLangEnumBridge("隐藏整行均为文本的浮动行。", "ReportShowSetModel_3", "fi-bcm-formplugin")),//浮动区域隐藏-文本浮动行
        bar_nullzerofloat("bar_nullzerofloat", new MultiLangEnumBridge("隐藏多维数据值为0的浮动行。", "ReportShowSetModel_4", "fi-bcm-formplugin")),//浮动区域隐藏-数据值为0浮动行
        bar_floatarea("bar_floatarea", new MultiLangEnumBridge("隐藏浮动区域", "ReportShowSetModel_5", "fi-bcm-formplugin")),
        bar_allfloat("bar_allfloat", new MultiLangEnumBridge("全部显示", "ReportShowSetModel_6", "fi-bcm-formplugin"));

        private String key;
        private MultiLangEnumBridge bridge;

        FloatAreaShowEnum(String key, MultiLangEnumBridge name) {
            this.key = key;
            this.bridge = name;
        }
    }
}
