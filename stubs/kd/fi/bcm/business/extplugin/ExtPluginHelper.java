// Stand-in for the application's door into customer extension plugins (the maker's SDK extension points): no customer
// extension is installed, so no extension adds naming rules or rewrites names.
package kd.fi.bcm.business.extplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtPluginHelper {

    /** Extra file name rules of installed extensions by rule group; none are installed. */
    public static Map<String, List<Map<String, Object>>> extRPTExportFileNameRule() {
        return new HashMap<>(1);
    }

    /** Placeholder-to-text pairs installed extensions give for an exported org and template; none are installed. */
    public static Map<String, String> extExportNameRule(Map<String, Object> params) {
        return new HashMap<>(1);
    }
}
