// Stand-in for the host platform's row style builder (kd.bos), written from its callers.
package kd.bos.form.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    private int[] rows = new int[0];
    private String backColor;
    private String foreColor;

    public ListRowStyleBuilder setRows(int[] rows) {
        this.rows = rows;
        return this;
    }

    public ListRowStyleBuilder setBackColor(String backColor) {
        this.backColor = backColor;
        return this;
    }

    public ListRowStyleBuilder setForeColor(String foreColor) {
        this.foreColor = foreColor;
        return this;
    }

    public ListRowStyleBuilder buildStyle() {
        return this;
    }

    public ListRowStyleBuilder build() {
        return this;
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rows", rows);
        m.put("backColor", backColor);
        m.put("foreColor", foreColor);
        return m;
    }

    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setRowBackcolor", toMap());
    }
}
