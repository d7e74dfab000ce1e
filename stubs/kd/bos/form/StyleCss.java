// Stand-in for the host platform's inline style (kd.bos), written from its callers.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public StyleCss() {
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
