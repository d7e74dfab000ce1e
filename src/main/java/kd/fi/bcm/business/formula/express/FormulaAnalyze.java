package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Reads the parameters of the general ledger formulas (ACCT, ACCTCF) used to link a cell to the ledger.
 */
public class FormulaAnalyze {

    /** Separates the account (or cash flow item) from the assist type / value pairs in a formula parameter. */
    private static final String SEPARATOR = "|";

    private FormulaAnalyze() {
    }

    /**
     * Splits "account|asstacttype|value|asstacttype|value..." into its parts: the account numbers (or ids) first,
     * then each assist type number followed by its value.
     */
    public static String[] getAccountOrAsstactTypeNumbers(String param) {
        List<String> parts = new ArrayList<>(8);
        int start = 0;
        int index;
        while ((index = param.indexOf(SEPARATOR, start)) >= 0) {
            parts.add(param.substring(start, index).trim());
            start = index + SEPARATOR.length();
        }
        parts.add(param.substring(start).trim());
        return parts.toArray(new String[0]);
    }

    /** The org's account book of the book type, with the references the ledger reports need; null if none. */
    public static DynamicObject getBookObject(Long orgId, Long bookTypeId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("bookstype", "=", bookTypeId);
        return QueryServiceHelper.queryOne("gl_accountbook",
                "id,bookstype.id,periodtype.id,accountingsys.id,accounttable.id,basecurrency.id,curperiod.id",
                new QFilter[]{filter});
    }

    /**
     * The ledger period of the formula: in the period type ("periodtype"), the year ("year") and the period
     * number ("period"); null if there is none.
     */
    public static DynamicObject getCorrentPeriod(Map<String, Object> params) {
        QFilter filter = new QFilter("periodtype", "=", params.get("periodtype"));
        filter.and("periodyear", "=", toInt(params.get("year")));
        filter.and("periodnumber", "=", toInt(params.get("period")));
        return QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", new QFilter[]{filter});
    }

    /**
     * The org parameter a ledger formula takes when left blank: the org's number, quoted.
     */
    public static String setOrgDefaultValue(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", orgId)});
        return "\"" + (org == null ? "" : org.getString("number")) + "\"";
    }

    /**
     * The book type parameter a ledger formula takes when left blank: the number of the main book
     * type (bd_accountbookstype with accounttype 1), quoted.
     */
    public static String setBookTypeDefaultValue() {
        DynamicObject type = QueryServiceHelper.queryOne("bd_accountbookstype", "number", new QFilter[]{new QFilter("accounttype", "=", "1")});
        return "\"" + (type == null ? "" : type.getString("number")) + "\"";
    }

    /**
     * The year or period parameter a ledger formula takes when left blank: the number of the year
     * or period member in digits (FY2024 gives 2024, M_M03 gives 3).
     */
    public static String setFYOrPeriodDefaultValue(DynamicObject member) {
        String digits = member == null ? "" : member.getString("number").replaceAll("\\D", "");
        return digits.isEmpty() ? "0" : String.valueOf(Integer.parseInt(digits));
    }

    /**
     * Fills the blank org, year and period parameters of a ledger formula (ACCT, ACCTCF: org first, year and
     * period fifth and sixth) with the given org number (quoted), year and period; a parameter given null, a
     * parameter the call does not have and every other function are left as they are. A year or period of 0 is
     * blank too, as a report reads it.
     */
    public static void fillAcctTypeParam(FunctionExpr expr, String org, String year, String period) {
        String name = expr.getFuncionName();
        if (!"ACCT".equalsIgnoreCase(name) && !"ACCTCF".equalsIgnoreCase(name)) {
            return;
        }
        List<Object> params = expr.getParameters();
        if (org != null && params.size() > 0 && isBlankParam(params.get(0), false)) {
            params.set(0, "\"" + org + "\"");
        }
        if (year != null && params.size() > 4 && isBlankParam(params.get(4), true)) {
            params.set(4, year);
        }
        if (period != null && params.size() > 5 && isBlankParam(params.get(5), true)) {
            params.set(5, period);
        }
    }

    private static boolean isBlankParam(Object param, boolean zeroIsBlank) {
        if (param == null) {
            return true;
        }
        String text = param.toString().trim();
        return text.replace("\"", "").isEmpty() || zeroIsBlank && "0".equals(text);
    }

