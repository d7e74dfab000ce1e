package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Takes a filter apart into its single conditions and puts conditions back together.
 */
public class QFilterUtil {

    private QFilterUtil() {
    }

    /**
     * The single conditions of the filter and its nested filters in order, each with the operator
     * (and/or) joining it to the conditions before it; the first is joined by and.
     */
    public static List<OP_QFilter> transQFilterNest(QFilter filter) {
        List<OP_QFilter> result = new ArrayList<>(8);
        collect(filter, true, result);
        return result;
    }

    private static void collect(QFilter filter, boolean and, List<OP_QFilter> result) {
        result.add(new OP_QFilter(new QFilter(filter.getProperty(), filter.getCP(), filter.getValue()), and));
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            collect(nest.getFilter(), nest.isAnd(), result);
        }
    }

    /**
     * The conditions gathered so far joined with the new one by the operator of opQFilter; the new
     * one alone when nothing was gathered.
     */
    public static QFilter getFilter(OP_QFilter opQFilter, QFilter qFilter, QFilter newFilter) {
        if (qFilter == null) {
            return newFilter;
        }
        return opQFilter.isAnd() ? qFilter.and(newFilter) : qFilter.or(newFilter);
    }

    /**
     * A single condition and the operator joining it to the conditions before it.
     */
    public static class OP_QFilter {

        private final QFilter filter;

        private final boolean and;

        public OP_QFilter(QFilter filter, boolean and) {
            this.filter = filter;
            this.and = and;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }
    }
}
