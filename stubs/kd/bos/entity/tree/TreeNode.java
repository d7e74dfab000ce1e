// Stand-in for the host platform's tree node (kd.bos), written from its callers.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private String icon;
    private String color;
    private Object data;
    private Boolean leaf;
    private boolean expend;
    private boolean disabled;
    private String type;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    public boolean isOpened() {
        return isOpened;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        // a node read back from its JSON form (a page cache) holds its data as a plain map, as the host's does
        this.data = data instanceof com.alibaba.fastjson.JSONObject ? new HashMap<>((Map<String, Object>) data) : data;
    }

    /** A node is a leaf when marked so, else when it has no children list. */
    public boolean isLeaf() {
        return leaf != null ? leaf : children == null;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** This node or a descendant (down to maxLevel levels) with the id, else null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId, maxLevel - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Calls the action for this node and its descendants down to maxLevel levels, parents first. */
    public void iterate(int maxLevel, Consumer<TreeNode> action) {
        action.accept(this);
        if (children != null && maxLevel > 0) {
            for (TreeNode c : new ArrayList<>(children)) {
                c.iterate(maxLevel - 1, action);
            }
        }
    }

    /** Adds to the list the nodes (this and descendants down to maxLevel) whose text contains the text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, int maxLevel) {
        iterate(maxLevel, n -> {
            if (n.text != null && search != null && n.text.contains(search)) {
                found.add(n);
            }
        });
        return found;
    }

    /** Removes the descendant with the id; returns the node it was removed from, or null when there is none. */
    public TreeNode deleteChildNode(String nodeId) {
        if (children == null) {
            return null;
        }
        for (TreeNode c : children) {
            if (nodeId.equals(c.id)) {
                children.remove(c);
                return this;
            }
            TreeNode parent = c.deleteChildNode(nodeId);
            if (parent != null) {
                return parent;
            }
        }
        return null;
    }

    /** The level of the node with the id, counting this node as startLevel; -1 when it is not in this tree. */
    public int getNodeLevel(String nodeId, int startLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return startLevel;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int level = c.getNodeLevel(nodeId, startLevel + 1);
                if (level >= 0) {
                    return level;
                }
            }
        }
        return -1;
    }

    /** The nodes from this one down to the node with the id (both included); empty when it is not below. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (nodeId != null && nodeId.equals(id)) {
            path.add(this);
        } else if (children != null) {
            for (TreeNode c : children) {
                List<TreeNode> sub = c.getChildPathNodes(nodeId);
                if (!sub.isEmpty()) {
                    path.add(this);
                    path.addAll(sub);
                    break;
                }
            }
        }
        return path;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
