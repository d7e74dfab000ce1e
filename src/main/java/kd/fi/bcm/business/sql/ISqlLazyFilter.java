package kd.fi.bcm.business.sql;

/**
 * A member filter of one dimension tested against each result row instead of being listed in the query.
 */
@FunctionalInterface
public interface ISqlLazyFilter {

    boolean accept(String member);
}
