package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A floating base point of an area: the range that floats (dynaRange, and as first laid out),
 * the direction (1 left-right, the lines are columns and rows are added; 2 top-down) and its
 * lines.
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dynaRange;

    private final String originalDynaRange;

    private final int direct;

    private final List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>(2);

    /** the formula a floating line was laid out with, by line index (row or column) */
    private final java.util.Map<Integer, String> originFormulaByCellPosition = new java.util.HashMap<>(4);

    public BasePointInfo(String dynaRange, int direct) {
        this.dynaRange = dynaRange;
        this.originalDynaRange = dynaRange;
        this.direct = direct;
    }

    public java.util.Map<Integer, String> getOriginFormulaByCellPosition() {
        return originFormulaByCellPosition;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public String getOriginalDynaRange() {
        return originalDynaRange;
    }

    public int getDirect() {
        return direct;
    }

    public boolean isDirectHoriz() {
        return direct == 1;
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }

    public void addBasePointInnerLineInfo(BasePointInnerLineInfo line) {
        basePointInnerLineInfo.add(line);
    }

    /** Top-N and sort settings of the float: maps with "top", "orderby" (line offset), "sortorder" and "memshowone". */
    private List<java.util.Map<String, Object>> topSettingOrder = new ArrayList<>(2);

    /** The fixed members of the float's cross lines, by their line index. */
    private java.util.Map<Integer, List<kd.fi.bcm.spread.model.IDimMember>> fixMemberPosition = new java.util.HashMap<>(8);

    private kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;

    private Boolean showFloatMember;

    /** How a MyCompany member of the float's cells is converted (a member number or a system variable), null when not set. */
    private String myCompanyAutoConvent;

    private kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatConfigSetting floatConfigSetting;

    private Boolean showFloatNullOrZero;

    private Boolean showFloatText;

    /** Line indexes of the cross lines whose zero values still show a float line. */
    private final java.util.Set<Integer> zeroSetting = new java.util.HashSet<>(4);

    /** Sequence number used by each float line, by its float key. */
    private final java.util.Map<String, String> usedSeq = new java.util.HashMap<>(8);

    public List<java.util.Map<String, Object>> getTopSettingOrder() {
        return topSettingOrder;
    }

    public void setTopSettingOrder(List<java.util.Map<String, Object>> topSettingOrder) {
        this.topSettingOrder = topSettingOrder;
    }

    /** The float's own MyCompany conversion (kept as the MyCompany member it takes); NO when none is set. */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent() {
        return kd.fi.bcm.spread.domain.view.builder.PositionInfo.MyCompanyAutoConvent.getByConvertNumber(myCompanyAutoConvent);
    }

    /**
     * The float's own MyCompany conversion, else that of another float of the area that has one, else the
     * area's.
     */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent(
            kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        if (myCompanyAutoConvent != null || position == null) {
            return getMyCompanyAutoConvent();
        }
        for (BasePointInfo other : position.getBasePoints()) {
            if (other.myCompanyAutoConvent != null) {
                return other.getMyCompanyAutoConvent();
            }
        }
        return position.getMyCompanyAutoConvent();
    }

    public void setMyCompanyAutoConvent(String myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(kd.fi.bcm.spread.domain.view.builder.PositionInfo.MyCompanyAutoConvent convent) {
        this.myCompanyAutoConvent = convent == null ? null : convent.getConvertNumber();
    }

    /** Whether the float takes the area's settings (TOTAL, when not set) or its own (PART). */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatConfigSetting getFloatConfigSetting() {
        return floatConfigSetting == null ? kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatConfigSetting.TOTAL
                : floatConfigSetting;
    }

    /** The float's own setting, else the area's. */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatConfigSetting getFloatConfigSetting(
            kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        return floatConfigSetting != null || position == null ? getFloatConfigSetting() : position.getFloatConfigSetting();
    }

    public void setFloatConfigSetting(kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    /** Whether the line at the offset shows a repeated member once per block. */
    public boolean isTopSettingOrder_memShowOne(int offset) {
        if (topSettingOrder == null) {
            return false;
        }
        for (java.util.Map<String, Object> setting : topSettingOrder) {
            if (String.valueOf(offset).equals(String.valueOf(setting.get("orderby")))
                    && Boolean.parseBoolean(String.valueOf(setting.get("memshowone")))) {
                return true;
            }
        }
        return false;
    }

    public java.util.Map<Integer, List<kd.fi.bcm.spread.model.IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    public void setFixMemberPosition(java.util.Map<Integer, List<kd.fi.bcm.spread.model.IDimMember>> fixMemberPosition) {
        this.fixMemberPosition = fixMemberPosition;
    }

    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    /** The base point's own display pattern, else the area's. */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern(
            kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        return floatMemDisplayPattern != null || position == null ? floatMemDisplayPattern : position.getFloatMemDisplayPattern();
    }

    public void setFloatMemDisplayPattern(kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern pattern) {
        this.floatMemDisplayPattern = pattern;
    }

    /** Whether every member of the float dimensions is shown, with or without data; false when not set. */
    public boolean getShowFloatMember(kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        return Boolean.TRUE.equals(showFloatMember);
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }

    /** Whether float lines whose values are null or zero are shown; the default when not set. */
    public boolean getShowFloatNullOrZero(kd.fi.bcm.spread.domain.view.builder.PositionInfo position, boolean def) {
        return showFloatNullOrZero == null ? def : showFloatNullOrZero;
    }

    public void setShowFloatNullOrZero(Boolean showFloatNullOrZero) {
        this.showFloatNullOrZero = showFloatNullOrZero;
    }

    /** Whether float lines holding only text are shown; the default when not set. */
    public boolean getShowFloatText(kd.fi.bcm.spread.domain.view.builder.PositionInfo position, boolean def) {
        return showFloatText == null ? def : showFloatText;
    }

    public void setShowFloatText(Boolean showFloatText) {
        this.showFloatText = showFloatText;
    }

    /** The float's own "show text lines" setting (shown when not set). */
    public Boolean getShowFolatText() {
        return showFloatText == null ? Boolean.TRUE : showFloatText;
    }

    public void setShowFolatText(Boolean showFolatText) {
        this.showFloatText = showFolatText;
    }

    /** The float's own "show null or zero lines" setting (not shown when not set). */
    public Boolean getShowFolatNullOrZero() {
        return showFloatNullOrZero == null ? Boolean.FALSE : showFloatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        this.showFloatNullOrZero = showFolatNullOrZero;
    }

    /** The float's own "show every member" setting (not shown when not set). */
    public boolean getShowFloatMember() {
        return Boolean.TRUE.equals(showFloatMember);
    }

    /**
     * The float's zero-setting cross lines, as a list that writes through to them (clear, add, remove).
     */
    public List<Integer> getZeroSetting() {
        return new java.util.AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return new ArrayList<>(zeroSetting).get(index);
            }

            @Override
            public int size() {
                return zeroSetting.size();
            }

            @Override
            public void add(int index, Integer line) {
                zeroSetting.add(line);
            }

            @Override
            public Integer remove(int index) {
                Integer line = get(index);
                zeroSetting.remove(line);
                return line;
            }
        };
    }

    /** The zero-setting cross lines of the float that lie inside the area. */
    public java.util.Set<Integer> getZeroSetting(kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        kd.fi.bcm.common.util.RangeModel area = new kd.fi.bcm.common.util.RangeModel(position.getAreaRange());
        java.util.Set<Integer> lines = new java.util.HashSet<>(zeroSetting.size());
        for (Integer line : zeroSetting) {
            if (isDirectHoriz() ? area.isRowInArea(line) : area.isColInArea(line)) {
                lines.add(line);
            }
        }
        return lines;
    }

    public void addZeroSetting(int line) {
        zeroSetting.add(line);
    }

    /** The data part of the float in the area. */
    public kd.fi.bcm.common.util.RangeModel getDataArea(kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        return position.getFloatdataArea(this);
    }

    /** The hidden lines of the float. */
    public List<BasePointInnerLineInfo> getHideInfo() {
        List<BasePointInnerLineInfo> hides = new ArrayList<>(2);
        for (BasePointInnerLineInfo line : basePointInnerLineInfo) {
            if (line.isIshide()) {
                hides.add(line);
            }
        }
        return hides;
    }

    public java.util.Map<String, String> getUsedSeq() {
        return usedSeq;
    }

    public void setUsedSeq(String floatKey, String seqNumber) {
        usedSeq.put(floatKey, seqNumber);
    }
}
