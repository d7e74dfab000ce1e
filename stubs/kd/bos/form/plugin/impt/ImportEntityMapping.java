// Stand-in for the host platform's import column mapping (kd.bos), written from its callers.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ImportEntityMapping {
    private final Map<String, ColumnMapping> cols = new LinkedHashMap<>();

    /** Field key -> the column it is read from. */
    public Map<String, ColumnMapping> getCols() {
        return cols;
    }

    /** One imported column and the property it fills. */
    public static class ColumnMapping {
        private final IDataEntityProperty property;

        public ColumnMapping(IDataEntityProperty property) {
            this.property = property;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        /** The column's caption: the display name of the property it fills. */
        public String getDisplayName() {
            return property.getDisplayName() == null ? null : property.getDisplayName().toString();
        }
    }
}
