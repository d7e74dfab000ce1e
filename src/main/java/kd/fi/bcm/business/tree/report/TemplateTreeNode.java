package kd.fi.bcm.business.tree.report;

import java.util.Set;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A node of the template tree of the report lists: a template catalog, or a template
 * (istemplate) under its catalog.
 */
public class TemplateTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private boolean istemplate;

    /** a template, or a catalog that leads to a template (see TreeBuilder.checkInvalidNode) */
    private boolean isvalid = true;

    public TemplateTreeNode(String id, String name) {
        super(id, name);
    }

    public TemplateTreeNode(String id, String name, String number, boolean istemplate) {
        super(id, name);
        this.number = number;
        this.istemplate = istemplate;
    }

    public String getNumber() {
        return number;
    }

    public boolean isIstemplate() {
        return istemplate;
    }

    public boolean isIsvalid() {
        return isvalid;
    }

    public void setIsvalid(boolean isvalid) {
        this.isvalid = isvalid;
    }

    public void SetIsOpened(boolean opened) {
        super.SetIsOpened(opened);
    }

    /**
     * Adds the ids of the templates below this node (at any depth) to the set.
     */
    public void getAllChilds(Set<Long> templateIds) {
        iterate(Integer.MAX_VALUE, node -> {
            if (node instanceof TemplateTreeNode && ((TemplateTreeNode) node).isIstemplate()) {
                templateIds.add(Long.valueOf(node.getId()));
            }
        });
    }
}
