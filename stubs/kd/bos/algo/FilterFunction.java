// Stand-in for the host platform's row filter function (kd.bos), written from its callers.
package kd.bos.algo;

public abstract class FilterFunction implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
