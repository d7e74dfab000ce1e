package kd.fi.bcm.business.olap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Builds one save to a model's cube: fixed members, the cross dimensions each cell names a member of,
 * the measures, the cells (cross members -> value) and the source the values are marked with.
 */
public class OlapSaveBuilder {

    private final String cubeNumber;

    private final Map<String, String> fixedDimensions = new LinkedHashMap<>();

    private String[] crossDimensions = new String[0];

    private String[] measures = new String[0];

    private Collection<Pair<String[], Object>> cellSet = new ArrayList<>();

    private OlapSourceEnum sourceEnum;

    public OlapSaveBuilder(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public void addFixedDimension(String dimension, String member) {
        fixedDimensions.put(dimension, member);
    }

    public void setCrossDimensions(String[] crossDimensions) {
        this.crossDimensions = crossDimensions;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public void setCellSet(Collection<Pair<String[], Object>> cellSet) {
        this.cellSet = cellSet;
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    /** Writes each cell's value to the first measure, at its cross members plus the fixed members. */
    public void doSave() {
        if (cellSet == null || cellSet.isEmpty()) {
            return;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(crossDimensions);
        info.setMeasures(measures);
        fixedDimensions.forEach(info::addfixedDimension);
        if (sourceEnum != null) {
            OlapCommandUtil.addSourceMeasure(cubeNumber, info, sourceEnum);
        }
        CellSet cells = new CellSet(crossDimensions, measures);
        for (Pair<String[], Object> cell : cellSet) {
            cells.set(cell.p1, measures[0], cell.p2);
        }
        OlapServiceHelper.saveData(info, cells, cubeNumber);
    }
}
