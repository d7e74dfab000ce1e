package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An inner trade paper template (bcm_papertemplate): the extends model it is built on (mergenode), its usage
 * and the settings of its fields.
 */
public class InnerTradeTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final Long mergeNode;
    private final String usage;
    private final String areaPoint;
    private List<PaperTemplateFieldEntry> paperTemplateField = new ArrayList<>(16);

    public InnerTradeTemplateModel(DynamicObject template) {
        this.id = template.getLong("id");
        Object node = template.get("mergenode");
        this.mergeNode = node instanceof DynamicObject ? ((DynamicObject) node).getLong("id")
                : node == null ? null : Long.valueOf(node.toString());
        this.usage = template.getString("usage");
        this.areaPoint = template.getString("areapoint");
    }

    public long getId() {
        return id;
    }

    /** The id of the extends model the template is built on. */
    public Long getMergeNode() {
        return mergeNode;
    }

    public String getUsage() {
        return usage;
    }

    /** The field area of the sheet, "A3:F3". */
    public String getAreaPoint() {
        return areaPoint;
    }

    public List<PaperTemplateFieldEntry> getPaperTemplateField() {
        return paperTemplateField;
    }

    public void setPaperTemplateField(List<PaperTemplateFieldEntry> paperTemplateField) {
        this.paperTemplateField = paperTemplateField;
    }
}
