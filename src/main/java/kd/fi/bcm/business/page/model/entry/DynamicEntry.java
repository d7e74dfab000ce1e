/*
 * Describes a grid whose columns are elements, kept in the order they were added. toMetadata
 * builds a map holding the key, the row-number and operate-icon flags, and each column's own
 * metadata, in that order.
 */
package kd.fi.bcm.business.page.model.entry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.PageBasicInfo;

/**
 * An entry (grid) of a page built at run time; each element is a column.
 */
public class DynamicEntry extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    private final List<Element> columns = new ArrayList<>(16);
    /**
     * Row numbers are shown unless setShowSeq(false) is called.
     */
    private boolean showSeq = true;
    private boolean hasOperateIcon;

    public DynamicEntry(String sign) {
        // The sign serves as both name and sign, so getName returns the key.
        super(sign, sign);
    }

    public void addElement(Element element) {
        columns.add(element);
    }

    /**
     * Returns the live list, so changes made through it change the columns that toMetadata sends.
     */
    public List<Element> getElementList() {
        return columns;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setHasOperateIcon(boolean hasOperateIcon) {
        this.hasOperateIcon = hasOperateIcon;
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = new LinkedHashMap<>(8);
        meta.put("key", sign);
        meta.put("showSeq", showSeq);
        meta.put("hasOperateIcon", hasOperateIcon);
        List<Map<String, Object>> items = new ArrayList<>(columns.size());
        // Each column's metadata is built anew here, so settings changed after a column was added
        // still show.
        columns.forEach(column -> items.add(column.toMetadata()));
        meta.put("columns", items);
        return meta;
    }
}
