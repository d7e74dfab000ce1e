package kd.fi.bcm.spread.util;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Where the data of a cube cell came from (the OlapSourceEnum type kept in its source measure).
 */
public class ReportSourceUtil {

    private ReportSourceUtil() {
    }

    /**
     * The source type of the cube cell at the members (dimension number -> member number); 0 when
     * the cell holds no source.
     */
    public static long getSource(String cube, Map<String, String> memberMap) {
        String measure = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addMeasures(measure);
        memberMap.forEach((dim, member) -> {
            if (member != null) {
                sql.addFilter(dim, member);
            }
        });
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        while (rs.next()) {
            Object source = rs.getOriginalValue(measure);
            if (source != null) {
                return source instanceof Number ? ((Number) source).longValue() : Long.parseLong(source.toString());
            }
        }
        return 0L;
    }
}
