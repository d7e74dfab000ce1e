package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Cube queries that accept the relative currencies DC and EC (the currency of the organisation
 * under its process): such a member is queried as the real currency of the main organisation and
 * the data is given back under the relative member.
 */
public class DCQueryHelper {

    private static final String ENTITY = "Entity";
    private static final String PROCESS = "Process";
    private static final String CURRENCY = "Currency";
    private static final String YEAR = "Year";
    private static final String PERIOD = "Period";

    /** The dimensions that decide the real currency of a relative one. */
    public static final List<String> dcdims = Collections.unmodifiableList(Arrays.asList(ENTITY, PROCESS, CURRENCY));

    private DCQueryHelper() {
    }

    /**
     * The process a report's entity-currency data is kept on: the input report IRpt gives the
     * entity-currency input layer (EIRpt, see SysMembConstant.transBPMap); other processes stay.
     */
    public static String toNEProcess(String process) {
        return "IRpt".equals(process) ? SysMembConstant.transBPMap.get(PROCESS) : process;
    }

    /**
     * Queries the cube for the command's dimensions, measures and filters. Relative currencies
     * are resolved for the main organisation, relative years and periods by the period supplier
     * (when given).
     */
    public static DCResultsMap queryData(SelectCommandInfo info, String modelNum, long mainOrgId,
            IRelaMembSupplier<String, String> periodSupplier, boolean withNull) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addSelectField(info.getDimensions().toArray(new String[0]));
        sql.addMeasures(info.getMeasures().toArray(new String[0]));
        sql.setIncludeNull(withNull);
        String process = singleFilterValue(info, PROCESS);
        Map<String, Map<String, String>> realToRelative = new HashMap<>(4);
        for (DimensionFilterItem item : info.getFilter()) {
            List<String> values = new ArrayList<>(item.getValues());
            Map<String, String> back = new HashMap<>(4);
            for (int i = 0; i < values.size(); i++) {
                String real = realMember(item.getName(), values.get(i), modelNum, mainOrgId, process, periodSupplier);
                if (real != null && !real.equals(values.get(i))) {
                    back.put(real, values.get(i));
                    values.set(i, real);
                }
            }
            if (!back.isEmpty()) {
                realToRelative.put(item.getName(), back);
            }
            sql.addFilter(item.getName(), values.toArray(new String[0]));
        }
        DCResultsMap result = toResult(info, OlapServiceHelper.queryData(sql), realToRelative);
        result.setQueryInfo(info);
        return result;
    }

    /**
     * The data of a result set already queried for the command, keyed as {@link #queryData}.
     */
    public static DCResultsMap transMDRs2Data(SelectCommandInfo info, MDResultSet rs, String modelNum, long mainOrgId,
            IRelaMembSupplier<String, String> periodSupplier) {
        String process = singleFilterValue(info, PROCESS);
        Map<String, Map<String, String>> realToRelative = new HashMap<>(4);
        for (DimensionFilterItem item : info.getFilter()) {
            Map<String, String> back = new HashMap<>(4);
            for (String value : item.getValues()) {
                String real = realMember(item.getName(), value, modelNum, mainOrgId, process, periodSupplier);
                if (real != null && !real.equals(value)) {
                    back.put(real, value);
                }
            }
            if (!back.isEmpty()) {
                realToRelative.put(item.getName(), back);
            }
        }
        DCResultsMap result = toResult(info, rs, realToRelative);
        result.setQueryInfo(info);
        return result;
    }

    /**
     * Runs the query with the relative currencies of its filters resolved for the main
     * organisation and relative years and periods by the period supplier.
     */
    public static MDResultSet queryMDResultSet(SQLBuilder sql, String modelNum, long mainOrgId,
            IRelaMembSupplier<String, String> periodSupplier) {
        String process = null;
        for (Pair<String, String[]> filter : sql.getFilters()) {
            if (PROCESS.equalsIgnoreCase(filter.p1) && filter.p2 != null && filter.p2.length == 1) {
                process = filter.p2[0];
            }
        }
        for (Pair<String, String[]> filter : sql.getFilters()) {
            if (filter.p2 == null) {
                continue;
            }
            for (int i = 0; i < filter.p2.length; i++) {
                String real = realMember(filter.p1, filter.p2[i], modelNum, mainOrgId, process, periodSupplier);
                if (real != null) {
                    filter.p2[i] = real;
                }
            }
        }
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * Whether a cell of the sheet asks for a relative currency (DC, EC or PC).
     */
    public static boolean isECPInRC(SpreadManager sm) {
        boolean[] found = {false};
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (!found[0] && cell.getMemberFromUserObject() != null) {
                for (IDimMember m : cell.getMemberFromUserObject()) {
                    if (m.getDimension() != null && CURRENCY.equals(m.getDimension().getNumber())
                            && isRelativeCurrency(m.getNumber())) {
                        found[0] = true;
                    }
                }
            }
        });
        return found[0];
    }

    private static boolean isRelativeCurrency(String number) {
        return "DC".equals(number) || "EC".equals(number) || "PC".equals(number);
    }

    private static String realMember(String dim, String member, String modelNum, long mainOrgId, String process,
            IRelaMembSupplier<String, String> periodSupplier) {
        if (CURRENCY.equals(dim) && isRelativeCurrency(member) && mainOrgId != 0L && process != null) {
            return TransMemberUtil.transOrgAndCurbyOrgId(modelNum, mainOrgId, process, member, 0L, 0L).p2;
        }
        if (periodSupplier != null && (YEAR.equals(dim) || PERIOD.equals(dim))) {
            return periodSupplier.access(member);
        }
        return member;
    }

    private static String singleFilterValue(SelectCommandInfo info, String dim) {
        for (DimensionFilterItem item : info.getFilter()) {
            if (dim.equals(item.getName()) && item.getValues() != null && item.getValues().size() == 1) {
                return item.getValues().get(0);
            }
        }
        return null;
    }

    private static DCResultsMap toResult(SelectCommandInfo info, MDResultSet rs, Map<String, Map<String, String>> realToRelative) {
        DCResultsMap result = new DCResultsMap();
        List<String> dims = info.getDimensions();
        Map<String, Object> data = rs.asMap();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String[] members = e.getKey().split("\\|", -1);
            for (int i = 0; i < members.length && i < dims.size(); i++) {
                Map<String, String> back = realToRelative.get(dims.get(i));
                if (back != null && back.containsKey(members[i])) {
                    members[i] = back.get(members[i]);
                }
            }
            result.put(String.join("|", members), e.getValue());
        }
        return result;
    }
}
