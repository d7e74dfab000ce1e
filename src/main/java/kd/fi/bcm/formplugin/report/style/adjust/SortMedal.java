package kd.fi.bcm.formplugin.report.style.adjust;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * One float line being sorted: the members of its float dimensions, its group key, its cube rows
 * and, by the fixed members of each cross line (their numbers joined), the row at that cross line.
 */
public class SortMedal {

    private final Map<String, Object> modalDim2Mem;

    private final String key;

    private final List<Row> group;

    private final Map<String, Object> dim2Row = new HashMap<>(8);

    public SortMedal(Map<String, String> modalDim2Mem, String key, List<Row> group) {
        this.modalDim2Mem = new HashMap<>(modalDim2Mem);
        this.key = key;
        this.group = group;
    }

    public Map<String, Object> getModalDim2Mem() {
        return modalDim2Mem;
    }

    public String getKey() {
        return key;
    }

    public List<Row> getGroup() {
        return group;
    }

    public Map<String, Object> getDim2Row() {
        return dim2Row;
    }

    /** Finds, for the fixed members of each cross line of the base point, the line's row holding them. */
    public void buildDim2Group(BasePointInfo baseInfo) {
        dim2Row.clear();
        for (List<IDimMember> fix : baseInfo.getFixMemberPosition().values()) {
            StringBuilder fixKey = new StringBuilder();
            fix.forEach(m -> fixKey.append(m.getNumber()));
            for (Row row : group) {
                boolean match = true;
                for (IDimMember m : fix) {
                    String v = row.getString(m.getDimension().getNumber());
                    if (v != null && !v.equals(m.getNumber())) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    dim2Row.put(fixKey.toString(), row);
                    break;
                }
            }
        }
    }
}
