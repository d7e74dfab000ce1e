package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An ordered list of string pairs.
 */
public class PairList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Pair<String, String>> pairs = new ArrayList<>(4);

    public static PairList newWithParam(String p1, String p2) {
        PairList list = new PairList();
        list.addPair(p1, p2);
        return list;
    }

    public void addPair(String p1, Object p2) {
        pairs.add(Pair.onePair(p1, p2 == null ? null : p2.toString()));
    }

    public Pair<String, String> getPair(int index) {
        return pairs.get(index);
    }

    public int size() {
        return pairs.size();
    }

    public List<Pair<String, String>> toList() {
        return new ArrayList<>(pairs);
    }

    public void forEach(Consumer<Pair<String, String>> action) {
        pairs.forEach(action);
    }

    public void clear() {
        pairs.clear();
    }
}
