package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The extension-data settings of an area: the extension model and its group, and the columns
 * (extension fields) shown.
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String extGroup;

    private final String extModelNumber;

    private final List<String> cols = new ArrayList<>(8);

    private final List<FloatDimInfo> floatdims = new ArrayList<>(2);

    private boolean colChange;

    /** display pattern of the members shown in an extension column bound to a dimension, by column */
    private final Map<String, PositionInfo.FloatMemDisplayPattern> ext2DisplayPatterns = new HashMap<>(4);

    /** the enum items (numbers joined by commas) an enum extension column is limited to, by column */
    private final Map<String, String> enumValueRanges = new HashMap<>(4);

    private final Map<String, String> fixValueMap = new LinkedHashMap<>(4);

    public ExtendInfo(String extGroup, String extModelNumber) {
        this.extGroup = extGroup;
        this.extModelNumber = extModelNumber;
    }

    public String getExtGroup() {
        return extGroup;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public List<String> getCols() {
        return cols;
    }

    /**
     * The column fields of the area; with {@code withoutFloatDims} the floating dimensions among
     * them are left out (the extension fields only).
     */
    public List<String> getCols(boolean withoutFloatDims) {
        if (!withoutFloatDims) {
            return cols;
        }
        List<String> fields = new ArrayList<>(cols);
        fields.removeAll(getFloatDimNums());
        return fields;
    }

    /** Takes the column field out of the area, with the settings kept for it. */
    public void removeColField(String col) {
        cols.remove(col);
        ext2DisplayPatterns.remove(col);
        enumValueRanges.remove(col);
        fixValueMap.remove(col);
        getCalculateInfos().removeIf(c -> col.equals(c.getCol()));
    }

    /** The calculated columns of the area. */
    private List<CalculateInfo> calculateInfos = new ArrayList<>(2);

    public List<CalculateInfo> getCalculateInfos() {
        if (calculateInfos == null) {
            calculateInfos = new ArrayList<>(2);
        }
        return calculateInfos;
    }

    public void setCalculateInfos(List<CalculateInfo> calculateInfos) {
        this.calculateInfos = calculateInfos == null ? new ArrayList<>(2) : calculateInfos;
    }

    /**
     * The dimensions whose members float down the area.
     */
    public List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    /**
     * Whether the columns were changed since the area was laid out.
     */
    /**
     * The numbers of the floating dimensions.
     */
    public List<String> getFloatDimNums() {
        List<String> nums = new ArrayList<>(floatdims.size());
        floatdims.forEach(f -> nums.add(f.getDimension().getNumber()));
        return nums;
    }

    /**
     * How the members of the floating dimension are shown, null when it has no pattern.
     */
    public PositionInfo.FloatMemDisplayPattern getFloatMemberDisplay(String dimNumber) {
        for (FloatDimInfo f : floatdims) {
            if (f.getDimension() != null && dimNumber.equals(f.getDimension().getNumber())) {
                return f.getFloatMemDisplayPattern();
            }
        }
        return null;
    }

    /**
     * How the members of the extension column are shown, null when it has no pattern.
     */
    public PositionInfo.FloatMemDisplayPattern getExt2DisplayPattern(String extCol) {
        return ext2DisplayPatterns.get(extCol);
    }

    /**
     * The enum items the extension column is limited to (numbers joined by commas), null when
     * all items of its enum are allowed.
     */
    public String getEnumValueRange(String extCol) {
        return enumValueRanges.get(extCol);
    }

    /**
     * The default value of each extension column that has one (column -> value), which new rows
     * of the area take.
     */
    public Map<String, String> getFixValueMap() {
        return fixValueMap;
    }

    /** Whether the area shows the data source org (Entity) as a float column. */
    private boolean showDataSourceOrg;

    public boolean isShowDataSourceOrg() {
        return showDataSourceOrg;
    }

    public void setShowDataSourceOrg(boolean showDataSourceOrg) {
        this.showDataSourceOrg = showDataSourceOrg;
    }

    public boolean isColChange() {
        return colChange;
    }

    public void setColChange(boolean colChange) {
        this.colChange = colChange;
    }
}
