// Stand-in for the host platform's filter search event (kd.bos): the filter panel's chosen values.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
    private final Map<String, QFilter> qFilters = new LinkedHashMap<>();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public QFilter getQFilter(String fieldName) {
        return qFilters.get(fieldName);
    }

    public List<QFilter> getFastQFilters() {
        return new ArrayList<>(qFilters.values());
    }

    public FilterParameter getFilterParameter() {
        return new FilterParameter(getFastQFilters(), null);
    }
}
