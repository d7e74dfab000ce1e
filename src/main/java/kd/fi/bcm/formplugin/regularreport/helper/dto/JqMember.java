package kd.fi.bcm.formplugin.regularreport.helper.dto;

/**
 * A member (year, period, organisation or consolidation scheme) as the regular-report (JQ) client
 * lists it: the tree position is given by parentId (0 for a root), level, leaf flag and display
 * sequence.
 */
public class JqMember {

    private long id;

    private String number;

    private String name;

    private String longNumber;

    private int level;

    private boolean isLeaf;

    private long parentId;

    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
