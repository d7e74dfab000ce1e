package kd.fi.bcm.business.formula.rptformula;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Evaluates a report information formula such as rptdate("modifytime","yyyy-MM-dd") or
 * rptdate("modifier.name"): the first argument is a field path of the report record (fields of
 * "fyear." and "period." read the year and period given), the second an optional date pattern.
 * Without a report the record is the template (bcm_templateentity) the formula belongs to.
 */
public class RptFormulaContext {

    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"");

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private final String formula;
    private DynamicObject year;
    private DynamicObject period;
    private DynamicObject report;
    private Long templateId;

    public RptFormulaContext(String formula, DynamicObject year, DynamicObject period, DynamicObject report) {
        this.formula = formula;
        this.year = year;
        this.period = period;
        this.report = report;
    }

    public RptFormulaContext(String formula, Long templateId, String groupId) {
        this.formula = formula;
        this.templateId = templateId;
    }

    /** The value of the formula; null when the record or the field is missing. */
    public Object getResult() {
        List<String> args = new ArrayList<>(2);
        Matcher m = ARG.matcher(formula);
        while (m.find()) {
            args.add(m.group(1));
        }
        if (args.isEmpty()) {
            return null;
        }
        String field = args.get(0);
        DynamicObject source = report;
        if (field.startsWith("fyear.") && year != null) {
            source = year;
            field = field.substring("fyear.".length());
        } else if (field.startsWith("period.") && period != null) {
            source = period;
            field = field.substring("period.".length());
        } else if (source == null && templateId != null) {
            source = QueryServiceHelper.queryOne("bcm_templateentity", field,
                    new QFilter[]{new QFilter("id", "=", templateId)});
        }
        Object value = read(source, field);
        if (value instanceof Date) {
            return new SimpleDateFormat(args.size() > 1 ? args.get(1) : DEFAULT_PATTERN).format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    private static Object read(DynamicObject source, String field) {
        DynamicObject current = source;
        String[] path = field.split("\\.");
        for (int i = 0; i < path.length - 1 && current != null; i++) {
            if (!current.getDataEntityType().getProperties().containsKey(path[i])) {
                return current.getDataEntityType().getProperties().containsKey(field) ? current.get(field) : null;
            }
            Object next = current.get(path[i]);
            current = next instanceof DynamicObject ? (DynamicObject) next : null;
        }
        if (current == null || !current.getDataEntityType().getProperties().containsKey(path[path.length - 1])) {
            return null;
        }
        return current.get(path[path.length - 1]);
    }
}
