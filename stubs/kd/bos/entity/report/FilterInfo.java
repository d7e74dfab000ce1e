// Stand-in for the host platform's report filter (kd.bos): named filter values of a report query.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.removeIf(i -> propName.equals(i.getPropName()));
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** The filter items as query filters (equality, or the item's compare type). */
    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        for (FilterItemInfo i : filterItems) {
            if (i.getValue() != null) {
                list.add(new QFilter(i.getPropName(), i.getCompareType(), i.getValue()));
            }
        }
        return list;
    }

    public void setQFilters(List<QFilter> filters) {
        for (QFilter f : filters) {
            filterItems.add(new FilterItemInfo(f.getProperty(), f.getValue(), f.getCP()));
        }
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (propName.equals(i.getPropName())) {
                return i;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : String.valueOf(v);
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) {
        this.flexFilterItems = flexFilterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}
