// Stand-in for the host platform's data set expressions: parses and evaluates column expressions and conditions.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import standin.DataStore.Values;

/**
 * Expressions over the columns of a row: columns, literals ('x', "x", 12, 1.5, true, null), + - * / (+ joins text),
 * = == <> != > < >= <=, and, or, not, is [not] null, [not] in (...), [not] like, case when .. then .. else .. end,
 * cast(x as String|Long|Integer|BigDecimal|Boolean|Date), String(x) (as cast(x as String)), and "expr as alias" at the
 * end of a select item.
 */
public final class Expr {
    private final String src;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String src) {
        this.src = src;
        tokenize();
    }

    /** A parsed select item: its expression and the column name it gives. */
    public static final class Item {
        public final Function<Function<String, Object>, Object> eval;
        public final String alias;
        public final String column;

        Item(Function<Function<String, Object>, Object> eval, String alias, String column) {
            this.eval = eval;
            this.alias = alias;
            this.column = column;
        }
    }

    public static Item item(String text) {
        Expr p = new Expr(text);
        int start = p.pos;
        Function<Function<String, Object>, Object> e = p.or();
        String column = p.pos == start + 1 && isIdent(p.tokens.get(start)) ? p.tokens.get(start) : null;
        String alias = column != null ? column : text.trim();
        if (p.accept("as")) {
            alias = p.next();
        }
        p.end();
        return new Item(e, alias, column);
    }

    public static Object eval(String text, Function<String, Object> values) {
        return item(text).eval.apply(values);
    }

    public static boolean test(String condition, Function<String, Object> values) {
        return Values.toBool(eval(condition, values));
    }

    private void tokenize() {
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder().append('\'');
                int j = i + 1;
                while (j < src.length()) {
                    if (src.charAt(j) == c) {
                        if (j + 1 < src.length() && src.charAt(j + 1) == c) {
                            sb.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(src.charAt(j++));
                }
                tokens.add(sb.toString());
                i = j + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int j = i;
                while (j < src.length() && (Character.isLetterOrDigit(src.charAt(j)) || "_.$".indexOf(src.charAt(j)) >= 0)) {
                    j++;
                }
                tokens.add(src.substring(i, j));
                i = j;
            } else if (i + 1 < src.length() && List.of("<=", ">=", "<>", "!=", "==").contains(src.substring(i, i + 2))) {
                tokens.add(src.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private static boolean isIdent(String t) {
        return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_');
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of expression: " + src);
        }
        return tokens.get(pos++);
    }

    private boolean accept(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("expected " + t + " at '" + peek() + "' in: " + src);
        }
    }

    private void end() {
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + peek() + "' in: " + src);
        }
    }

    private Function<Function<String, Object>, Object> or() {
        Function<Function<String, Object>, Object> left = and();
        while (accept("or") || accept("||")) {
            Function<Function<String, Object>, Object> l = left;
            Function<Function<String, Object>, Object> r = and();
            left = v -> Values.toBool(l.apply(v)) || Values.toBool(r.apply(v));
        }
        return left;
    }

    private Function<Function<String, Object>, Object> and() {
        Function<Function<String, Object>, Object> left = not();
        while (accept("and")) {
            Function<Function<String, Object>, Object> l = left;
            Function<Function<String, Object>, Object> r = not();
            left = v -> Values.toBool(l.apply(v)) && Values.toBool(r.apply(v));
        }
        return left;
    }

    private Function<Function<String, Object>, Object> not() {
        if (accept("not") || accept("!")) {
            Function<Function<String, Object>, Object> e = not();
            return v -> !Values.toBool(e.apply(v));
        }
        return cmp();
    }

    private Function<Function<String, Object>, Object> cmp() {
        Function<Function<String, Object>, Object> left = add();
        String op = peek().toLowerCase();
        if (List.of("=", "==", "<>", "!=", ">", "<", ">=", "<=").contains(op)) {
            pos++;
            Function<Function<String, Object>, Object> right = add();
            return v -> RowQuery.compare(left.apply(v), op, right.apply(v));
        }
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return v -> (left.apply(v) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Function<Function<String, Object>, Object>> items = new ArrayList<>();
            do {
                items.add(add());
            } while (accept(","));
            expect(")");
            return v -> {
                Object x = left.apply(v);
                List<Object> vals = new ArrayList<>();
                items.forEach(i -> vals.add(i.apply(v)));
                return RowQuery.compare(x, negate ? "not in" : "in", vals);
            };
        }
        if (accept("like")) {
            Function<Function<String, Object>, Object> right = add();
            return v -> RowQuery.compare(left.apply(v), negate ? "not like" : "like", right.apply(v));
        }
        if (negate) {
            throw new IllegalArgumentException("expected in or like after not in: " + src);
        }
        return left;
    }

    private Function<Function<String, Object>, Object> add() {
        Function<Function<String, Object>, Object> left = mul();
        while (peek().equals("+") || peek().equals("-")) {
            char op = next().charAt(0);
            Function<Function<String, Object>, Object> l = left;
            Function<Function<String, Object>, Object> r = mul();
            left = v -> arith(op, l.apply(v), r.apply(v));
        }
        return left;
    }

    private Function<Function<String, Object>, Object> mul() {
        Function<Function<String, Object>, Object> left = unary();
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            char op = next().charAt(0);
            Function<Function<String, Object>, Object> l = left;
            Function<Function<String, Object>, Object> r = unary();
            left = v -> arith(op, l.apply(v), r.apply(v));
        }
        return left;
    }

    private static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        BigDecimal x = Values.toNumber(a);
        BigDecimal y = Values.toNumber(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '%':
                return y.signum() == 0 ? null : x.remainder(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private static String text(Object o) {
        return o == null ? "" : o instanceof Date ? Values.formatDate((Date) o) : String.valueOf(Values.plain(o));
    }

    private Function<Function<String, Object>, Object> unary() {
        if (accept("-")) {
            Function<Function<String, Object>, Object> e = unary();
            return v -> arith('-', 0L, e.apply(v));
        }
        return primary();
    }

    private Function<Function<String, Object>, Object> primary() {
        String t = next();
        if (t.equals("(")) {
            Function<Function<String, Object>, Object> e = or();
            expect(")");
            return e;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1);
            return v -> s;
        }
        if (!t.isEmpty() && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.')) {
            Object n = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return v -> n;
        }
        switch (t.toLowerCase()) {
            case "null":
                return v -> null;
            case "true":
                return v -> Boolean.TRUE;
            case "false":
                return v -> Boolean.FALSE;
            case "case":
                return caseWhen();
            default:
                break;
        }
        if ("cast".equalsIgnoreCase(t) && peek().equals("(")) {
            expect("(");
            Function<Function<String, Object>, Object> e = or();
            expect("as");
            String type = next().toLowerCase();
            expect(")");
            return v -> cast(e.apply(v), type);
        }
        if ("string".equalsIgnoreCase(t) && peek().equals("(")) {
            expect("(");
            Function<Function<String, Object>, Object> e = or();
            expect(")");
            return v -> cast(e.apply(v), "string");
        }
        if (!isIdent(t)) {
            throw new IllegalArgumentException("unexpected '" + t + "' in: " + src);
        }
        return v -> v.apply(t);
    }

    private Function<Function<String, Object>, Object> caseWhen() {
        List<Function<Function<String, Object>, Object>> conds = new ArrayList<>();
        List<Function<Function<String, Object>, Object>> results = new ArrayList<>();
        while (accept("when")) {
            conds.add(or());
            expect("then");
            results.add(or());
        }
        Function<Function<String, Object>, Object> otherwise = accept("else") ? or() : v -> null;
        expect("end");
        return v -> {
            for (int i = 0; i < conds.size(); i++) {
                if (Values.toBool(conds.get(i).apply(v))) {
                    return results.get(i).apply(v);
                }
            }
            return otherwise.apply(v);
        };
    }

    private static Object cast(Object o, String type) {
        if (o == null) {
            return null;
        }
        switch (type) {
            case "string":
            case "varchar":
                return text(o);
            case "long":
            case "bigint":
                return Values.toNumber(o) == null ? null : Values.toNumber(o).longValue();
            case "integer":
            case "int":
                return Values.toNumber(o) == null ? null : Values.toNumber(o).intValue();
            case "bigdecimal":
            case "decimal":
                return Values.toNumber(o);
            case "boolean":
                return Values.toBool(o);
            case "date":
            case "timestamp":
                return Values.toDate(o);
            default:
                throw new IllegalArgumentException("cannot cast to " + type);
        }
    }
}
