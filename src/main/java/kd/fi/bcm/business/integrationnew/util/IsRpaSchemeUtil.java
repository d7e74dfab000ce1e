package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;

/**
 * Helpers for RPA (JQ) integration schemes: the org mapping of a scheme (bcm_issinglemap) as the
 * export needs it, and small text helpers of the scheme forms.
 */
public class IsRpaSchemeUtil {

    /**
     * Reads the org mapping rows of the scheme. jqOrgMappingsingleMap gets, per
     * "orgNumber@reportDataType", the JQ enterprise code, company name, report type code and report
     * data type (keyed by the ExportFileRuleEnum codes); reportData2OrgMap gets, per report data
     * type, the ids of the orgs mapped for it.
     */
    public static void buildJqExportParamMap(long modelId, Long schemeId, Map<String, Map<String, String>> jqOrgMappingsingleMap,
                                             Map<String, Set<String>> reportData2OrgMap) {
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_issinglemap",
                "srcmembname,srcmembnumber,srcreporttype,targmembnumber,targmembid,reportdatatype",
                new QFilter[]{new QFilter("schemeid", "=", schemeId)});
        for (DynamicObject row : rows) {
            String reportDataType = row.getString("reportdatatype");
            Map<String, String> mapping = new HashMap<>(8);
            mapping.put(ExportFileRuleEnum.ENTERPRISECODE.getCode(), row.getString("srcmembnumber"));
            mapping.put(ExportFileRuleEnum.COMPANY_NAME.getCode(), row.getString("srcmembname"));
            mapping.put(ExportFileRuleEnum.REPORTTYPECODE.getCode(), row.getString("srcreporttype"));
            mapping.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(), reportDataType);
            jqOrgMappingsingleMap.put(row.getString("targmembnumber") + "@" + reportDataType, mapping);
            reportData2OrgMap.computeIfAbsent(reportDataType, k -> new HashSet<>(16)).add(row.getString("targmembid"));
        }
    }

    /** The detail text of a "some orgs were not exported" message: one org of the comma list per line. */
    public static String getMessageDetail(String orgs) {
        return String.join("\n", orgs.split(","));
    }

    /** The text without the separator at its start and end, e.g. ",a,b," with "," gives "a,b". */
    public static String trimFirstAndLastChar(String str, String separator) {
        String result = str;
        while (result.startsWith(separator)) {
            result = result.substring(separator.length());
        }
        while (result.endsWith(separator) && !result.isEmpty()) {
            result = result.substring(0, result.length() - separator.length());
        }
        return result;
    }
}
