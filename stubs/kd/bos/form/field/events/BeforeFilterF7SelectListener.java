// Stand-in for the host platform's filter panel F7 listener (kd.bos), written from its callers.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
