/*
 * Holds the index, name, entity number and group entity number of a data source, set once in the
 * constructor. Ordering compares entity numbers only, so two sources with equal entityNum compare
 * as equal, and entityNum must be non-null for compareTo.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import org.jetbrains.annotations.NotNull;

public class BaseDataSource implements Comparable<BaseDataSource> {
    private String index;
    private String name;
    private String entityNum;
    private String groupEntityNum;

    public BaseDataSource(String index, String name, String entityNum, String groupEntityNum) {
        this.index = index;
        this.entityNum = entityNum;
        this.name = name;
        this.groupEntityNum = groupEntityNum;
    }

    public String getIndex() {
        return index;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getGroupEntityNum() {
        return groupEntityNum;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(@NotNull BaseDataSource o) {
        return this.getEntityNum().compareTo(o.getEntityNum());
    }
}
