package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    private static Object toInt(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return text.matches("-?\\d+") ? Integer.valueOf(text) : text;
    }
}
