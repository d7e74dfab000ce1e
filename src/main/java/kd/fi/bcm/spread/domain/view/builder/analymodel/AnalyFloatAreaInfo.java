package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * A floating part of an analysis area: its range now and as first laid out, and its direction.
 */
public class AnalyFloatAreaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;

    private String oriAreaRange;

    private int direct;

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getOriAreaRange() {
        return oriAreaRange;
    }

    public void setOriAreaRange(String oriAreaRange) {
        this.oriAreaRange = oriAreaRange;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    /**
     * Floating along the rows (direct 1) rather than down the columns.
     */
    public boolean isDirectHoriz() {
        return direct == 1;
    }

    /**
     * The fields the area's lines carry, in the order of the analysis area's header along the floating direction
     * (columns when it floats along the rows, rows otherwise): each at its index as offset and sequence.
     */
    public List<FieldFloatInfo> getFloatInfos(PositionInfo ps) {
        RAnalyPosInfo info = ps.getAnalyPosInfo();
        List<String> numbers = isDirectHoriz() ? info.getCols() : info.getRows();
        List<FieldFloatInfo> fields = new ArrayList<>(numbers.size());
        for (int i = 0; i < numbers.size(); i++) {
            fields.add(new FieldFloatInfo(numbers.get(i), i, i, true));
        }
        return fields;
    }
}
