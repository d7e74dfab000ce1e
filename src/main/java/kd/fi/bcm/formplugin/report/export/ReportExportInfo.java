/*
 * Gathers what a report export needs: the unweavings names, the weavings map of report objects,
 * and filter analyzers used to count the sheets to produce. initSpreadJSAndModel queries the id,
 * spreadjson and data of the reports in weavings from bcm_reportentity, caches the result and
 * keeps only the cache id. getBReport later reopens that cache and scans it for one report, so
 * initSpreadJSAndModel must run first. The sheet total is fixed when the three-argument
 * constructor runs and is not recomputed by the setters.
 */
package kd.fi.bcm.formplugin.report.export;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * 导出时读取bcm_reportentity报表数据
 *
 */
public class ReportExportInfo implements Serializable {
    /**
     * These are the fields read from bcm_reportentity; getBReport copies spreadjson and data from
     * these rows.
     */
    public final static String b_props = "id,spreadjson,data";
    private static final long serialVersionUID = -4530737716568149370L;


    private List<String> unweavings;
    /**
     * The "id" field of each value selects which reports get cached.
     */
    private Map<String, DynamicObject> weavings;
    private String cacheDataSetId; //缓存DataSet的id
    /**
     * This field is reassigned to the reopened cache on every getBReport call.
     */
    private CachedDataSet dataSet;
    private int maxInMemory = 20; //每次从缓存中读取的报表行数
    private String reportDataType;

    private List<FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
    private List<FilterDomainAnalyier> pageFilterAnalyiers = new ArrayList<>(16);

    private int sheetSize; //要生成的sheet总数

    public ReportExportInfo(List<String> unweavings, Map<String, DynamicObject> weavings, FileInfo fileInfo) {
        this.unweavings = unweavings;
        this.weavings = weavings;
    }

    public ReportExportInfo(List<String> unweavings, Map<String, DynamicObject> weavings) {
        this.unweavings = unweavings;
        this.weavings = weavings;
    }

    /**
     * Only this constructor computes sheetSize; the others leave it at 0.
     */
    public ReportExportInfo(List<String> unweavings, Map<String, DynamicObject> weavings, List<FilterDomainAnalyier> filterAnalyiers) {
        this.unweavings = unweavings;
        this.weavings = weavings;
        this.filterAnalyiers = filterAnalyiers;
        // pageFilterAnalyiers is still the empty default here, so its two terms add 0. Example: 2
        // weavings, 1 unweaving and one analyzer whose filters hold 3 and 4 members give 2 + 1 +
        // 12 - 1 = 14.
        this.sheetSize = getWeavingSize() + getUnWeavingSize() + getFilterSheetSize() + getPageFilterSheetSize() - this.filterAnalyiers.size() - this.pageFilterAnalyiers.size();
    }

    public int getSheetSize() {
        return sheetSize;
    }

    /**
     * 按各过滤维度成员数之积计算分发的sheet数量
     *
     * @return
     */
    private int getFilterSheetSize() {
        // Sums, for each analyzer, the product of its filter list sizes. An analyzer with no
        // filter lists counts 1, and one with an empty list counts 0.
        int filterSheetSize = 0;
        for (FilterDomainAnalyier filterAnalyier : filterAnalyiers) {
            int reportSheetSize = 1;
            for (List<JSONObject> fitler : filterAnalyier.fitlers) {
                reportSheetSize = reportSheetSize * fitler.size();
            }
            filterSheetSize += reportSheetSize;
        }
        return filterSheetSize;
    }

    /**
     * Computes the same product sum as getFilterSheetSize, over the page filter analyzers.
     */
    private int getPageFilterSheetSize() {
        int pageFilterSheetSize = 0;
        for (FilterDomainAnalyier filterAnalyier : pageFilterAnalyiers) {
            int reportSheetSize = 1;
            for (List<JSONObject> fitler : filterAnalyier.fitlers) {
                reportSheetSize = reportSheetSize * fitler.size();
            }
            pageFilterSheetSize += reportSheetSize;
        }
        return pageFilterSheetSize;
    }


    public final void initSpreadJSAndModel() {
        // With no weavings nothing is queried and cacheDataSetId stays unset.
        if (weavings == null || weavings.isEmpty()) {
            return;
        }
        List<Long> ids = weavings.values().stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids);
        // Rows come back ordered by id.
        DataSet dataSet = QueryServiceHelper.queryDataSet("bcm_exportQueryReport", "bcm_reportentity", b_props, new QFilter[]{filter}, "id");
        try {
            CacheHint cacheHint = new CacheHint();
            // The cache outlives the query DataSet, which the finally block closes even if caching
            // throws.
            this.cacheDataSetId = dataSet.cache(cacheHint).getCacheId();
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }


    public static class FilterDomainAnalyier {
        public long templateid;
        public String tempNum;
        /**
         * Holds one list per filter dimension, each with that dimension's member JSON objects.
         */
        public List<List<JSONObject>> fitlers;

        public FilterDomainAnalyier(long templateid, String tempNum, List<List<JSONObject>> fitlers) {
            this.templateid = templateid;
            this.tempNum = tempNum;
            this.fitlers = fitlers;
        }

        public long getTemplateid() {
            return templateid;
        }

        public String getTempNum() {
            return tempNum;
        }

        public List<List<JSONObject>> getFitlers() {
            return fitlers;
        }
    }

    public DynamicObject getBReport(long id) {
        // Reads the cache written by initSpreadJSAndModel.
        dataSet = Algo.getCacheDataSet(cacheDataSetId);
        int rowCount = dataSet.getRowCount();
        int index = 0;
        // The result always carries the requested id; spreadjson and data stay unset when no
        // cached row matches.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        report.set("id", id);
        do {
            // Reads windows of maxInMemory rows. With 45 cached rows the windows start at 0, 20
            // and 40, and the loop ends once index reaches 60.
            Iterator<Row> it = dataSet.iterator(index, index + maxInMemory);
            while (it.hasNext()) {
                Row row = it.next();
                if (id == row.getLong("id")) {
                    report.set("spreadjson", row.getString("spreadjson"));
                    report.set("data", row.getString("data"));
                    return report;
                }
            }
            index += maxInMemory;
        } while (index < rowCount);
        // Reached only when no cached row has the id.
        return report;
    }


    public int getUnWeavingSize() {
        return unweavings == null ? 0 : unweavings.size();
    }

    public int getWeavingSize() {
        return weavings == null ? 0 : weavings.size();
    }


    public List<String> getUnweavings() {
        return unweavings;
    }

    public void setUnweavings(List<String> unweavings) {
        this.unweavings = unweavings;
    }

    public Map<String, DynamicObject> getWeavings() {
        return weavings;
    }

    public void setWeavings(Map<String, DynamicObject> weavings) {
        this.weavings = weavings;
    }

    public List<FilterDomainAnalyier> getFilterAnalyiers() {
        return filterAnalyiers;
    }

    public void setFilterAnalyiers(List<FilterDomainAnalyier> filterAnalyiers) {
        this.filterAnalyiers = filterAnalyiers;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public void setReportDataType(String reportDataType) {
        this.reportDataType = reportDataType;
    }

    public List<FilterDomainAnalyier> getPageFilterAnalyiers() {
        return pageFilterAnalyiers;
    }

    public void setPageFilterAnalyiers(List<FilterDomainAnalyier> pageFilterAnalyiers) {
        this.pageFilterAnalyiers = pageFilterAnalyiers;
    }
}
