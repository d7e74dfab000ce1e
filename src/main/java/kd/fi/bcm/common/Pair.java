package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values carried together; p1 and p2 are read directly by callers.
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A p1;

    public B p2;

    /** Also how fastjson builds a pair read back from saved JSON ({"p1":...,"p2":...}). */
    @com.alibaba.fastjson.annotation.JSONCreator
    public Pair(@com.alibaba.fastjson.annotation.JSONField(name = "p1") A p1, @com.alibaba.fastjson.annotation.JSONField(name = "p2") B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
