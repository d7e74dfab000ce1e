// Stand-in for the host platform's generated query (kd.bos): the SQL text and its parameters.
package kd.bos.orm.query;

public class SqlTreeNode {
    private final Sql value;

    public SqlTreeNode(String sql, Object[] params) {
        this.value = new Sql(sql, params);
    }

    public Sql getValue() {
        return value;
    }

    public static class Sql {
        private final String sql;
        private final Object[] params;

        Sql(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public Object[] getParams() {
            return params;
        }
    }
}
