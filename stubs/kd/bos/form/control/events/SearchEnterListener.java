// Stand-in for the host platform's search box listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
