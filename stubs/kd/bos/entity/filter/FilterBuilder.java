// Stand-in for the host platform's filter builder (kd.bos): turns filter grid rows into one QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this(entityType, condition);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the rows' filter as the text "(a = ? and b like ?) or c in (?)" that QFilter.of reads. */
    public void buildFilter(boolean ignoreInvalid) {
        StringBuilder text = new StringBuilder();
        List<Object> params = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? List.of() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            String field = r.getFieldName();
            if (field == null || field.isEmpty() || r.getCompareType() == null
                    || !field.contains(".") && !entityType.getProperties().containsKey(field) && !ignoreInvalid && !"id".equals(field)) {
                continue;
            }
            if (text.length() > 0) {
                text.append("1".equals(rows.get(i - 1).getLogic()) ? " or " : " and ");
            }
            text.append(r.getLeftBracket() == null ? "" : r.getLeftBracket()).append(field).append(' ').append(r.getCompareType());
            String cp = r.getCompareType().trim().toLowerCase();
            if (cp.endsWith("in")) {
                text.append(" (");
                for (int j = 0; j < r.getValue().size(); j++) {
                    text.append(j > 0 ? ",?" : "?");
                    params.add(r.getValue().get(j));
                }
                text.append(r.getValue().isEmpty() ? "null)" : ")");
            } else if (!cp.endsWith("null")) {
                text.append(" ?");
                params.add(r.getValue().isEmpty() ? null : r.getValue().get(0));
            }
            text.append(r.getRightBracket() == null ? "" : r.getRightBracket());
        }
        qFilter = text.length() == 0 ? null : QFilter.of(text.toString(), params.toArray());
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
