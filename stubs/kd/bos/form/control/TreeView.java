// Stand-in for the host platform's tree control (kd.bos): its nodes, focus and checks, and node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Keeps the tree in memory: root nodes in a list, and the focused and checked nodes in a TreeState
 * that its getters report. Click, double click and check update that state before calling the
 * matching listeners. Every dispatch loop, the children query included, walks a copy of its
 * listener list, so a listener that adds another listener does not break the loop.
 */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState state = new TreeState();
    private boolean rootVisible = true;

    public TreeState getTreeState() {
        return state;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        show("node", node.getId() + " " + node.getText() + childCount(node));
    }

    private static String childCount(TreeNode node) {
        int[] n = {-1};
        node.iterate(Integer.MAX_VALUE, c -> n[0]++);
        return n[0] > 0 ? " (+" + n[0] + " below)" : "";
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    public void updateNode(TreeNode node) {
        TreeNode old = find(node.getId());
        if (old == null) {
            return;
        }
        old.setText(node.getText());
        old.setData(node.getData());
        old.setChildren(node.getChildren());
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    public void deleteAllNodes() {
        roots.clear();
        state.focus = null;
    }

    public void deleteNode(String nodeId) {
        roots.removeIf(r -> nodeId.equals(r.getId()));
        for (TreeNode r : roots) {
            r.iterate(Integer.MAX_VALUE, n -> n.deleteChildNode(nodeId));
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        nodeIds.forEach(this::deleteNode);
    }

    private TreeNode find(String nodeId) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(nodeId);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        state.focus = node;
        show("focus", node == null ? null : node.getId() + " " + node.getText());
    }

    public void expand(String nodeId) {
    }

    public void checkNode(TreeNode node) {
        state.checked.add(node);
    }

    public void checkNodes(List<TreeNode> nodes) {
        state.checked.addAll(nodes);
    }

    public void uncheckNodes(List<String> nodeIds) {
        state.checked.removeIf(n -> nodeIds.contains(n.getId()));
    }

    /** The user checks or unchecks a node: the check listeners hear it. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        TreeNode node = find(nodeId);
        if (checked && node != null) {
            state.checked.add(node);
        } else {
            state.checked.removeIf(n -> n.getId().equals(nodeId));
        }
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, parentId, nodeId, checked));
        }
    }

    public void unCheckNodeWithoutChild(String nodeId) {
        uncheckNode(nodeId);
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        state.checked.addAll(nodes);
    }

    public void uncheckNode(String nodeId) {
        state.checked.removeIf(n -> n.getId().equals(nodeId));
    }

    /** The user clicks a node: it takes the focus and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        // a click on no node (null id) leaves the focus as it is
        state.focus = node != null ? node : nodeId == null ? state.focus : new TreeNode(parentId, nodeId, null);
        String parent = parentId == null && node != null ? node.getParentid() : parentId;
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parent, nodeId));
        }
    }

    /** The user double-clicks a node: it takes the focus and the click listeners hear the double click. */
    public void treeNodeDoubleClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        state.focus = node != null ? node : new TreeNode(parentId, nodeId, null);
        String parent = parentId == null && node != null ? node.getParentid() : parentId;
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeDoubleClick(new TreeNodeEvent(this, parent, nodeId));
        }
    }

    /** The user expands a node whose children load on demand. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The tree's focus, selection and checks as the client reports them. */
    public static class TreeState {
        private TreeNode focus;
        private final List<TreeNode> checked = new ArrayList<>();

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        public Map<String, Object> getFocusNode() {
            return focus == null ? null : describe(focus);
        }

        /** The ticked nodes, or in a tree with none ticked the focused node. */
        public List<String> getSelectedNodeId() {
            if (!checked.isEmpty()) {
                return getCheckedNodeIds();
            }
            List<String> ids = new ArrayList<>();
            if (focus != null) {
                ids.add(focus.getId());
            }
            return ids;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            if (focus != null) {
                nodes.add(describe(focus));
            }
            return nodes;
        }

        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            checked.forEach(n -> ids.add(n.getId()));
            return ids;
        }

        private static Map<String, Object> describe(TreeNode n) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", n.getId());
            m.put("parentid", n.getParentid());
            m.put("text", n.getText());
            m.put("data", n.getData());
            return m;
        }
    }
}
