// Stand-in for the host platform's import column mapping (kd.bos), written from its callers.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

public class ImportEntityMapping {
    private final List<String> cols = new ArrayList<>();

    public List<String> getCols() {
        return cols;
    }
}
