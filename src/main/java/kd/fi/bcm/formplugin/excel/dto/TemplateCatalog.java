/*
 * Plain mutable record of one catalog node: each field is written by its setter and read back
 * unchanged by its getter, and the tree shape comes only from parentId pointing at another node's
 * id.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * A template catalog (bcm_templatecatalog) as the Excel add-in shows it in its catalog tree.
 */
public class TemplateCatalog {

    /**
     * A primitive, so an unset id reads as 0, the same value parentId uses to mark a root.
     */
    private long id;

    private String name;

    private String number;

    private String longNumber;

    /** display sequence */
    private int desq;

    /** parent catalog id, 0 for a root */
    private long parentId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
