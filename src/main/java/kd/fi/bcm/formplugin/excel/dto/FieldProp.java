package kd.fi.bcm.formplugin.excel.dto;

import java.util.Map;

/**
 * A column of a dynamic F7 list: field number, caption, visibility and the names of combo/boolean values.
 */
public class FieldProp {

    private String number;

    private String name;

    private boolean visible;

    private Map<String, String> comValMap;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Map<String, String> getComValMap() {
        return comValMap;
    }

    public void setComValMap(Map<String, String> comValMap) {
        this.comValMap = comValMap;
    }
}
