package kd.fi.bcm.business.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A node of the organisation (Entity member) tree shown in the report lists: the member id as
 * node id, its number, name, storage type (StorageTypeEnum index: base, share, ...) and the name
 * shown with the number ("finalname").
 */
public class OrgTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private String storagetype;

    private String finalname;

    private String currency;

    public OrgTreeNode(String id, String name) {
        super(id, name);
        this.finalname = name;
    }

    public OrgTreeNode(String id, String number, String name) {
        this(id, name);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    /** The display name; the plain name when none was set. */
    public String getFinalname() {
        return finalname == null ? name : finalname;
    }

    public void setFinalname(String finalname) {
        this.finalname = finalname;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getChildSize() {
        return children.size();
    }
}