    /**
     * The ledger query parameters of a formula: each parameter name with the value given at its
     * place, quotes removed. A parameter is its name or a definition map holding it as "number".
     * The numbers the formula names the ledger's data by become the ids the ledger pages take: the
     * org ("org", bos_org), the book type ("accountbookstype") and the currency ("currency"), and
     * the accounts before the first "|" of "account" as "[id,...]" (bd_accountview; the assist
     * type / value pairs after it stay). A number the ledger does not hold stays as written.
     */
    public static Map<String, Object> generalledgerQueryParams(List<?> names, List<Object> values) {
        Map<String, Object> params = new LinkedHashMap<>(names.size());
        for (int i = 0; i < names.size() && i < values.size(); i++) {
            Object name = names.get(i) instanceof Map ? ((Map<?, ?>) names.get(i)).get("number") : names.get(i);
            params.put(String.valueOf(name), values.get(i) == null ? null : values.get(i).toString().replace("\"", ""));
        }
        toId(params, "org", "bos_org");
        toId(params, "accountbookstype", "bd_accountbookstype");
        toId(params, "currency", "bd_currency");
        String account = params.get("account") == null ? "" : params.get("account").toString();
        if (!account.trim().isEmpty()) {
            List<String> ids = new ArrayList<>(4);
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id",
                    new QFilter[]{new QFilter("number", "in", getAccountOrAsstactTypeNumbers(account)[0].split(","))})) {
                ids.add(row.getString("id"));
            }
            int bar = account.indexOf(SEPARATOR);
            if (!ids.isEmpty()) {
                params.put("account", "[" + String.join(",", ids) + "]" + (bar < 0 ? "" : account.substring(bar)));
            }
        }
        return params;
    }

    private static void toId(Map<String, Object> params, String name, String entity) {
        Object number = params.get(name);
        if (number == null || number.toString().trim().isEmpty()) {
            return;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number.toString().trim())});
        if (row != null) {
            params.put(name, row.getString("id"));
        }
    }

    /**
     * The function calls of a formula text, outermost first in the order written (e.g.
     * "=ACCT(...)+ACCTCF(...)" gives both). A parameter that is itself a call is given as a
     * FunctionExpr, any other as its text; commas inside quotes or brackets do not split.
     */
    public static List<FunctionExpr> analyticFun(String formula) {
        List<FunctionExpr> calls = new ArrayList<>(4);
        int i = 0;
        while (i < formula.length()) {
            char ch = formula.charAt(i);
            if (ch == '"' || ch == '\'') {
                i = skipQuoted(formula, i);
            } else if (Character.isLetter(ch)) {
                int start = i;
                while (i < formula.length() && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '_' || formula.charAt(i) == '.')) {
                    i++;
                }
                if (i < formula.length() && formula.charAt(i) == '(') {
                    int end = closing(formula, i);
                    calls.add(toCall(formula.substring(start, i), formula.substring(i + 1, end)));
                    i = end + 1;
                }
            } else {
                i++;
            }
        }
        return calls;
    }

    private static FunctionExpr toCall(String name, String args) {
        List<Object> params = new ArrayList<>(8);
        if (!args.trim().isEmpty()) {
            int depth = 0;
            int start = 0;
            for (int i = 0; i < args.length(); i++) {
                char ch = args.charAt(i);
                if (ch == '"' || ch == '\'') {
                    i = skipQuoted(args, i) - 1;
                } else if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                } else if (ch == ',' && depth == 0) {
                    params.add(toParam(args.substring(start, i)));
                    start = i + 1;
                }
            }
            params.add(toParam(args.substring(start)));
        }
        return new FunctionExpr(name, params);
    }

    private static Object toParam(String text) {
        String param = text.trim();
        List<FunctionExpr> calls = analyticFun(param);
        return calls.size() == 1 && param.endsWith(")") && param.startsWith(calls.get(0).getFuncionName()) ? calls.get(0) : param;
    }

    /** The index after the quoted text starting at start. */
    private static int skipQuoted(String text, int start) {
        char quote = text.charAt(start);
        int i = start + 1;
        while (i < text.length() && text.charAt(i) != quote) {
            i++;
        }
        return i + 1;
    }

    /** The index of the bracket closing the one at open (the text's end when unclosed). */
    private static int closing(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"' || ch == '\'') {
                i = skipQuoted(text, i) - 1;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        return text.length();
    }

    private static Object toInt(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return text.matches("-?\\d+") ? Integer.valueOf(text) : text;
    }
}
