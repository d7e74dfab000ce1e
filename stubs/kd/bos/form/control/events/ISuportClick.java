// Stand-in for the host platform's clickable-control contract (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface ISuportClick {
    void addClickListener(ClickListener listener);

    void addItemClickListener(ItemClickListener listener);
}
