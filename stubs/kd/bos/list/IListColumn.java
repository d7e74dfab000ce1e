// Stand-in for the host platform's list column (kd.bos), written from its callers.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    void setColumnOrderAndFilter(boolean enabled);

    void setBlankFieldCanOrderAndFilter(boolean enabled);

    void setColumnFilter(boolean enabled);

    void setCaption(kd.bos.dataentity.entity.LocaleString caption);

    void setWidth(kd.bos.dataentity.entity.LocaleString width);

    void setColumnOrder(boolean enabled);
}
