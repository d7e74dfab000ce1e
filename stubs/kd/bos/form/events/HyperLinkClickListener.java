// Stand-in for the host platform's form event (kd.bos), written from its callers.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
