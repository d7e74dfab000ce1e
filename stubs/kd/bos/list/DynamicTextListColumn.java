// Stand-in for the host platform's computed text list column (kd.bos), written from its callers.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
    public String getKey() {
        return getListFieldKey();
    }
}
