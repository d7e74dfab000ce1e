package kd.fi.bcm.spread.common;

/**
 * Keys shared by the template tree screens: page cache keys of the tree (its flat node list,
 * its root and the focused node) and the fields of a tree node row (id, name, parent, the
 * parent id of a top node).
 */
public class TemplateConstant {

    public static final String TREELIST = "treelist";

    public static final String HEADNODEID = "headnodeid";

    public static final String FOCUSNODEID = "focusnodeid";

    public static final String ID = "id";

    public static final String NAME = "name";

    public static final String PARENT = "parent";

    public static final String ROOT_ID = "0";

    private TemplateConstant() {
    }
}
