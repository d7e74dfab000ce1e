package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimension;

/**
 * An area of a template sheet: its range now and as first laid out, the position it starts from,
 * its floating base points, and the extension, analysis and sequence settings it may carry.
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;

    private final String originalAreaRange;

    private String startPosition;

    private List<BasePointInfo> basePoints = new ArrayList<>(2);

    private ExtendInfo extendInfo;

    private RAnalyPosInfo analyPosInfo;

    private SequenceInfo sequenceInfo;

    private FloatMemDisplayPattern floatMemDisplayPattern = FloatMemDisplayPattern.NAME;

    /** An area starting at the cell {@code startPosition} over the range {@code areaRange}, in the order its callers pass them. */
    public PositionInfo(String startPosition, String areaRange) {
        this.areaRange = areaRange;
        this.originalAreaRange = areaRange;
        this.startPosition = startPosition;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getOriginalAreaRange() {
        return originalAreaRange;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public int getFirstRow() {
        return new RangeModel(areaRange).getY_start();
    }

    public int getFirstCol() {
        return new RangeModel(areaRange).getX_start();
    }

    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    public void setBasePoints(List<BasePointInfo> basePoints) {
        this.basePoints = basePoints;
    }

    public boolean isFloatPosition() {
        return !basePoints.isEmpty();
    }

    /** whether the area was split from the members laid out before (its cross settings start anew) */
    private boolean split;

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfos(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    public RAnalyPosInfo getAnalyPosInfo() {
        return analyPosInfo;
    }

    public void setAnalyPosInfo(RAnalyPosInfo analyPosInfo) {
        this.analyPosInfo = analyPosInfo;
    }

    /** the dimension the area's member varies along on the page (chosen by the user), null when none */
    private IDimension varDimension;

    public IDimension getVarDimension() {
        return varDimension;
    }

    public SequenceInfo getSequenceInfo() {
        return sequenceInfo;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    private FloatSummaryWay floatSummaryWay = FloatSummaryWay.SUPPORT;

    public FloatSummaryWay getFloatSummaryWay() {
        return floatSummaryWay;
    }

    public void setFloatSummaryWay(FloatSummaryWay floatSummaryWay) {
        this.floatSummaryWay = floatSummaryWay;
    }

    public int getRowSize() {
        return new RangeModel(areaRange).getRowSize();
    }

    public int getColSize() {
        return new RangeModel(areaRange).getColSize();
    }

    /**
     * The data part of a float: the float lines of the base point across the whole area.
     */
    public RangeModel getFloatdataArea(BasePointInfo basePoint) {
        RangeModel area = new RangeModel(areaRange);
        RangeModel dyna = new RangeModel(basePoint.getDynaRange());
        return basePoint.isDirectHoriz() ? new RangeModel(dyna.getX_start(), dyna.getX_end(), area.getY_start(), area.getY_end())
                : new RangeModel(area.getX_start(), area.getX_end(), dyna.getY_start(), dyna.getY_end());
    }

    /**
     * The data part of a float as first laid out, before its lines were expanded: the base
     * point's original float lines across the area's original range.
     */
    public RangeModel getOriginFloatDataArea(BasePointInfo basePoint) {
        RangeModel area = new RangeModel(originalAreaRange);
        RangeModel dyna = new RangeModel(basePoint.getOriginalDynaRange());
        return basePoint.isDirectHoriz() ? new RangeModel(dyna.getX_start(), dyna.getX_end(), area.getY_start(), area.getY_end())
                : new RangeModel(area.getX_start(), area.getX_end(), dyna.getY_start(), dyna.getY_end());
    }

    /**
     * The data parts of the area's floats, one for each base point.
     */
    public List<RangeModel> getFloatDataArea() {
        List<RangeModel> areas = new ArrayList<>(basePoints.size());
        for (BasePointInfo basePoint : basePoints) {
            areas.add(getFloatdataArea(basePoint));
        }
        return areas;
    }

    /**
     * Whether the cell lies in one of the ranges.
     */
    public static boolean isInArea(List<RangeModel> ranges, Cell cell) {
        for (RangeModel range : ranges) {
            if (range.checkIsInArea(cell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The base point whose float range holds the cell, or null.
     */
    public BasePointInfo getBasePoint(Cell cell) {
        for (BasePointInfo basePoint : basePoints) {
            if (new RangeModel(basePoint.getDynaRange()).checkIsInArea(cell)) {
                return basePoint;
            }
        }
        return null;
    }

    /**
     * Moves the area, its float ranges, its analysis float ranges and its sequence areas by a row
     * or column insert or delete.
     */
    public void adjustRange(AdjustRangeEvent event) {
        areaRange = event.adjust(areaRange);
        for (BasePointInfo basePoint : basePoints) {
            basePoint.setDynaRange(event.adjust(basePoint.getDynaRange()));
        }
        if (analyPosInfo != null) {
            analyPosInfo.getaFloatAreas().forEach(a -> a.setAreaRange(event.adjust(a.getAreaRange())));
        }
        if (sequenceInfo != null) {
            sequenceInfo.setSeqArea(event.adjust(sequenceInfo.getSeqArea()));
            sequenceInfo.setDataArea(event.adjust(sequenceInfo.getDataArea()));
        }
    }

    /** Whether the float ranges of the area take the area's settings (TOTAL) or their own (PART). */
    private FloatConfigSetting floatConfigSetting;

    /** How MyCompany members of the area's float lines are converted. */
    private MyCompanyAutoConvent myCompanyAutoConvent;

    private Boolean showFolatText;

    private Boolean showFolatNullOrZero;

    private Boolean showFloatMember;

    /** The cross lines of the area whose zero values are kept. */
    private List<Integer> zeroSetting;

    /** The offsets (from the start position) of the lines whose values float with the members. */
    private List<Integer> offsetIndex;

    /** The column of the organisation members in the area, -1 when none. */
    private int orgMemColIndex = -1;

    public FloatConfigSetting getFloatConfigSetting() {
        return floatConfigSetting == null ? FloatConfigSetting.TOTAL : floatConfigSetting;
    }

    public void setFloatConfigSetting(FloatConfigSetting floatConfigSetting) {
        this.floatConfigSetting = floatConfigSetting;
    }

    public MyCompanyAutoConvent getMyCompanyAutoConvent() {
        return myCompanyAutoConvent == null ? MyCompanyAutoConvent.NO : myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(MyCompanyAutoConvent myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    /** Whether float lines holding only text are shown (shown when not set). */
    public Boolean getShowFolatText() {
        return showFolatText == null ? Boolean.TRUE : showFolatText;
    }

    public void setShowFolatText(Boolean showFolatText) {
        this.showFolatText = showFolatText;
    }

    /** Whether float lines whose values are null or zero are shown (not shown when not set). */
    public Boolean getShowFolatNullOrZero() {
        return showFolatNullOrZero == null ? Boolean.FALSE : showFolatNullOrZero;
    }

    public void setShowFolatNullOrZero(Boolean showFolatNullOrZero) {
        this.showFolatNullOrZero = showFolatNullOrZero;
    }

    /** Whether every member of the float dimensions is shown, with or without data (not when not set). */
    public Boolean getShowFloatMember() {
        return Boolean.TRUE.equals(showFloatMember);
    }

    public void setShowFloatMember(Boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }

    public List<Integer> getZeroSetting() {
        if (zeroSetting == null) {
            zeroSetting = new ArrayList<>(4);
        }
        return zeroSetting;
    }

    public List<Integer> getOffsetIndex() {
        return offsetIndex;
    }

    public void setOffsetIndex(List<Integer> offsetIndex) {
        this.offsetIndex = offsetIndex;
    }

    public int getOrgMemColIndex() {
        return orgMemColIndex;
    }

    public void setOrgMemColIndex(int orgMemColIndex) {
        this.orgMemColIndex = orgMemColIndex;
    }

    /** Whether the float ranges of an area take the area's settings (TOTAL) or each its own (PART). */
    public enum FloatConfigSetting {
        TOTAL(0), PART(1);

        private final int index;

        FloatConfigSetting(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /** The setting of a stored index; TOTAL for another. */
        public static FloatConfigSetting getPattern(int index) {
            for (FloatConfigSetting p : values()) {
                if (p.index == index) {
                    return p;
                }
            }
            return TOTAL;
        }
    }

    /**
     * How MyCompany members of float lines are converted, with the MyCompany member the conversion takes
     * (NO: none, "MCNone").
     */
    public enum MyCompanyAutoConvent {
        NO(0, "MCNone");

        private final int index;

        private final String convertNumber;

        MyCompanyAutoConvent(int index, String convertNumber) {
            this.index = index;
            this.convertNumber = convertNumber;
        }

        public int getIndex() {
            return index;
        }

        public String getConvertNumber() {
            return convertNumber;
        }

        /** The conversion of a stored index; NO for another. */
        public static MyCompanyAutoConvent getPattern(int index) {
            for (MyCompanyAutoConvent p : values()) {
                if (p.index == index) {
                    return p;
                }
            }
            return NO;
        }

        /** The conversion that takes the MyCompany member; NO for none or another. */
        public static MyCompanyAutoConvent getByConvertNumber(String convertNumber) {
            for (MyCompanyAutoConvent p : values()) {
                if (p.convertNumber.equals(convertNumber)) {
                    return p;
                }
            }
            return NO;
        }
    }

    /**
     * Whether the float lines of the area are summed in a consolidation query.
     */
    public enum FloatSummaryWay {
        SUPPORT, NONSUPPORT
    }

    /**
     * How the members of a floating area are shown.
     */
    public enum FloatMemDisplayPattern {
        NAME(0), NUMBER(1), NAMEANDNUMBER(2), SIMPLENAME(3);

        private final int index;

        FloatMemDisplayPattern(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public static FloatMemDisplayPattern getPattern(int index) {
            for (FloatMemDisplayPattern p : values()) {
                if (p.index == index) {
                    return p;
                }
            }
            return NAME;
        }
    }
}
