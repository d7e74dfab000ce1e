package kd.fi.bcm.formplugin.intergration.util;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Facts about single cube cells for the integration and trace screens.
 */
public class OlapUtil {

    /** The source mark of a cell whose value was typed in by hand ("M"), which leaves no trace record. */
    private static final String MANUAL_MARK = "M";

    private OlapUtil() {
    }

    /**
     * Whether the cell at the members (dimension number -> member number, for the given dimensions)
     * carries the manual source mark in the cube's source measure; false when the cube keeps no
     * source or the cell is empty.
     */
    public static Boolean getMMarkStatus(String modelNumber, Set<String> dims, Map<String, String> dimMap) {
        String sourceField = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        if (!OlapCommandUtil.checkMeasure(modelNumber, sourceField)) {
            return Boolean.FALSE;
        }
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addMeasures(sourceField);
        for (String dim : dims) {
            sql.addFilter(dim, dimMap.get(dim));
        }
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        while (rs.next()) {
            String source = rs.getString(sourceField);
            if (source != null && source.startsWith(MANUAL_MARK)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
