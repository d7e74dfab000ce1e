// Stand-in for the host platform's database access (kd.bos): SQL runs on an embedded H2 that mirrors the data
// store; see standin.SqlMirror for the table naming ("t_<entity>", columns "fid", "f<field>", "f<ref>id", ...).
package kd.bos.db;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import standin.SqlMirror;

/**
 * Every DBRoute argument in this class goes unused, so all SQL runs on the one embedded database;
 * the platform runs each statement on the database that the route names.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        SqlMirror.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql) {
        return SqlMirror.execute(sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return SqlMirror.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = SqlMirror.execute(sql, paramsList.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /**
     * This method is synchronized on the class, as are the metadata reads, so queries take turns
     * on one shared connection; the platform does not make its queries wait on each other this
     * way.
     */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        sql = SqlMirror.ksqlTop(sql);
        try (PreparedStatement ps = SqlMirror.connection().prepareStatement(sql)) {
            SqlMirror.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The result rows as a data set; column names in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), type(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[fields.length];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                rows.add(r);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static long genGlobalLongId() {
        return standin.DataStore.get().newId();
    }

    public static String genStringId(String tableName) {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static <T> T meta(MetaReader<T> reader) {
        synchronized (DB.class) {
            try {
                return reader.read(SqlMirror.connection().getMetaData());
            } catch (SQLException e) {
                throw new IllegalStateException("database metadata: " + e.getMessage(), e);
            }
        }
    }

    private interface MetaReader<T> {
        T read(DatabaseMetaData md) throws SQLException;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return getTables(route).stream().anyMatch(t -> t.equalsIgnoreCase(table));
    }

    public static List<String> getTables(DBRoute route) {
        return meta(md -> {
            List<String> list = new ArrayList<>();
            try (ResultSet rs = md.getTables(null, "PUBLIC", null, new String[] {"TABLE"})) {
                while (rs.next()) {
                    list.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return list;
        });
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        getFieldInfo(route, table).forEach(f -> names.add(f.getFieldName()));
        return names;
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return meta(md -> {
            List<FieldInfo> list = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, "PUBLIC", table.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    list.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getString("TYPE_NAME"),
                            rs.getInt("COLUMN_SIZE")));
                }
            }
            return list;
        });
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        return meta(md -> {
            List<String> list = new ArrayList<>();
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table.toUpperCase(Locale.ROOT))) {
                while (rs.next()) {
                    list.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return list;
        });
    }
}
