package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.spread.domain.view.Header;

/**
 * The analysis settings of an area: its data source, the numbers of its common, row and column
 * fields, its floating parts and direction (1 along the rows, 2 down the columns).
 */
public class RAnalyPosInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RptAnalySourceModel sourceModel;

    private final List<String> commons = new ArrayList<>(4);

    private final List<String> rows = new ArrayList<>(4);

    private final List<String> cols = new ArrayList<>(4);

    private final List<AnalyFloatAreaInfo> aFloatAreas = new ArrayList<>(2);

    private final Header rowHeader = new Header();

    private final Header colHeader = new Header();

    private int direct = 1;

    private boolean isFloat;

    private final Map<String, Map<String, Object>> measureFields = new LinkedHashMap<>(4);

    public RAnalyPosInfo(RptAnalySourceModel sourceModel) {
        this.sourceModel = sourceModel;
    }

    public RptAnalySourceModel getSourceModel() {
        return sourceModel;
    }

    public List<String> getCommons() {
        return commons;
    }

    public List<String> getRows() {
        return rows;
    }

    public List<String> getCols() {
        return cols;
    }

    public List<String> getCommonsIgnoreCase() {
        return lower(commons);
    }

    public List<String> getRowsIgnoreCase() {
        return lower(rows);
    }

    public List<String> getColsIgnoreCase() {
        return lower(cols);
    }

    private static List<String> lower(List<String> numbers) {
        return numbers.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    /**
     * The field number as set on the area for a number in any case; the number itself when the
     * area has no such field.
     */
    public String getOriNum(String number) {
        List<String> all = new ArrayList<>(commons);
        all.addAll(rows);
        all.addAll(cols);
        for (String n : all) {
            if (n.equalsIgnoreCase(number)) {
                return n;
            }
        }
        return number;
    }

    /**
     * The dimensions laid out along the area's rows.
     */
    public Header getRowHeader() {
        return rowHeader;
    }

    public Header getColHeader() {
        return colHeader;
    }

    public List<AnalyFloatAreaInfo> getaFloatAreas() {
        return aFloatAreas;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public boolean isDirectHoriz() {
        return direct == 1;
    }

    public boolean isFloat() {
        return isFloat;
    }

    /** The measure fields of the source model by number (number, name, ...), as last refreshed. */
    public Map<String, Map<String, Object>> getMeasureFields() {
        return measureFields;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }
}
