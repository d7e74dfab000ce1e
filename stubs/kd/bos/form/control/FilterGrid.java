// Stand-in for the host platform's filter grid (kd.bos), written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7ClickEvent;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();
    private final List<Object> listeners = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = keys;
    }

    /**
     * The columns the user can filter on: one {fieldName, fieldCaption, compareTypes} per filter field; the stand-in holds no
     * operator metadata of field types, so a column offers no operator (compareTypes empty).
     */
    public List<Map<String, Object>> getFilterColumns() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String key : filterFieldKeys) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("fieldName", key);
            col.put("fieldCaption", key); // the stand-in holds no field captions: a column is captioned by its key
            col.put("compareTypes", new ArrayList<CompareTypeDto>());
            columns.add(col);
        }
        return columns;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void addFilterGridF7ClickEvents(Consumer<FilterGridF7ClickEvent> listener) {
        listeners.add(listener);
    }

    /** The condition the user entered. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
