// Stand-in for the host platform's tree check listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
