// Stand-in for the host platform's list column (kd.bos), written from its callers.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    void setColumnOrderAndFilter(boolean enabled);

    void setBlankFieldCanOrderAndFilter(boolean enabled);

    void setColumnFilter(boolean enabled);

    void setColumnOrder(boolean enabled);
}
