// Stand-in for the host platform's F7 fuzzy search listener (kd.bos), written from its callers.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent evt);
}
