// Stand-in for the host platform's chart data item (kd.bos), written from its callers.
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Number value;

    private String color;

    public ItemValue(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
