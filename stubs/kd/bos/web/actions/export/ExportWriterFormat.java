// Stand-in for the host platform's export column layout (kd.bos): field key -> {"col": column index,
// "entry": entry key for an entry field (absent for a head field), other attributes such as "InputType"}.
package kd.bos.web.actions.export;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExportWriterFormat {
    public Map<String, Object> properties = new LinkedHashMap<>();
}
