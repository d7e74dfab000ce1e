// Stand-in for the application's data integration (DI) engine: the import step, which reads the scheme's source rows
// (the current-system table of the scheme, else the data-store entity "di_sourcedata" {scheme: <scheme number>,
// <source field>: value, ...} standing for the external source) into the execution's import table.
package kd.fi.bcm.business.integration.di.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIDataHandleFactory;
import kd.fi.bcm.business.integration.di.service.DIDataHandleService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import standin.DataStore;

public class DIImportDataService {

    /**
     * Imports the source rows that pass the filters of the chosen members (DIImportDataUtil.getParamMap: for each
     * target dimension with filters, the row's source value is one of the mapped source members) into the import
     * table, replacing the execution's earlier rows. Result: success, msg (the filters), import_count, derive_count.
     */
    public Map<String, Object> importData(Long schemeId, Long executeId, Long modelId, Long scenarioId, Long yearId,
            Long periodId, Long currencyId, Long orgId, Map<String, Object> otherParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        DIDataHandleFactory.getDataHandleService(null).createPlan(schemeId, yearId, periodId);
        Pair<Boolean, Pair<String, String>> tables = DIIntegrationUtil.getLevelTable(schemeId,
                MemberReader.findFyMemberById(modelNumber, yearId).getNumber(),
                MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber());
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId,
                periodId, currencyId, orgId);
        Set<String> columns = new HashSet<>(16);
        DB.getColumnNames(BCMConstant.DBROUTE, tables.p2.p1).forEach(c -> columns.add(c.toLowerCase(Locale.ENGLISH)));
        DB.execute(BCMConstant.DBROUTE, "delete from " + tables.p2.p1 + " where fexecuteid = ?", new Object[]{executeId});
        int count = 0;
        for (Map<String, Object> src : readSource(scheme)) {
            if (!pass(src, filterMap)) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(16);
            row.put("fid", DB.genGlobalLongId());
            row.put("fexecuteid", executeId);
            row.put("fdatafrom", "0");
            src.forEach((field, value) -> {
                if (columns.contains("f" + field) && !"fid".equals("f" + field)) {
                    row.put("f" + field, value);
                }
            });
            StringBuilder sql = new StringBuilder("insert into ").append(tables.p2.p1).append(" (")
                    .append(String.join(",", row.keySet())).append(") values (")
                    .append(String.join(",", Collections.nCopies(row.size(), "?"))).append(')');
            DB.execute(BCMConstant.DBROUTE, sql.toString(), row.values().toArray());
            count++;
        }
        List<String> msg = new ArrayList<>(8);
        filterMap.values().forEach(filters -> filters.forEach(f -> msg.add(f.getSrcField() + " in " + f.getSrcMembers())));
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", Boolean.TRUE);
        result.put("msg", String.join("; ", msg));
        result.put("import_count", count);
        result.put("derive_count", 0);
        return result;
    }

    private static boolean pass(Map<String, Object> src, Map<String, List<DimMappingFilter>> filterMap) {
        for (List<DimMappingFilter> filters : filterMap.values()) {
            if (filters.isEmpty()) {
                continue;
            }
            boolean hit = false;
            for (DimMappingFilter filter : filters) {
                Object value = src.get(filter.getSrcField().toLowerCase(Locale.ENGLISH));
                hit |= value != null && filter.getSrcMembers().contains(String.valueOf(value));
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    /** The source rows, field names lower case. */
    private static List<Map<String, Object>> readSource(DynamicObject scheme) {
        String table = scheme.getString("extendstable");
        if (table != null && !table.trim().isEmpty() && DB.exitsTable(BCMConstant.DBROUTE, table)) {
            return DIDataHandleService.queryRows("select * from " + table, new Object[0]);
        }
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (Map<String, Object> stored : DataStore.get().rows("di_sourcedata")) {
            if (scheme.getString("number").equals(String.valueOf(DataStore.Values.plain(stored.get("scheme"))))) {
                Map<String, Object> row = new HashMap<>(16);
                stored.forEach((k, v) -> row.put(k.toLowerCase(Locale.ENGLISH), DataStore.Values.plain(v)));
                row.remove("scheme");
                row.remove("id");
                rows.add(row);
            }
        }
        return rows;
    }
}
