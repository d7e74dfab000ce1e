// Stand-in for the host platform's list hyperlink listener (kd.bos), written from its callers.
package kd.bos.list.events;

public interface ListHyperLinkClickListener {
    void hyperLinkClick(ListHyperLinkClickEvent e);
}
