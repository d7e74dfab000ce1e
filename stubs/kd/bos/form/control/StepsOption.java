// Stand-in for the host platform's wizard step (kd.bos), written from its callers.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {
    private LocaleString title;
    private LocaleString description;
    private String status;

    public StepsOption() {
    }

    public StepsOption(LocaleString title, LocaleString description) {
        this.title = title;
        this.description = description;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
