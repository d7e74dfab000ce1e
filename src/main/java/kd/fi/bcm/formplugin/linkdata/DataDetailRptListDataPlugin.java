/*
 * Turns rows passed in the report's custom parameters into an in-memory data set for a report
 * list. The column names in colNums become fields in that order. The column at position dataIndex
 * is typed BigDecimal and every other column is typed String. Each row is copied cell by cell into
 * an Object array that matches the field order. An exception thrown while building the fields or
 * rows is logged and yields an empty data set with no columns.
 */
package kd.fi.bcm.formplugin.linkdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;

public class DataDetailRptListDataPlugin extends AbstractReportListDataPlugin {

    private static final Log log = LogFactory.getLog(DataDetailRptListDataPlugin.class);

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        List<String> cols = (List<String>) reportQueryParam.getCustomParam().get("colNums");
        List<List<Object>> rows = (List<List<Object>>) reportQueryParam.getCustomParam().get("rows");
        Integer dataIndex = (Integer) reportQueryParam.getCustomParam().get("dataIndex");
        List<Object[]> list = new ArrayList<>(10);
        List<Field> fieldList = new ArrayList<>(cols.size());
        try {
            // For example, colNums [org, account, amount] with dataIndex 2 gives two String fields
            // and a BigDecimal amount field, in that order.
            IntStream.range(0, cols.size()).forEach(index -> {
                if (index == dataIndex) {
                    fieldList.add(new Field(cols.get(index), DataType.BigDecimalType));
                } else {
                    fieldList.add(new Field(cols.get(index), DataType.StringType));
                }
            });
            // A null or empty rows list still produces a data set with the full column layout but
            // no rows.
            if (CollectionUtils.isNotEmpty(rows)) {
                for (List<Object> row : rows) {
                    Object[] objs = new Object[cols.size()];
                    for (int i = 0; i < cols.size(); i++) {
                        if (i == dataIndex) {
                            // The cell is parsed from its string form, so "12.5" becomes
                            // BigDecimal 12.5. A non-numeric cell, a null cell or a row shorter
                            // than colNums throws here and falls through to the catch block.
                            Object obj = new BigDecimal(row.get(i).toString());
                            objs[i] = obj;
                        } else {
                            objs[i] = row.get(i);
                        }
                    }
                    list.add(objs);
                }
            }
            return Algo.create("bcm_extDataSet").createDataSet(list.iterator(), new RowMeta(fieldList.toArray(new Field[0])));
        } catch (Exception e) {
            log.error("DataDetailRptListDataPlugin query failed to build data set", e);
            // The fallback has zero fields, so callers get a data set with neither rows nor
            // columns instead of an exception.
            return Algo.create("bcm_extDataSet").createDataSet(Collections.emptyIterator(), new RowMeta(new Field[0]));
        }
    }
}
