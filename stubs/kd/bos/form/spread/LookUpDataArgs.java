// Stand-in for the host platform's spreadsheet F7 lookup event (kd.bos), written from its callers.
package kd.bos.form.spread;

public class LookUpDataArgs {
    private int r;
    private int c;
    private String value;
    private int countStart;
    private int countEnd;
    private String left;
    private String right;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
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

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
