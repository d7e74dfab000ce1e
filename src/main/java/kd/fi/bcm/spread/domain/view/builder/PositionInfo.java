package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * An area of a template sheet: its range now and as first laid out, the position it starts from,
 * its floating base points, and the extension, analysis and sequence settings it may carry.
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;

    private final String originalAreaRange;

    private final String startPosition;

    private List<BasePointInfo> basePoints = new ArrayList<>(2);

    private ExtendInfo extendInfo;

    private RAnalyPosInfo analyPosInfo;

    private SequenceInfo sequenceInfo;

    private FloatMemDisplayPattern floatMemDisplayPattern = FloatMemDisplayPattern.NAME;

    public PositionInfo(String areaRange, String startPosition) {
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

    public SequenceInfo getSequenceInfo() {
        return sequenceInfo;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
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
