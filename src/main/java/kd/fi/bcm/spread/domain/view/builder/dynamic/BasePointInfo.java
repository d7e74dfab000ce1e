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

    public BasePointInfo(String dynaRange, int direct) {
        this.dynaRange = dynaRange;
        this.originalDynaRange = dynaRange;
        this.direct = direct;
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
}
