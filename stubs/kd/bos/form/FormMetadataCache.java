// Stand-in for the host platform's form metadata cache (kd.bos): form settings from the layouts.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setEntityTypeId(standin.FormLayout.load(formId).entity());
        return config;
    }

    /** A list form's metadata: empty, as the layouts describe no list columns. */
    public static Map<String, Object> getListMeta(String billFormId) {
        return new HashMap<>();
    }
}
