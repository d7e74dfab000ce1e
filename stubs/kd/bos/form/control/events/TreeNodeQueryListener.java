// Stand-in for the host platform's tree lazy-load listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
