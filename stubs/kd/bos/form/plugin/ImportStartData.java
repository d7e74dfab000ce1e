// Stand-in for the host platform's import start settings (kd.bos), written from its callers.
package kd.bos.form.plugin;

public class ImportStartData {
    /** How an import treats existing records. */
    public enum ImportStartTypeEnum {
        NEW("new"), OVERRIDE("override"), NEWANDOVERRIDE("overridenew"), OVERRIDENEW("override_new");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
