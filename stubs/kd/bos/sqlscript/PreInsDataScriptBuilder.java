// Stand-in for the host platform's insert script builder (kd.bos): INSERT statements for rows of the embedded database.
package kd.bos.sqlscript;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
    /** {"sql": one "INSERT INTO table (fields) VALUES (...);" line per row matching the condition}. */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy,
            String extra) {
        String sql = "SELECT " + fields + " FROM " + table + (where == null || where.isEmpty() ? "" : " WHERE " + where)
                + (orderBy == null || orderBy.isEmpty() ? "" : " ORDER BY " + orderBy);
        String script = DB.query(route, sql, rs -> {
            StringBuilder sb = new StringBuilder();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                sb.append("INSERT INTO ").append(table).append(" (").append(fields).append(") VALUES (");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    sb.append(i > 1 ? ", " : "").append(v == null ? "NULL"
                            : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
                }
                sb.append(");\n");
            }
            return sb.toString();
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sql", script);
        return result;
    }
}
