package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A panel of a page built at run time holding elements in order.
 */
public class Area extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    private final List<Element> elementList = new ArrayList<>(16);
    private String userDefindSign;
    private boolean showLabel = true;
    private int columns;

    public Area(String sign) {
        super(sign, sign);
    }

    /** An area in the container of the sign laid out in the number of columns. */
    public Area(String sign, int columns) {
        this(sign);
        this.columns = columns;
    }

    /** The sign the page's own code marks the area with (several areas may share a container). */
    public String getUserDefindSign() {
        return userDefindSign;
    }

    public List<Element> getElementListList() {
        return elementList;
    }

    public void addElement(Element element) {
        element.setArea(this);
        elementList.add(element);
    }

    public void removeElememt(String sign) {
        elementList.removeIf(element -> element.getSign().equals(sign));
    }

    public void setUserDefindSign(String userDefindSign) {
        this.userDefindSign = userDefindSign;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = new LinkedHashMap<>(8);
        meta.put("key", sign);
        if (userDefindSign != null) {
            meta.put("userDefindSign", userDefindSign);
        }
        meta.put("showLabel", showLabel);
        if (columns > 0) {
            meta.put("columns", columns);
        }
        List<Map<String, Object>> items = new ArrayList<>(elementList.size());
        elementList.forEach(element -> items.add(element.toMetadata()));
        meta.put("items", items);
        return meta;
    }
}
