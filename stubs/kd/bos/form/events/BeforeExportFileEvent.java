// Stand-in for the host platform's before-export event (kd.bos), written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fileName;

    public BeforeExportFileEvent(Object source) {
        super(source);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
