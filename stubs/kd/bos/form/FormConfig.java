// Stand-in for the host platform's form configuration (kd.bos), written from its callers.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityTypeId;
    private String caption;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /**
     * The height is dropped in this stub, which has no getter for it; the platform's form
     * configuration keeps the height it is given and uses it to size the form.
     */
    public void setHeight(LocaleString height) {
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
