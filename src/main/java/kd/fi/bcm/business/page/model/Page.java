package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

/**
 * A page whose panels (areas) and entries are built at run time and pushed to the form's controls.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Page cache key of the signs of the page's fields on the main entity. */
    public static final String MAIN_PROPS = "bcm_dynamic_page_mainprops";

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

    /**
     * Adds a field of the main entity for each element of the page's areas that the entity's
     * properties lack, and keeps the signs of these fields (with those of the page's fields an
     * earlier call added) in the page cache (MAIN_PROPS); a field the entity has of its own is not kept.
     */
    public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties) {
        String cached = pageCache.get(MAIN_PROPS);
        Set<String> added = cached == null ? new HashSet<>(0) : new HashSet<>(Arrays.asList(cached.split(",")));
        List<String> signs = new ArrayList<>(16);
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                if (!properties.containsKey(element.getSign())) {
                    properties.add(mainProp(element));
                    signs.add(element.getSign());
                } else if (added.contains(element.getSign())) {
                    signs.add(element.getSign());
                }
            }
        }
        pageCache.put(MAIN_PROPS, String.join(",", signs));
    }

    private static DynamicProperty mainProp(Element element) {
        DynamicProperty property;
        if ("basedata".equals(element.getFieldType())) {
            BasedataProp basedataProp = new BasedataProp();
            basedataProp.setBaseEntityId(element.getEntity());
            basedataProp.setDisplayProp("name");
            property = basedataProp;
        } else if ("mulbasedata".equals(element.getFieldType())) {
            MulBasedataProp mulProp = new MulBasedataProp();
            mulProp.setBaseEntityId(element.getEntity());
            property = mulProp;
        } else if ("checkbox".equals(element.getFieldType())) {
            property = new BooleanProp();
        } else if ("decimal".equals(element.getFieldType())) {
            property = new DecimalProp();
        } else {
            boolean dbIgnore = element instanceof TextEditElement && ((TextEditElement) element).isDbIgnore();
            TextProp textProp = dbIgnore ? new TextProp() {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean isDbIgnore() {
                    return true;
                }
            } : new TextProp();
            if (element instanceof TextEditElement && ((TextEditElement) element).getLength() > 0) {
                textProp.setMaxLenth(((TextEditElement) element).getLength());
            }
            property = textProp;
        }
        property.setName(element.getSign());
        return property;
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

    /**
     * Lets the view know the page's dynamic field controls (after the view is set up again).
     */
    public void bindCtrlMapping(IFormView view) {
        List<String> signs = new ArrayList<>(16);
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                signs.add(element.getSign());
            }
        }
        view.addCustomControls(signs.toArray(new String[0]));
    }

    /**
     * Takes the fields that this page added to the form's model (cacheMainProp) out of the model
     * again, before the page is replaced by one with other fields.
     */
    public void rebuildProperties(IFormView view) {
        String cached = view.getPageCache().get(MAIN_PROPS);
        if (cached == null || cached.isEmpty()) {
            return;
        }
        Set<String> signs = new HashSet<>(Arrays.asList(cached.split(",")));
        view.getModel().getDataEntityType().getProperties()
                .removeIf(p -> signs.contains(p.getName()) && findElementBySign(p.getName()) != null);
        view.getPageCache().remove(MAIN_PROPS);
    }

    /**
     * Clears the values the form's model holds for the page's fields, before the page is replaced.
     */
    public void clearOldValue(AbstractFormPlugin plugin) {
        DataEntityPropertyCollection properties = plugin.getModel().getDataEntityType().getProperties();
        for (Area area : areaList) {
            for (Element element : area.getElementListList()) {
                if (properties.containsKey(element.getSign())) {
                    plugin.getModel().setValue(element.getSign(), null);
                }
            }
        }
    }
}
