package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

/**
 * A page whose panels (areas) and entries are built at run time and pushed to the form's controls.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Area> areaList = new ArrayList<>(8);
    private final List<DynamicEntry> entryList = new ArrayList<>(2);
    private boolean changeable;
    private boolean unStable;

    public void addArea(Area area) {
        areaList.add(area);
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    public void addEntry(DynamicEntry entry) {
        entryList.add(entry);
    }

    public List<DynamicEntry> getEntryList() {
        return entryList;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public boolean isChangeable() {
        return changeable;
    }

    public void setUnStable(boolean unStable) {
        this.unStable = unStable;
    }

    public boolean isUnStable() {
        return unStable;
    }

    public Area findAreaBySign(String sign) {
        for (Area area : areaList) {
            if (area.getSign().equals(sign)) {
                return area;
            }
        }
        return null;
    }

    public Element findElementBySign(String sign) {
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                if (element.getSign().equals(sign)) {
                    return element;
                }
            }
        }
        for (DynamicEntry entry : entryList) {
            for (Element element : entry.getElementList()) {
                if (element.getSign().equals(sign)) {
                    return element;
                }
            }
        }
        return null;
    }

    /** The area or element with this sign, or null. */
    public PageBasicInfo seaechSign(String sign) {
        Area area = findAreaBySign(sign);
        return area != null ? area : findElementBySign(sign);
    }

    /** Sends every area and entry of the page to the view as the metadata of its control. */
    public void updatePage(IFormView view) {
        for (Area area : areaList) {
            view.updateControlMetadata(area.getSign(), area.toMetadata());
        }
        for (DynamicEntry entry : entryList) {
            view.updateControlMetadata(entry.getSign(), entry.toMetadata());
        }
    }
}
