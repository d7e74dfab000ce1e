// Stand-in for the host platform's tips link (kd.bos), written from its callers.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class TipsLink implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int index;
    private final LocaleString text;
    private final String key;

    public TipsLink(int index, LocaleString text, String key) {
        this.index = index;
        this.text = text;
        this.key = key;
    }

    public int getIndex() {
        return index;
    }

    public LocaleString getText() {
        return text;
    }

    public String getKey() {
        return key;
    }
}
