// Stand-in for the application's data integration (DI) engine (plans, convert and export steps), working in memory
// from the scheme's settings in the data store and the execution tables on the embedded SQL database.
package kd.fi.bcm.business.integration.di.service;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/*
 * Tables of a scheme for a year and period (recorded in bcm_istableroute):
 *   t_di_imp_<scheme>_<year>_<period>     import rows: fid, fexecuteid, f<source field>..., f<metric>, f<text>,
 *                                         fdatafrom ("0" import), fdatafromid, ffssid
 *   t_di_imp_<scheme>_<year>_<period>_cp  converted rows: fidnew, fexecuteid, fimpid, ftraceid, f<field>_s...,
 *                                         f<dimension>_t..., f<metric>, f<text>, fmatchingstatus, folapstatus, fmsg
 * Convert maps each import row through the scheme's dimension mappings (bcm_isdimmap, by priority): a target
 * default mapping gives the run's member when it is one of its defaults, else its first default; another mapping
 * gives the targets of the first member mapping
 * (bcm_isgroupmap) whose source members all equal the row's values. Dimensions left open take the chosen member
 * (org, scenario, year, period, currency). A row maps ("1") when every dimension of the model has a member.
 * Export sums the mapped rows by cell into the cube (measure FMONEY), a relative currency (EC, DC) at the org's own
 * currency, and marks them exported.
 */
public class DIDataHandleService {

    private static final String MONEY = "FMONEY";

    /** Creates the scheme's import and convert tables for the year and period and their route when missing. */
    public void createPlan(Long schemeId, Long yearId, Long periodId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String modelNumber = MemberReader.findModelNumberById(scheme.getDynamicObject("model").getLong("id"));
        String year = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
        String period = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
        if (DIIntegrationUtil.getLevelTable(schemeId, year, period).p1) {
            return;
        }
        String table = ("t_di_imp_" + schemeId + "_" + year + "_" + period).replaceAll("[^A-Za-z0-9_]", "_")
                .toLowerCase(Locale.ENGLISH);
        List<String> fields = getSourceFields(schemeId);
        Set<String> metrics = DIIntegrationUtil.getMetricsByScheme(schemeId);
        String money = scheme.getString("singlemetric");
        StringBuilder imp = new StringBuilder("create table ").append(table).append(" (fid bigint not null primary key,")
                .append(" fexecuteid bigint, fdatafrom varchar(10), fdatafromid bigint, ffssid varchar(100)");
        StringBuilder cp = new StringBuilder("create table ").append(table).append("_cp (fidnew bigint not null primary")
                .append(" key, fexecuteid bigint, fimpid varchar(64), ftraceid bigint, fmatchingstatus varchar(1),")
                .append(" folapstatus varchar(1), fmsg varchar(500), fdatafrom varchar(10)");
        for (String field : fields) {
            imp.append(", f").append(field).append(" varchar(255)");
            cp.append(", f").append(field).append("_s varchar(255)");
        }
        for (String dim : MemberReader.getDimNumberMapNameById(scheme.getDynamicObject("model").getLong("id")).keySet()) {
            cp.append(", f").append(dim.toLowerCase(Locale.ENGLISH)).append("_t varchar(255)");
        }
        for (String metric : metrics) {
            String type = metric.equalsIgnoreCase(money) ? " decimal(31,10)" : " varchar(500)";
            imp.append(", f").append(metric).append(type);
            cp.append(", f").append(metric).append(type);
        }
        DB.execute(BCMConstant.DBROUTE, imp.append(')').toString());
        DB.execute(BCMConstant.DBROUTE, cp.append(')').toString());
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject(DIIntegrationUtil.TABLE_ROUTE);
        route.set("scheme", schemeId);
        route.set("year", year);
        route.set("period", period);
        route.set("tablename", table);
        route.set("tablenamecp", table + "_cp");
        SaveServiceHelper.save(new DynamicObject[]{route});
    }

