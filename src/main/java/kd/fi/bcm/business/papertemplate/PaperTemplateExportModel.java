package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A paper template (bcm_papertemplate) as an import file holds it: its number, name and version, and the
 * other values of its row, by field. The file is the Base64 text of the serialized list of templates.
 */
public abstract class PaperTemplateExportModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String versionNumber;
    private final Map<String, Object> values = new LinkedHashMap<>(16);

    protected PaperTemplateExportModel(String number, String name, String versionNumber, Map<String, Object> values) {
        this.number = number;
        this.name = name;
        this.versionNumber = versionNumber;
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The version, as text ("1", "2.1"). */
    public String getVersionNumber() {
        return versionNumber;
    }

    /** The other values of the template's row, by field. */
    public Map<String, Object> getValues() {
        return values;
    }
}
