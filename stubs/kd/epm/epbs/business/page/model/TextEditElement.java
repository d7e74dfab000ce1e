// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.page.model;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.Style;

/** A text field with an F7 button that a dynamic page adds to a panel. */
public class TextEditElement {
    private final String name;
    private final String sign;
    private final String entityNumber;
    private final Style style = new Style();
    private int editStyle;
    private boolean mustInput;
    private String textBtnIcon;
    private Tips tips;

    public TextEditElement(String name, String sign, String entityNumber) {
        this.name = name;
        this.sign = sign;
        this.entityNumber = entityNumber;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Style getStyle() {
        return style;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setTextBtnIcon(String textBtnIcon) {
        this.textBtnIcon = textBtnIcon;
    }

    public void setTips(Tips tips) {
        this.tips = tips;
    }
}
