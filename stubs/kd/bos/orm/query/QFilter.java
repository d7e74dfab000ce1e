// Stand-in for the host platform's query filter (kd.bos): property, operator, value, and nested and/or filters.
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean transferValue) {
        this(property, cp, value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, true));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, false));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.getFilter().copy(), n.isAnd()));
        }
        return f;
    }

    /** Splits a chain joined only by "and" into its parts; otherwise the filter itself. */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return new QFilter[] {this};
            }
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            parts.addAll(List.of(n.getFilter().recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    /** A filter from a condition text: "model = ? and (isleaf = '0' or number in ('A','B'))", ? taking the params. */
    public static QFilter of(String expression, Object... params) {
        return new ExprParser(expression, params).parse();
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        Object v = value instanceof Collection || value != null && value.getClass().isArray() ? values(value) : value;
        o.put("t", v instanceof Date ? "date" : v instanceof Long ? "long" : v instanceof BigDecimal ? "decimal" : null);
        o.put("v", v instanceof Date ? ((Date) v).getTime() : v);
        JSONArray arr = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject nj = n.getFilter().toJson();
            nj.put("and", n.isAnd());
            arr.add(nj);
        }
        o.put("nests", arr);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.get("v");
        String t = o.getString("t");
        if ("date".equals(t)) {
            v = new Date(o.getLongValue("v"));
        } else if ("long".equals(t)) {
            v = o.getLong("v");
        } else if ("decimal".equals(t)) {
            v = o.getBigDecimal("v");
        }
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        JSONArray arr = o.getJSONArray("nests");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject nj = arr.getJSONObject(i);
                f.nests.add(new QFilterNest(fromJson(nj), nj.getBooleanValue("and")));
            }
        }
        return f;
    }

    /** The operands of an "in" value: a collection, an array (also primitive) or a single value. */
    public static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            Object v = cp.endsWith("in") ? values(value) : value;
            sb.append(' ').append(v instanceof String ? "'" + v + "'" : v instanceof Map ? JSON.toJSONString(v) : String.valueOf(v));
        }
        String text = sb.toString();
        for (QFilterNest n : nests) {
            text = "(" + text + (n.isAnd() ? " AND " : " OR ") + n.getFilter() + ")";
        }
        return text;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter filter;
        private final boolean and;

        public QFilterNest(QFilter filter, boolean and) {
            this.filter = filter;
            this.and = and;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }

        public String getOp() {
            return and ? "AND" : "OR";
        }
    }

    /** Parses the condition text of {@link #of}. */
    private static final class ExprParser {
        private final String s;
        private final Object[] params;
        private int pos;
        private int param;

        ExprParser(String s, Object[] params) {
            this.s = s;
            this.params = params == null ? new Object[0] : params;
        }

        QFilter parse() {
            QFilter f = orExpr();
            skip();
            if (pos < s.length()) {
                throw new IllegalArgumentException("bad filter text at " + pos + ": " + s);
            }
            return f;
        }

        private QFilter orExpr() {
            QFilter f = andExpr();
            while (word("or")) {
                f.or(andExpr());
            }
            return f;
        }

        private QFilter andExpr() {
            QFilter f = atom();
            while (word("and")) {
                f.and(atom());
            }
            return f;
        }

        private QFilter atom() {
            skip();
            if (peek('(')) {
                pos++;
                QFilter f = orExpr();
                expect(')');
                return f;
            }
            String prop = token();
            String op;
            if (word("is")) {
                op = word("not") ? QCP.is_notnull : QCP.is_null;
                if (!word("null")) {
                    throw new IllegalArgumentException("bad filter text: " + s);
                }
                return new QFilter(prop, op, null);
            }
            if (word("not")) {
                op = word("in") ? QCP.not_in : word("like") ? QCP.not_like : null;
            } else if (word("in")) {
                op = QCP.in;
            } else if (word("like")) {
                op = QCP.like;
            } else {
                skip();
                int start = pos;
                while (pos < s.length() && "=<>!".indexOf(s.charAt(pos)) >= 0) {
                    pos++;
                }
                op = s.substring(start, pos);
            }
            if (op == null || op.isEmpty()) {
                throw new IllegalArgumentException("bad filter text at " + pos + ": " + s);
            }
            Object value;
            skip();
            if (op.endsWith("in") && peek('(')) {
                pos++;
                List<Object> list = new ArrayList<>();
                do {
                    list.addAll(values(operand()));
                    skip();
                } while (peek(',') && ++pos > 0);
                expect(')');
                value = list;
            } else {
                value = operand();
            }
            return new QFilter(prop, op, value);
        }

        private Object operand() {
            skip();
            if (peek('?')) {
                pos++;
                return params[param++];
            }
            if (peek('\'')) {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < s.length()) {
                    char c = s.charAt(pos++);
                    if (c == '\'') {
                        if (peek('\'')) {
                            sb.append('\'');
                            pos++;
                            continue;
                        }
                        return sb.toString();
                    }
                    sb.append(c);
                }
                throw new IllegalArgumentException("unclosed quote: " + s);
            }
            String t = token();
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            try {
                return t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.valueOf(t);
            } catch (NumberFormatException e) {
                return t;
            }
        }

        private String token() {
            skip();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._-".indexOf(s.charAt(pos)) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("bad filter text at " + pos + ": " + s);
            }
            return s.substring(start, pos);
        }

        private boolean word(String w) {
            skip();
            int end = pos + w.length();
            if (end <= s.length() && s.substring(pos, end).equalsIgnoreCase(w)
                    && (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        private boolean peek(char c) {
            return pos < s.length() && s.charAt(pos) == c;
        }

        private void expect(char c) {
            skip();
            if (!peek(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + pos + ": " + s);
            }
            pos++;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }
    }
}