    /** (source fields of the scheme's dimension mappings, target dimensions), lower case. */
    public Pair<Set<String>, Set<String>> getMappingDim(long schemeId, long modelId) {
        Set<String> src = new LinkedHashSet<>(16);
        Set<String> tag = new LinkedHashSet<>(16);
        for (DynamicObject dimMap : loadDimMaps(schemeId)) {
            for (DynamicObject s : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                DynamicObject srcDim = s.getDynamicObject("srcdimension");
                if (srcDim != null) {
                    src.add(srcDim.getString("number").toLowerCase(Locale.ENGLISH));
                }
            }
            for (DynamicObject t : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject tagDim = t.getDynamicObject("tagdimension");
                if (tagDim != null) {
                    tag.add(tagDim.getString("number").toLowerCase(Locale.ENGLISH));
                }
            }
        }
        return Pair.onePair(src, tag);
    }

    /** The source fields of the scheme: its base data lists but the metric list, lower case. */
    static List<String> getSourceFields(long schemeId) {
        List<String> fields = new ArrayList<>(16);
        for (DynamicObject list : DIIntegrationUtil.getBaseEntListBySchemeId(schemeId, true)) {
            String number = list.getString("number").toLowerCase(Locale.ENGLISH);
            if (!"$metric$".equals(number)) {
                fields.add(number);
            }
        }
        return fields;
    }

    private static DynamicObject[] loadDimMaps(long schemeId) {
        return BusinessDataServiceHelper.load("bcm_isdimmap", "id,number,mappedtype,priority,isdimmaptargentry,"
                + "isdimmapsrcentry", new QFilter[]{new QFilter("scheme", "=", schemeId)}, "priority");
    }

    /** The rows of a table of the execution, column names lower case. */
    static List<Map<String, Object>> readRows(String table, long executeId, String where) {
        return queryRows("select * from " + table + " where fexecuteid = ?" + where, new Object[]{executeId});
    }

