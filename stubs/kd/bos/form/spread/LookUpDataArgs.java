// Stand-in for the host platform's spreadsheet F7 lookup event (kd.bos), written from its callers.
package kd.bos.form.spread;

public class LookUpDataArgs {
    private int r;
    private int c;
    private Object value;
    private int countStart;
    private int countEnd;
    private Object left;
    private Object right;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public Object getValue() {
        return value;
    }

    public int getCountStart() {
        return countStart;
    }

    public int getCountEnd() {
        return countEnd;
    }

    public void setCountEnd(int countEnd) {
        this.countEnd = countEnd;
    }

    public Object getLeft() {
        return left;
    }

    public Object getRight() {
        return right;
    }
}
