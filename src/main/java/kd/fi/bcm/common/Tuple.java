/*
 * Groups three values of any types in public, mutable fields. equals and hashCode compare all
 * three with Objects.equals and Objects.hash, so tuples with equal parts match as map keys or set
 * members, and changing a field of a tuple already stored as a key changes its hash.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values carried together; p1, p2, p3 are read directly.
 */
public class Tuple<A, B, C> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A p1;

    public B p2;

    public C p3;

    /** Also how fastjson builds a tuple read back from saved JSON ({"p1":...,"p2":...,"p3":...}). */
    @com.alibaba.fastjson.annotation.JSONCreator
    public Tuple(@com.alibaba.fastjson.annotation.JSONField(name = "p1") A p1, @com.alibaba.fastjson.annotation.JSONField(name = "p2") B p2,
            @com.alibaba.fastjson.annotation.JSONField(name = "p3") C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    /**
     * Same as the constructor, with the type arguments inferred from the values.
     */
    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null; a tuple equals itself through the three field checks.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> t = (Tuple<?, ?, ?>) o;
        return Objects.equals(p1, t.p1) && Objects.equals(p2, t.p2) && Objects.equals(p3, t.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }
}