    /** The rows the query gives on the application's database, column names lower case. */
    public static List<Map<String, Object>> queryRows(String sql, Object[] params) {
        return DB.query(BCMConstant.DBROUTE, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>(16);
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(16);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** Inserts a row (column -> value) into the table. */
    static void insert(String table, Map<String, Object> row) {
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (");
        sql.append(String.join(",", row.keySet())).append(") values (");
        sql.append(String.join(",", Collections.nCopies(row.size(), "?"))).append(')');
        DB.execute(BCMConstant.DBROUTE, sql.toString(), row.values().toArray());
    }

    /**
     * Converts the import rows of the execution into the convert table; chosen: dimension number -> member number
     * of the run. Returns the count of mapped rows.
     */
    public int convert(long schemeId, long executeId, long modelId, Map<String, String> chosen, Pair<String, String> tables) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "singlemetric,textfield",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        DynamicObject[] dimMaps = loadDimMaps(schemeId);
        Map<Long, DynamicObject[]> groupMaps = new HashMap<>(16);
        for (DynamicObject dimMap : dimMaps) {
            groupMaps.put(dimMap.getLong("id"), BusinessDataServiceHelper.load("bcm_isgroupmap",
                    "dimmapid,isgrouptargmapentry,isgroupsrcmapentry", new QFilter[]{new QFilter("dimmapid", "=",
                            dimMap.getLong("id"))}, "dseq"));
        }
        List<String> fields = getSourceFields(schemeId);
        Set<String> metrics = DIIntegrationUtil.getMetricsByScheme(schemeId);
        DB.execute(BCMConstant.DBROUTE, "delete from " + tables.p2 + " where fexecuteid = ?", new Object[]{executeId});
        int mapped = 0;
        for (Map<String, Object> row : readRows(tables.p1, executeId, "")) {
            Map<String, String> targets = new LinkedHashMap<>(16);
            for (DynamicObject dimMap : dimMaps) {
                mapRow(dimMap, groupMaps.get(dimMap.getLong("id")), row, targets, chosen);
            }
            chosen.forEach(targets::putIfAbsent);
            List<String> missing = new ArrayList<>(4);
            Map<String, Object> out = new LinkedHashMap<>(32);
            long idNew = DB.genGlobalLongId();
            out.put("fidnew", idNew);
            out.put("fexecuteid", executeId);
            out.put("fimpid", String.valueOf(row.get("fid")));
            out.put("ftraceid", idNew);
            for (String field : fields) {
                out.put("f" + field + "_s", row.get("f" + field));
            }
            for (String dim : dims) {
                String member = targets.get(dim);
                out.put("f" + dim.toLowerCase(Locale.ENGLISH) + "_t", member);
                if (member == null) {
                    missing.add(dim);
                }
            }
            for (String metric : metrics) {
                out.put("f" + metric, row.get("f" + metric));
            }
            out.put("fmatchingstatus", missing.isEmpty() ? "1" : "0");
            out.put("folapstatus", "0");
            out.put("fmsg", missing.isEmpty() ? null : String.join(",", missing));
            out.put("fdatafrom", row.get("fdatafrom"));
            insert(tables.p2, out);
            mapped += missing.isEmpty() ? 1 : 0;
        }
        return mapped;
    }

    private static void mapRow(DynamicObject dimMap, DynamicObject[] groupMaps, Map<String, Object> row,
            Map<String, String> targets, Map<String, String> chosen) {
        if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(dimMap.getString("mappedtype"))) {
            for (DynamicObject t : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject tagDim = t.getDynamicObject("tagdimension");
                if (tagDim != null && !t.getDynamicObjectCollection("isdimmaptargdefval").isEmpty()) {
                    String member = t.getDynamicObjectCollection("isdimmaptargdefval").get(0).getString("targetmemnum");
                    String run = chosen.get(tagDim.getString("number"));
                    boolean isDefault = t.getDynamicObjectCollection("isdimmaptargdefval").stream()
                            .anyMatch(v -> v.getString("targetmemnum").equals(run));
                    targets.putIfAbsent(tagDim.getString("number"), isDefault ? run : member);
                }
            }
            return;
        }
        for (DynamicObject groupMap : groupMaps) {
            boolean hit = true;
            for (DynamicObject src : groupMap.getDynamicObjectCollection("isgroupsrcmapentry")) {
                DynamicObject srcDim = BusinessDataServiceHelper.loadSingleFromCache(src.getLong("srcdimension"),
                        "bcm_isbaseentlist");
                Object value = row.get("f" + srcDim.getString("number").toLowerCase(Locale.ENGLISH));
                hit &= value != null && String.valueOf(value).equals(src.getString("srcmembnumber"));
            }
            if (hit) {
                for (DynamicObject tar : groupMap.getDynamicObjectCollection("isgrouptargmapentry")) {
                    targets.putIfAbsent(MemberReader.getDimensionNumById(tar.getLong("tardimension")),
                            tar.getString("tarmembnumber"));
                }
                return;
            }
        }
    }

    /** Writes the mapped, not yet exported rows of the execution into the cube. Returns the count of rows. */
    public int export(long schemeId, long executeId, long modelId, Pair<String, String> tables) {
        String money = QueryServiceHelper.queryOne("bcm_isscheme", "singlemetric",
                new QFilter[]{new QFilter("id", "=", schemeId)}).getString("singlemetric");
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        Map<Map<String, String>, BigDecimal> cells = new LinkedHashMap<>(16);
        List<Map<String, Object>> rows = readRows(tables.p2, executeId, " and fmatchingstatus = '1'");
        for (Map<String, Object> row : rows) {
            Map<String, String> members = new LinkedHashMap<>(16);
            dims.forEach(dim -> members.put(dim, (String) row.get("f" + dim.toLowerCase(Locale.ENGLISH) + "_t")));
            // a relative currency (EC, DC) is kept at the org's own currency, as the cube keeps it
            MDDataHandleService.storedOrgAndCurrency(MemberReader.findModelNumberById(modelId), members, null);
            Object value = money == null ? null : row.get("f" + money.toLowerCase(Locale.ENGLISH));
            cells.merge(members, value == null ? BigDecimal.ZERO : new BigDecimal(value.toString()), BigDecimal::add);
        }
        String cube = MemberReader.findModelNumberById(modelId);
        cells.forEach((members, value) -> OlapCube.write(cube, members, MONEY, value));
        DB.execute(BCMConstant.DBROUTE, "update " + tables.p2 + " set folapstatus = '1' where fexecuteid = ?"
                + " and fmatchingstatus = '1'", new Object[]{executeId});
        return rows.size();
    }
}
