// Stand-in for the host platform's list box item (kd.bos), written from its callers.
package kd.bos.entity;

import java.io.Serializable;

public class ListboxItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String content;

    public ListboxItem() {
    }

    public ListboxItem(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
