// Stand-in for the host platform's drop-down item (kd.bos), written from its callers.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    /**
     * Unlike the platform's item, this stub drops the id.
     */
    public ComboItem(String id, LocaleString caption, String value, boolean itemVisible) {
        this.caption = caption;
        this.value = value;
        this.itemVisible = itemVisible;
    }

    /**
     * Unlike the platform's item, this stub drops the image key.
     */
    public ComboItem(LocaleString caption, String value, String imageKey) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
