package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * A query of cube data: the cube (model number), the dimensions to return (select fields), the
 * measures, and member filters per dimension.
 */
public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cube;
    private final List<String> selectFields = new ArrayList<>(16);
    private final List<String> measures = new ArrayList<>(4);
    private final List<Pair<String, String[]>> filters = new ArrayList<>(16);
    private final Map<String, ISqlLazyFilter> lazyFilters = new LinkedHashMap<>(4);
    private int top;
    private boolean includeNull;
    private boolean excludeDynaData;
    private boolean checkParSon;
    private boolean cancel;
    private boolean includeDynamicMemberWhenNullFilter;

    public SQLBuilder(String cube) {
        this.cube = cube;
    }

    public String getCube() {
        return cube;
    }

    public String getCubeNumber() {
        return cube;
    }

    /**
     * Whether a cell (dimension number to member number) passes every filter.
     */
    public boolean accept(Map<String, String> members) {
        for (Pair<String, String[]> filter : filters) {
            String member = members.get(filter.p1);
            if (member == null || !Arrays.asList(filter.p2).contains(member)) {
                return false;
            }
        }
        for (Map.Entry<String, ISqlLazyFilter> filter : lazyFilters.entrySet()) {
            String member = members.get(filter.getKey());
            if (member == null || !filter.getValue().accept(member)) {
                return false;
            }
        }
        return true;
    }

    public void addSelectField(String... fields) {
        selectFields.addAll(Arrays.asList(fields));
    }

    public String[] getSelectField() {
        return selectFields.toArray(new String[0]);
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    /**
     * Keeps only the members given of the dimension.
     */
    public void addFilter(String dimension, String... members) {
        filters.add(Pair.onePair(dimension, members));
    }

    /**
     * Keeps only the rows whose member of the dimension the filter accepts.
     */
    public void addLazyFilter(String dimension, ISqlLazyFilter filter) {
        lazyFilters.put(dimension, filter);
    }

    public void replaceOrAddFilter(String dimension, String... members) {
        filters.removeIf(pair -> pair.p1.equalsIgnoreCase(dimension));
        addFilter(dimension, members);
    }

    /** The filter of the dimension (its members are changed in place), or null. */
    public Pair<String, String[]> getFilter(String dimension) {
        for (Pair<String, String[]> pair : filters) {
            if (pair.p1.equalsIgnoreCase(dimension)) {
                return pair;
            }
        }
        return null;
    }

    public List<Pair<String, String[]>> getFilters() {
        return filters;
    }

    /**
     * At most top rows (0 for all).
     */
    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public void setCheckPar_Son(boolean checkParSon) {
        this.checkParSon = checkParSon;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean include) {
        this.includeDynamicMemberWhenNullFilter = include;
    }

    /**
     * The query as the cube reads it: select dimensions and measures from the cube, where each filtered dimension is
     * one of its members. (shown by the data query page)
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("select ");
        List<String> columns = new ArrayList<>(selectFields);
        columns.addAll(measures);
        text.append(String.join(",", columns)).append(" from ").append(cube);
        List<String> conditions = new ArrayList<>(filters.size());
        for (Pair<String, String[]> filter : filters) {
            if (filter.p2 != null) {
                conditions.add(filter.p1 + " in (" + String.join(",", filter.p2) + ")");
            }
        }
        if (!conditions.isEmpty()) {
            text.append(" where ").append(String.join(" and ", conditions));
        }
        return text.toString();
    }
}
