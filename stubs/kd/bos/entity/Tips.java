// Stand-in for the host platform's field tips (kd.bos), written from its callers.
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean link;
    private List<Map<String, Object>> linkData;

    public Tips() {
    }

    public Tips(String type, LocaleString title, LocaleString content, boolean link, List<Map<String, Object>> linkData) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.link = link;
        this.linkData = linkData;
    }

    /** One map per link: index, text, key. */
    public static List<Map<String, Object>> createLinkData(TipsLink... links) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (TipsLink l : links) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("index", l.getIndex());
            m.put("text", l.getText());
            m.put("key", l.getKey());
            list.add(m);
        }
        return list;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public List<Map<String, Object>> getLinkData() {
        return linkData;
    }

    public void setLinkData(List<Map<String, Object>> linkData) {
        this.linkData = linkData;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
