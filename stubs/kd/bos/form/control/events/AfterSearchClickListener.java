// Stand-in for the host platform's filter search listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
