/*
 * Builds a query's filter list step by step. add and and append to the list, while or first folds
 * the whole list into one filter and then joins the alternative to it. Every call returns the same
 * builder, so calls chain.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query conditions that all have to hold; or() joins everything collected so far with
 * another condition as alternatives.
 */
public class QFBuilder {

    /**
     * Entries stay separate until combine joins them with and; after or, the list holds exactly
     * one entry.
     */
    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFBuilder add(Collection<QFilter> others) {
        filters.addAll(others);
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFBuilder and(QFBuilder other) {
        // An empty other builder combines to null and leaves this one unchanged.
        QFilter filter = other.combine();
        return filter == null ? this : add(filter);
    }

    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFBuilder or(QFilter filter) {
        // After adding a and b, or c leaves the single filter (a and b) or c, and a later add d
        // sits beside it; on an empty builder the list becomes c alone.
        QFilter all = combine();
        filters.clear();
        filters.add(all == null ? filter : all.or(filter));
        return this;
    }

    public QFBuilder or(QFBuilder other) {
        QFilter filter = other.combine();
        return filter == null ? this : or(filter);
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public void clear() {
        filters.clear();
    }

    public int size() {
        return filters.size();
    }

    private QFilter combine() {
        QFilter all = null;
        for (QFilter filter : filters) {
            all = all == null ? filter : all.and(filter);
        }
        return all;
    }
}
