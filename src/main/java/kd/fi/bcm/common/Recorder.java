package kd.fi.bcm.common;

/**
 * Holds one value that lambdas and recursive calls share.
 */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
