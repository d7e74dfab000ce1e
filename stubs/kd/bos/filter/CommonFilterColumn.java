// Stand-in for the host platform's common filter column (kd.bos), written from its callers.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private String constantDefaultValue;

    public String getConstantDefaultValue() {
        return constantDefaultValue;
    }

    public void setConstantDefaultValue(String constantDefaultValue) {
        this.constantDefaultValue = constantDefaultValue;
    }
}
