package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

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
    private final Map<Integer, String> originFormulaByCellPosition = new HashMap<>(4);

    public BasePointInfo(String dynaRange, int direct) {
        this.dynaRange = dynaRange;
        this.originalDynaRange = dynaRange;
        this.direct = direct;
    }

    public Map<Integer, String> getOriginFormulaByCellPosition() {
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
    private List<Map<String, Object>> topSettingOrder = new ArrayList<>(2);

    /** The fixed members of the float's cross lines, by their line index. */
    private Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>(8);

    private PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;

    private Boolean showFloatMember;

    /** How a MyCompany member of the float's cells is converted (a member number or a system variable), null when not set. */
    private String myCompanyAutoConvent;

    private PositionInfo.FloatConfigSetting floatConfigSetting;

    private Boolean showFloatNullOrZero;

    private Boolean showFloatText;

    /** Line indexes of the cross lines whose zero values still show a float line. */
    private final Set<Integer> zeroSetting = new HashSet<>(4);

    /** Sequence number used by each float line, by its float key. */
    private final Map<String, String> usedSeq = new HashMap<>(8);

    public List<Map<String, Object>> getTopSettingOrder() {
        return topSettingOrder;
    }

    public void setTopSettingOrder(List<Map<String, Object>> topSettingOrder) {
        this.topSettingOrder = topSettingOrder;
    }

    /** The float's own MyCompany conversion (kept as the MyCompany member it takes); NO when none is set. */
    public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent() {
        return PositionInfo.MyCompanyAutoConvent.getByConvertNumber(myCompanyAutoConvent);
    }

    /**
     * The float's own MyCompany conversion, else that of another float of the area that has one, else the
     * area's.
     */
    public PositionInfo.MyCompanyAutoConvent getMyCompanyAutoConvent(
            PositionInfo position) {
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

    public void setMyCompanyAutoConvent(PositionInfo.MyCompanyAutoConvent convent) {
        this.myCompanyAutoConvent = convent == null ? null : convent.getConvertNumber();
    }

    /** Whether the float takes the area's settings (TOTAL, when not set) or its own (PART). */
    public PositionInfo.FloatConfigSetting getFloatConfigSetting() {
        return floatConfigSetting == null ? PositionInfo.FloatConfigSetting.TOTAL
                : floatConfigSetting;
    }

    /** The float's own setting, else the area's. */
    public PositionInfo.FloatConfigSetting getFloatConfigSetting(
            PositionInfo position) {
        return floatConfigSetting != null || position == null ? getFloatConfigSetting() : position.getFloatConfigSetting();
    }

    public void setFloatConfigSetting(PositionInfo.FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    /** Whether the line at the offset shows a repeated member once per block. */
    public boolean isTopSettingOrder_memShowOne(int offset) {
        if (topSettingOrder == null) {
            return false;
        }
        for (Map<String, Object> setting : topSettingOrder) {
            if (String.valueOf(offset).equals(String.valueOf(setting.get("orderby")))
                    && Boolean.parseBoolean(String.valueOf(setting.get("memshowone")))) {
                return true;
            }
        }
        return false;
    }

    public Map<Integer, List<IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    public void setFixMemberPosition(Map<Integer, List<IDimMember>> fixMemberPosition) {
        this.fixMemberPosition = fixMemberPosition;
    }

    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    /** The base point's own display pattern, else the area's. */
    public PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern(
            PositionInfo position) {
        return floatMemDisplayPattern != null || position == null ? floatMemDisplayPattern : position.getFloatMemDisplayPattern();
    }

    public void setFloatMemDisplayPattern(PositionInfo.FloatMemDisplayPattern pattern) {
        this.floatMemDisplayPattern = pattern;
    }

    /** Whether every member of the float dimensions is shown, with or without data; false when not set. */
    public boolean getShowFloatMember(PositionInfo position) {
        return Boolean.TRUE.equals(showFloatMember);
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }

    /** Whether float lines whose values are null or zero are shown; the default when not set. */
    public boolean getShowFloatNullOrZero(PositionInfo position, boolean def) {
        return showFloatNullOrZero == null ? def : showFloatNullOrZero;
    }

    public void setShowFloatNullOrZero(Boolean showFloatNullOrZero) {
        this.showFloatNullOrZero = showFloatNullOrZero;
    }

    /** Whether float lines holding only text are shown; the default when not set. */
    public boolean getShowFloatText(PositionInfo position, boolean def) {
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
        return new AbstractList<Integer>() {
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
    public Set<Integer> getZeroSetting(PositionInfo position) {
        RangeModel area = new RangeModel(position.getAreaRange());
        Set<Integer> lines = new HashSet<>(zeroSetting.size());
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
    public RangeModel getDataArea(PositionInfo position) {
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

    public Map<String, String> getUsedSeq() {
        return usedSeq;
    }

    public void setUsedSeq(String floatKey, String seqNumber) {
        usedSeq.put(floatKey, seqNumber);
    }
}
