package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a search: the page number, the page size, the number of all matches and the
 * records of the page.
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int current;

    private final int size;

    private final long total;

    private final List<T> records;

    public Page(int current, int size, long total, List<T> records) {
        this.current = current;
        this.size = size;
        this.total = total;
        this.records = records;
    }

    public int getCurrent() {
        return current;
    }

    public int getSize() {
        return size;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }
}
