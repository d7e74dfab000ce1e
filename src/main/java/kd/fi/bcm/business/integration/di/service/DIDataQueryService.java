/*
 * Builds and runs the SQL that reads the rows of one data integration execution. The builder
 * methods pick the step's table and find its key column. They record the statement's bind values
 * in a thread-local map keyed by the statement text, and queryData with null params takes those
 * values back. A statement and its query must therefore run on the same thread.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

/**
 * The rows of a data integration execution, read from the execution's tables by execution id (fexecuteid).
 */
public class DIDataQueryService implements IDIDataQueryService {

    private static final String EXECUTE_ID = "fexecuteid";
    private static final String STEP1 = "step1";

    /** The values of the statements built on this thread, by statement. */
    private final ThreadLocal<Map<String, Object[]>> builtParams = ThreadLocal.withInitial(HashMap::new);

    /**
     * step1 reads the extends table; every other step, including a null one, reads the copy table.
     */
    private static String stepTable(String curStep, String extendsTable, String extendsTableCp) {
        return STEP1.equals(curStep) ? extendsTable : extendsTableCp;
    }

    /**
     * The first primary key column of the table, lowercased, or fid when the database reports
     * none.
     */
    private static String keyColumn(String table) {
        List<String> keys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table);
        return keys.isEmpty() ? "fid" : keys.get(0).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public List<String> getColumnNames(String curStep, long executeId, String tableName, Map<String, Object> metricMap) {
        List<String> columns = new ArrayList<>(16);
        // Every column of the table, lowercased, except the execution id column.
        for (String column : DB.getColumnNames(BCMConstant.DBROUTE, tableName)) {
            String name = column.toLowerCase(Locale.ENGLISH);
            if (!EXECUTE_ID.equals(name)) {
                columns.add(name);
            }
        }
        return columns;
    }

    @Override
    public String buildDataSql(String curStep, String extendsTable, String extendsTableCp, long executeId,
            Map<String, Object> metricMap, Set<String> ids) {
        String table = stepTable(curStep, extendsTable, extendsTableCp);
        String key = keyColumn(table);
        List<Object> params = new ArrayList<>(ids.size() + 1);
        params.add(executeId);
        // For executeId 9 and ids {"5","7"} on a table keyed by fid this gives "select * from T a
        // where a.fexecuteid = ? and a.fid in (?,?) order by a.fid" with values [9, 5, 7]; each id
        // must parse as a long.
        StringBuilder sql = new StringBuilder("select * from ").append(table).append(" a where a.").append(EXECUTE_ID)
                .append(" = ? and a.").append(key).append(" in (");
        String sep = "";
        for (String id : ids) {
            sql.append(sep).append('?');
            params.add(Long.valueOf(id));
            sep = ",";
        }
        sql.append(") order by a.").append(key);
        builtParams.get().put(sql.toString(), params.toArray());
        return sql.toString();
    }

    @Override
    public String buildDataSqlBatchBy(String curStep, String extendsTable, String extendsTableCp, long executeId,
            String otherFilter, Map<String, Object> metricMap) {
        String table = stepTable(curStep, extendsTable, extendsTableCp);
        String key = keyColumn(table);
        // otherFilter is appended as is after the execution id condition; null adds nothing.
        String sql = "select a." + key + " from " + table + " a where a." + EXECUTE_ID + " = ?"
                + (otherFilter == null ? "" : otherFilter) + " order by a." + key;
        builtParams.get().put(sql, new Object[]{executeId});
        return sql;
    }

    @Override
    public DataSet queryData(String sql, Object[] params, String curStep) {
        // Explicit params win; otherwise the recorded values are removed from the map, so they
        // serve one query.
        Object[] values = params != null ? params : builtParams.get().remove(sql);
        return DB.queryDataSet("DI-" + curStep, BCMConstant.DBROUTE, sql, values == null ? new Object[0] : values);
    }
}
