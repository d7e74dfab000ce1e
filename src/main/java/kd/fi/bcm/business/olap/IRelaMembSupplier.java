package kd.fi.bcm.business.olap;

/**
 * Gives, for a member as a sheet shows it (an org, a relative year or period, ...), the member the
 * cube keeps the data under.
 */
public interface IRelaMembSupplier<K, V> {

    V access(K key);
}
