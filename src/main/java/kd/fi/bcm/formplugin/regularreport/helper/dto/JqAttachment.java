package kd.fi.bcm.formplugin.regularreport.helper.dto;

/**
 * One attachment (a note detail's file) sent with an organisation's report data: its file name
 * and full download url.
 */
public class JqAttachment {

    private String name;

    private String url;

    public JqAttachment() {
    }

    public JqAttachment(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
