// Stand-in for the host platform's list pager listener (kd.bos), written from its callers.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
