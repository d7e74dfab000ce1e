package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

/**
 * A key and a value carried together.
 */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public K k;

    public V v;

    public Tuple(K k, V v) {
        this.k = k;
        this.v = v;
    }
}
