package kd.fi.bcm.formplugin.tree.task;

import java.io.Serializable;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

/**
 * A node of the task tree of the report workbench: the root, a task label, an organisation shown
 * under a task or a report, with the catalog the task belongs to.
 */
public class TaskTreeNode extends AbstractTreeNode<ReportPostmanByEntity> {

    private static final long serialVersionUID = 1L;

    private final TaskTypeEnum nodetype;

    private final TaskCatalog catalog;

    public TaskTreeNode(String id, String name, TaskTypeEnum nodetype, TaskCatalog catalog) {
        super(id, name);
        this.nodetype = nodetype;
        this.catalog = catalog;
    }

    public TaskTypeEnum getNodetype() {
        return nodetype;
    }

    public TaskCatalog getCatalog() {
        return catalog;
    }

    /**
     * The task catalog of a node: whether the tree shows the explain node of its root.
     */
    public static class TaskCatalog implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long id;

        private final boolean isshowexplain;

        public TaskCatalog(long id, boolean isshowexplain) {
            this.id = id;
            this.isshowexplain = isshowexplain;
        }

        public long getId() {
            return id;
        }

        public boolean isIsshowexplain() {
            return isshowexplain;
        }
    }
}
