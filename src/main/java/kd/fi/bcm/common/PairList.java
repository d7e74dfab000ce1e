/*
 * Keeps pairs in insertion order in one backing list. addPair and newWithParam wrap the two values
 * with Pair.onePair, so contains matches a pair by both values through Pair.equals, not by
 * identity.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An ordered list of pairs.
 */
public class PairList<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts with room for four pairs and grows as more are added.
     */
    private final List<Pair<A, B>> pairs = new ArrayList<>(4);

    public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
        return new PairList<A, B>().addPair(p1, p2);
    }

    /** Appends the pair; returns this list, so that pairs can be added one after another. */
    public PairList<A, B> addPair(A p1, B p2) {
        pairs.add(Pair.onePair(p1, p2));
        return this;
    }

    public void add(Pair<A, B> pair) {
        pairs.add(pair);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public Pair<A, B> getPair(int index) {
        return pairs.get(index);
    }

    public boolean contains(Pair<A, B> pair) {
        return pairs.contains(pair);
    }

    public int size() {
        return pairs.size();
    }

    /**
     * Returns a new list, so adding or removing on it leaves this PairList unchanged; the Pair
     * objects in it are the same ones held here.
     */
    public List<Pair<A, B>> toList() {
        return new ArrayList<>(pairs);
    }

    public void forEach(Consumer<Pair<A, B>> action) {
        pairs.forEach(action);
    }

    public void clear() {
        pairs.clear();
    }
}
