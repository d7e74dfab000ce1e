package kd.fi.bcm.business.integration.di.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Reads the rows that a data integration execution left in its tables: step1 the source rows (the scheme's
 * extends table), step2 and step3 the converted rows (its copy table).
 */
public interface IDIDataQueryService {

    List<String> getColumnNames(String curStep, long executeId, String tableName, Map<String, Object> metricMap);

    /** The rows of the execution with these keys. */
    String buildDataSql(String curStep, String extendsTable, String extendsTableCp, long executeId,
            Map<String, Object> metricMap, Set<String> ids);

    /** The keys of the execution's rows that pass the filter (SQL conditions each starting with " and "). */
    String buildDataSqlBatchBy(String curStep, String extendsTable, String extendsTableCp, long executeId,
            String otherFilter, Map<String, Object> metricMap);

    /** Runs a statement built above; params null takes the values recorded when it was built. */
    DataSet queryData(String sql, Object[] params, String curStep);
}
