package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;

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
}
